/*
 * A fixed-size tile with a fill cursor that cycles over its slot array.
 */
package app.render;

/** One tile of the 3x3 grid (and the left slot): a fixed number of slots and how many are filled. */
public final class Cell {
    public int size;
    public int filled;
    public int[] slots;

    /** Returns the slot at the fill position, cycling through the cell; 0 while the cell has none. */
    public final int getSlot() {
        if (slots == null || size <= 0 || slots.length == 0) {
            return 0;
        }
        // Taking filled modulo the smaller of size and slots.length keeps the index in range. For
        // example, size 3 with 5 slots and filled 4 gives slots[1].
        return slots[filled % Math.min(size, slots.length)];
    }
}
