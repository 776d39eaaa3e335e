/*
 * Thread whose run makes one banner request on the controller and ends; with the placeholder, the
 * banner counts as received at once.
 */
package app.render;

/**
 * Fetches a fresh banner. Started while the controller is enabled, by the exit sequence
 * (updateExitSequence) and at the start of the round result.
 */
public final class LoaderThread extends Thread {
    public final AdController controller;

    public LoaderThread(AdController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.request();
    }
}
