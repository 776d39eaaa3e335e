/*
 * Static fade state that the logo screen reads and writes. phase picks the step, while timer and
 * alpha drive the fade within it. sequence, with its index and timer, steps through the
 * eight-entry list.
 */
package app.render;

/**
 * State of the logo screen's fade. All of it is static: the renderer creates an instance only to
 * mark that the logo is showing.
 */
public final class LogoSequence {
    /** 10 fade out, 20 hold, 30 fade in, 35 hold, 100 done. */
    public static int phase;
    public static int timer;
    public static int alpha;
    /** Bit 1: fade-in finished; bit 2: the sequence below has run through. */
    public static int flags;
    /** Eight steps; a zero entry advances at once, a non-zero one waits on sequenceTimer. */
    public static int[] sequence = new int[8];
    public static int sequenceIndex;
    public static int sequenceTimer;
}
