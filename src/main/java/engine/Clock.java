/*
 * Keeps the frame clock as plain fields with no methods: the static ones are shared by the whole
 * program and the instance ones count frames per second, so every advance, window roll-over and
 * reset happens in the code that writes them, and readers see whatever was last written.
 */
package engine;

/**
 * Frame timing. The renderer advances the statics itself at the start of each frame: ticks goes up
 * by one when more than speed ms have passed since lastTick, and fps counts the frames of each
 * window of at least one second. startApp resets the statics.
 */
public final class Clock {
    public static boolean running;
    public static long startTime;
    /** Time of the last tick, in ms. */
    public static long lastTick;
    /** Milliseconds between ticks; startApp sets 32. */
    public static long speed = 32L;
    public static long pauseTime;
    public static long elapsed;
    public static long offset;
    /** Ticks since startApp; dialogs bob their indicator with it. */
    public static int ticks;
    /** Time at the start of the current frame, in ms. */
    public static long now;

    /** Frames counted in the last full window of a second. */
    public int fps;
    /** Frames counted so far in the current window. */
    public int frames;
    /** Start of the current window, in ms. */
    public long lastSecond;
}
