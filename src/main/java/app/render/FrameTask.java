/*
 * Timer callback that only asks the Activity's GL view for a render; the update and drawing then
 * happen on the GL thread.
 */
package app.render;

import com.wagame.GirlsBig2Lite.GirlsBig2Lite;

/**
 * The game tick, scheduled every 34 ms by onSurfaceCreated. The Activity's GL view renders only
 * when asked, so each tick asks for one frame; onDrawFrame then updates and draws it.
 */
public final class FrameTask extends java.util.TimerTask {
    public final GameRenderer renderer;

    public FrameTask(GameRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public final void run() {
        GirlsBig2Lite activity = renderer.game;
        // Skipped while the Activity or its view is not set, so a tick that comes too early or too
        // late does nothing.
        if (activity != null && activity.view != null) {
            activity.view.requestRender();
        }
    }
}
