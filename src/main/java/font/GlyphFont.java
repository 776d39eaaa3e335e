package font;

/** The font of the story intro window (MessageBundle.font). No caller reads any member of it. */
public final class GlyphFont {
}
