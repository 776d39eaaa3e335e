package androidx.activity;

/**
 * Small arithmetic and string helper that the renderer calls by this name. Every call of
 * {@link #a} adds up y offsets, and {@link #h} starts a chained debug message.
 */
public final class d_2 {
    private d_2() {
    }

    /** The sum of the four values. */
    public static int a(int first, int second, int third, int fourth) {
        return first + second + third + fourth;
    }

    /** A new StringBuilder holding text, so the caller can chain appends. */
    public static StringBuilder h(String text) {
        return new StringBuilder(text);
    }
}
