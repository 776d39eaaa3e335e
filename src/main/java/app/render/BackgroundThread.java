/*
 * Thread kept so the logo screen can start the banner's background work. Its run returns at once,
 * so the thread ends as soon as it starts.
 */
package app.render;

/**
 * The banner controller's background work, started once per process from the logo screen when
 * the controller is ready. A blank placeholder never changes, so there is no work to do.
 */
public final class BackgroundThread extends Thread {
    public final AdController controller;

    public BackgroundThread(AdController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
    }
}
