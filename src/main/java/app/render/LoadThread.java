/*
 * One-shot thread whose run moves the controller's step from 1 to 2 and then ends.
 */
package app.render;

/**
 * The banner controller's load, started once from the logo screen (step 1). The placeholder has
 * nothing to load, so the thread only marks the load done.
 */
public final class LoadThread extends Thread {
    public final AdController controller;

    public LoadThread(AdController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.step = 2;
    }
}
