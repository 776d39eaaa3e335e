/*
 * Background thread that posts message 11 to the renderer's handler and ends.
 */
package app.render;

import com.wagame.GirlsBig2Lite.GirlsBig2Lite;

/**
 * Started by the renderer's handler on message 8, while the progress spinner shows. The assets
 * load on the GL thread, so nothing is left to load here: it sends message 11, which dismisses
 * the spinner.
 */
public final class LoadingThread extends Thread {
    @Override
    public final void run() {
        GirlsBig2Lite activity = GirlsBig2Lite.instance;
        // Before start-up or after close either of these may be null, and then no message is sent.
        if (activity != null && activity.renderer != null) {
            activity.renderer.messageHandler.sendEmptyMessage(11);
        }
    }
}
