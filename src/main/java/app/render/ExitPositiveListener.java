/*
 * Keeps the renderer and, on the dialog's positive button, ends the game in a fixed order: sound
 * first, then the renderer's state, then the Activity.
 */
package app.render;

import android.content.DialogInterface;

/** "Yes" of the exit dialog: stops the sound and the renderer, then closes the Activity. */
public final class ExitPositiveListener implements DialogInterface.OnClickListener {
    public final GameRenderer renderer;

    public ExitPositiveListener(GameRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The same steps as the game's own quit (updateDefeat step 4).
        GameRenderer.soundPlayer.stopAll();
        renderer.setState(3);
        // finish comes last, so sound and renderer are already stopped when the Activity begins to
        // close.
        renderer.game.finish();
    }
}
