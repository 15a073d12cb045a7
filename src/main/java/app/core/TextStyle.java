/*
 * A fixed set of six text roles. Each role gives a size and line height for a regular and a large
 * scale, plus a font weight.
 */
package app.core;

// Text roles: size and line height in two scales, plus font weight.
public enum TextStyle {
    TITLE(20f, 26f, 28f, 34f, 700),
    HEADLINE(16f, 21f, 17f, 22f, 600),
    BODY(15f, 20f, 17f, 22f, 400),
    SUBHEAD(14f, 19f, 15f, 20f, 400),
    FOOTNOTE(13f, 17f, 13f, 18f, 400),
    CAPTION(12f, 16f, 12f, 16f, 400);

    public final float size, largeSize, lineHeight, largeLineHeight;
    public final int weight;
    /**
     * The parameter order differs from the field order. TITLE, for example, is size 20 with line
     * height 26, large size 28 with large line height 34, and weight 700.
     */
    TextStyle(float size, float lineHeight, float largeSize, float largeLineHeight, int weight) {
        this.size = size; this.lineHeight = lineHeight;
        this.largeSize = largeSize; this.largeLineHeight = largeLineHeight;
        this.weight = weight;
    }
}
