/*
 * Holds plain mutable draw state with no behaviour: owners write and read the public fields
 * directly, so nothing checks that they agree with each other. imageId is a short, so it reaches
 * at most 32767, which leaves frame sets up to 31767 in the above-1000 range.
 */
package app.render;

/**
 * Draw state of one on-screen object: which image or frame set, which frame, where, and how.
 * Actors, seat figures, the dialog's side sprites and the renderer's drawObjects hold one each.
 * GameRenderer.copyActor copies every field, so a new field must be added there too.
 */
public final class Sprite {
    /** Image id; above 1000 it names frame set imageId - 1000. */
    public short imageId;
    /** Colour or alpha argument passed to the bank's draw calls. */
    public int color;
    /** Animation type; the dialog reads type / 10 as the character (0..59). */
    public int type;
    /** Bit 8 draws the srcX/srcY region, bit 2 stacks frames vertically. */
    public int flags;
    public int srcX;
    public int srcY;
    public int width;
    public int height;
    /** Offset added to the position the sprite is drawn at. */
    public int offsetX;
    public int offsetY;
    public int scaleX;
    public int scaleY;
    public int clipW;
    public int clipH;
    public int frame;
    /** Animation mode; set to 1 when an animation is (re)started. */
    public int flipMode;
    public int drawX;
    public int drawY;
}
