/*
 * Data holder with one id field and no behaviour.
 */
package app.render;

/** Small effect record; the renderer keeps one cursor effect and five others. */
public final class Effect {
    public int id;
}
