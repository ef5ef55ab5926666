/*
 * Immutable group of two cell counts, two margins, a gap and an icon. The values are stored as
 * given, with no checks.
 */
package app.proof;

public final class Settings {
    public final int widthCells;
    public final int heightCells;
    public final int marginLeft;
    public final int marginTop;
    public final int gap;
    public final Icon icon;

    public Settings(int widthCells, int heightCells, int marginLeft, int marginTop, int gap, Icon icon) {
        this.widthCells = widthCells;
        this.heightCells = heightCells;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.gap = gap;
        this.icon = icon;
    }
}
