/*
 * Fills the SpriteBank caches ahead of drawing by calling its getters and ignoring what they
 * return.
 */
package ui;

import app.render.Sprite;
import app.render.SpriteBank;
import engine.InputState;

/** Gets the pictures a sprite or a figure needs into the bank before they are drawn. */
public final class Cursor {
    private InputState input;

    public final void setInput(InputState input) {
        this.input = input;
    }

    /** Loads the frame set (ids above 1000) or the image that the sprite draws. */
    public static void prepareSprite(Sprite sprite) {
        if (sprite == null) {
            return;
        }
        // Ids above 1000 name frame set id - 1000, so 1003 loads frame set 3 with 0 as the second
        // argument. Ids 1..1000 are single images, and 0 or less loads nothing.
        if (sprite.imageId > 1000) {
            SpriteBank.getFrameSet(sprite.imageId - 1000, 0);
        } else if (sprite.imageId > 0) {
            SpriteBank.getImage(sprite.imageId);
        }
    }

    /** Loads image id N now, so the first frame that draws it does not wait for the file; 0 loads nothing. */
    public static void loadImage(int imageId) {
        // Id 0 is no image (an opponent without one).
        if (imageId > 0) {
            SpriteBank.getImage(imageId);
        }
    }
}
