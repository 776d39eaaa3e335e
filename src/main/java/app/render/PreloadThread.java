/*
 * Thread whose run makes one banner request and ends, so the banner is already marked received
 * before it is first needed.
 */
package app.render;

/**
 * Fetches the first banner ahead of refreshAd. Started once per process from the logo screen when
 * the controller is ready and asks for a preload.
 */
public final class PreloadThread extends Thread {
    public final AdController controller;

    public PreloadThread(AdController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.request();
    }
}
