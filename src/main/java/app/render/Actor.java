/*
 * Plain data record for one moving actor, with no behaviour of its own. The renderer owns the
 * list, runs the movement and reads and writes every field directly. So the meaning of each value
 * depends on the movement kind in the low bits of flags.
 */
package app.render;

/**
 * One entry of the renderer's 64-slot moving-actor list: a position, a movement kind and its
 * parameters, and the Sprite drawn there. GameRenderer.copyActor copies every field, since the
 * depth sort swaps contents rather than references.
 */
public final class Actor {
    public int x;
    public int y;
    /** Sort key; drawing order follows ascending depth. */
    public int depth;
    /** Per-tick step, or a mode value for some kinds. */
    public int dx;
    public int dy;
    /** Index of the followed entry, or a y bound while swinging. */
    public short target;
    /** Lowest y the actor may reach; 0 or less means no bound. */
    public int limit;
    /** Ticks to wait before moving. */
    public byte delay;
    /** Ticks left; the actor is dropped when it reaches 0. */
    public int life;
    /** Low 4 bits select the movement kind; 0x100 hides, 0x800 draws in mode 2. */
    public short flags;
    public Sprite sprite;
}
