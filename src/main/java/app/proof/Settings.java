/*
 * How a proof status is shown: title, subtitle and pill-text resources, a colour, a background and
 * an icon. The values are stored as given, with no checks.
 */
package app.proof;

public final class Settings {
    public final int titleRes;
    public final int subtitleRes;
    public final int pillText;
    public final int color;
    public final int background;
    public final Icon icon;

    public Settings(int titleRes, int subtitleRes, int pillText, int color, int background, Icon icon) {
        this.titleRes = titleRes;
        this.subtitleRes = subtitleRes;
        this.pillText = pillText;
        this.color = color;
        this.background = background;
        this.icon = icon;
    }
}
