/*
 * Builds the app's styled views, drawables and layout params in code, all bound to one
 * MainActivity that serves as the Context and as the source of display metrics. Most builders
 * start from createText, verticalLayout or horizontalLayout and convert sizes through dp.
 * Backgrounds come from roundedBackground or strokedBackground, which rippleWrap can then wrap for
 * touch feedback. kindOf and kindColor map the same category index to an icon and a tint, so their
 * two switches stay paired. Sizes passed in are dp unless noted; roundedBackground and
 * fullWidthParams take raw pixels.
 */
package app.proof;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.galmerio.hcproof.MainActivity;

/**
 * Shared widget and drawable builders for the app's screens.
 */
public final class ViewFactory {
    public final MainActivity activity;

    /**
     * Created once when the class loads and shared by every instance and every TextView built
     * here.
     */
    public static final Typeface boldTypeface = Typeface.create("sans-serif", Typeface.BOLD);
    public static final Typeface mediumTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    public static final Typeface regularTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
    public static final Typeface monoTypeface = Typeface.MONOSPACE;

    public ViewFactory(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Body copy at 15.5sp; the line spacing multiplier of 1.18 makes each line about 18% taller,
     * with no fixed extra added.
     */
    public final TextView bodyText(String text) {
        TextView view = createText(text, 15.5f, 0xFFBBBFC9, regularTypeface);
        view.setLineSpacing(0, 1.18f);
        return view;
    }

    /**
     * Builds a row with an optional icon and an optional label. style 0 gets a two-stop gradient
     * with white content, style 1 a stroked fill, and any other value a transparent fill with the
     * default label color. All three use a 16dp corner radius, which rippleWrap repeats so the
     * ripple matches the shape.
     */
    public final LinearLayout actionRow(String text, Icon icon, int style, View.OnClickListener action) {
        LinearLayout row = horizontalLayout();
        row.setGravity(Gravity.CENTER);
        row.setPadding(dp(14), 0, dp(14), 0);
        row.setMinimumHeight(dp(48));
        int color = 0xFFBBBFC9;
        GradientDrawable background;
        if (style == 0) {
            background = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[]{0xFFFF473E, 0xFFE3302A}
            );
            // The gradient constructor sets no radius, so it is set here in pixels via dp to match
            // the 16dp used by the other styles and by rippleWrap.
            background.setCornerRadius(dp(16));
            color = Color.WHITE;
        } else if (style == 1) {
            background = strokedBackground(0xFF1C2029, 0x2BFFFFFF, 16);
            color = 0xFFF5F6F8;
        } else {
            background = roundedBackground(Color.TRANSPARENT, dp(16));
        }
        row.setBackground(rippleWrap(background, 16));

        if (icon != null) {
            ImageView iconView = new ImageView(activity);
            iconView.setImageDrawable(new FileIconDrawable(icon, color, dp(2)));
            row.addView(iconView, new LinearLayout.LayoutParams(dp(21), dp(21)));
            // The 9dp gap is added only when a label follows the icon, so an icon-only row stays
            // centred with no trailing space.
            if (text != null && text.length() > 0) {
                View gap = new View(activity);
                row.addView(gap, new LinearLayout.LayoutParams(dp(9), 1));
            }
        }

        if (text != null && text.length() > 0) {
            TextView label = createText(text, 15.5f, color, boldTypeface);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(label);
        }

        // The accessibility label is set to text even when it is null or empty, as it is for an
        // icon-only row.
        row.setContentDescription(text);
        row.setOnClickListener(action);
        row.setClickable(true);
        row.setFocusable(true);
        return row;
    }

    /**
     * Vertical container with 18dp side padding and 16dp top and bottom padding on a stroked
     * background with a 20dp radius; callers add the children.
     */
    public final LinearLayout card() {
        LinearLayout card = verticalLayout();
        card.setPadding(dp(18), dp(16), dp(18), dp(16));
        card.setBackground(strokedBackground(0xFF14171F, 0x17FFFFFF, 20));
        return card;
    }

    public final LinearLayout verticalLayout() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public final View divider() {
        View view = new View(activity);
        view.setBackgroundColor(0x17FFFFFF);
        // -1 is MATCH_PARENT; the height of 1 is a raw pixel, not dp, so the line is one pixel
        // thick on every density.
        view.setLayoutParams(new LinearLayout.LayoutParams(-1, 1));
        return view;
    }

    /**
     * Converts dp to pixels with the activity's display metrics, and the int cast truncates toward
     * zero. At density 2.0, dp(14) gives 28 and dp(0.75) gives 1; at density 1.0, dp(0.75) gives
     * 0.
     */
    public final int dp(float dips) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dips,
                activity.getResources().getDisplayMetrics()
        );
    }

    /**
     * size is in dp and is used for both width and height; the icon stroke is fixed at 2dp.
     */
    public final ImageView fileIcon(Icon icon, int color, int size) {
        ImageView view = new ImageView(activity);
        view.setImageDrawable(new FileIconDrawable(icon, color, dp(2)));
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        return view;
    }

    /**
     * Square badge whose corner radius and icon inset scale with size, which is in dp. For size 50
     * the radius is dp(15) and the padding is dp(12) on each side, which leaves a 26dp icon area.
     * Sizes of 80 and up get a 2.6dp stroke instead of 2.1dp.
     */
    public final FrameLayout fileIconBadge(Icon icon, int color, int background, int size) {
        FrameLayout badge = new FrameLayout(activity);
        badge.setBackground(roundedBackground(background, dp(size * 0.3f)));

        ImageView view = new ImageView(activity);
        float stroke = size >= 80 ? 2.6f : 2.1f;
        view.setImageDrawable(new FileIconDrawable(icon, color, dp(stroke)));
        int padding = dp(size * 0.24f);
        view.setPadding(padding, padding, padding, padding);
        // The inner ImageView fills the badge exactly; the padding, not the params, shrinks the
        // drawn icon.
        badge.addView(view, new FrameLayout.LayoutParams(dp(size), dp(size)));

        badge.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        return badge;
    }

    public final TextView captionText(String text) {
        TextView view = createText(text, 12f, 0xFF858A98, mediumTypeface);
        // Letter spacing is measured in ems, so 0.1 adds a tenth of the text size between letters.
        view.setLetterSpacing(0.1f);
        view.setAllCaps(true);
        return view;
    }

    public final TextView monoText(String text) {
        TextView view = createText(text, 12.5f, 0xFFF5F6F8, monoTypeface);
        view.setTextIsSelectable(true);
        view.setLineSpacing(0, 1.15f);
        return view;
    }

    public final TextView pill(String text, int color, int background) {
        TextView view = createText(text, 12f, color, boldTypeface);
        view.setPadding(dp(10), dp(4), dp(10), dp(4));
        // A 99dp radius is more than half the height of a one-line pill, so GradientDrawable
        // rounds the ends fully.
        view.setBackground(roundedBackground(background, dp(99)));
        view.setSingleLine(true);
        return view;
    }

    /**
     * radius is in dp. The third argument is the ripple mask, and only its shape matters. The
     * ripple is clipped to the same corners as the background only when radius matches the one
     * used to build that background.
     */
    public final RippleDrawable rippleWrap(GradientDrawable background, int radius) {
        ColorStateList color = ColorStateList.valueOf(0x33FFFFFF);
        return new RippleDrawable(
                color,
                background,
                roundedBackground(Color.WHITE, dp(radius))
        );
    }

    public final LinearLayout horizontalLayout() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Children are centred vertically by default; actionRow overrides this with full CENTER.
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    public final TextView secondaryText(CharSequence text) {
        TextView view = createText(text, 13f, 0xFF858A98, regularTypeface);
        view.setLineSpacing(0, 1.15f);
        return view;
    }

    public final View spacer(int heightDp) {
        View view = new View(activity);
        // heightDp is converted through dp, while the width is a fixed 1 pixel.
        view.setLayoutParams(new LinearLayout.LayoutParams(1, dp(heightDp)));
        return view;
    }

    public final ProgressBar spinner(int color) {
        ProgressBar spinner = new ProgressBar(activity);
        spinner.setIndeterminate(true);
        // Tinting the indeterminate drawable colors the animation without replacing it.
        spinner.setIndeterminateTintList(ColorStateList.valueOf(color));
        return spinner;
    }

    /**
     * radius is in dp here, unlike roundedBackground, which takes pixels; the stroke is always 1dp
     * wide.
     */
    public final GradientDrawable strokedBackground(int fill, int stroke, float radius) {
        GradientDrawable background = roundedBackground(fill, dp(radius));
        background.setStroke(dp(1), stroke);
        return background;
    }

    /**
     * Base for every text builder. The size is in sp so it follows the user's font scale, and
     * callers adjust spacing, line count or padding afterwards.
     */
    public final TextView createText(CharSequence text, float sizeSp, int color, Typeface typeface) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        view.setTypeface(typeface);
        return view;
    }

    /**
     * Builds a vertical tile with the icon above the caption. active selects the gradient
     * background with white content; otherwise the tile gets a stroked 18dp background and the
     * lighter color. Unlike actionRow, this never calls setClickable itself and relies on
     * setOnClickListener to make the view clickable.
     */
    public final LinearLayout tileButton(String text, Icon icon, boolean active, View.OnClickListener action) {
        LinearLayout tile = verticalLayout();
        tile.setGravity(Gravity.CENTER);
        tile.setPadding(dp(6), dp(12), dp(6), dp(10));
        GradientDrawable background;
        if (active) {
            background = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[]{0xFFFF473E, 0xFFE3302A}
            );
            background.setCornerRadius(dp(18));
        } else {
            background = strokedBackground(0xFF14171F, 0x2BFFFFFF, 18);
        }
        tile.setBackground(rippleWrap(background, 18));

        ImageView iconView = new ImageView(activity);
        iconView.setImageDrawable(
                new FileIconDrawable(icon, active ? Color.WHITE : 0xFFF5F6F8, dp(2))
        );
        tile.addView(iconView, new LinearLayout.LayoutParams(dp(26), dp(26)));

        TextView caption = createText(
                text,
                13.5f,
                active ? Color.WHITE : 0xFFF5F6F8,
                boldTypeface
        );
        caption.setPadding(0, dp(7), 0, 0);
        caption.setGravity(Gravity.CENTER);
        // The caption wraps to at most two lines and ellipsizes the rest, so longer labels fit in
        // narrow tiles.
        caption.setMaxLines(2);
        caption.setEllipsize(TextUtils.TruncateAt.END);
        tile.addView(caption);

        tile.setContentDescription(text);
        tile.setOnClickListener(action);
        return tile;
    }

    /**
     * Maps a category through ViewUtils.toZeroBased to a tint. Indices 0 to 9 have entries, with 6
     * and 9 sharing one color, and any other index falls back to the color bodyText uses.
     */
    public static int kindColor(int category) {
        switch (ViewUtils.toZeroBased(category)) {
            case 0: return 0xFF62AEFF;
            case 1: return 0xFFA5A6FF;
            case 2: return 0xFFFF9F6B;
            case 3: return 0xFFFF6B5E;
            case 4: return 0xFF6FA8FF;
            case 5: return 0xFF3DD68C;
            case 6: return 0xFFF6B94A;
            case 7: return 0xFFC9A27A;
            case 8: return 0xFF7AD7E0;
            case 9: return 0xFFF6B94A;
            default: return 0xFFBBBFC9;
        }
    }

    /**
     * Uses the same index as kindColor, so adding or reordering a category means editing both
     * switches together; unknown indices get Icon.FILE.
     */
    public static Icon kindOf(int category) {
        switch (ViewUtils.toZeroBased(category)) {
            case 0: return Icon.GALLERY;
            case 1: return Icon.VIDEO;
            case 2: return Icon.AUDIO;
            case 3: return Icon.PDF;
            case 4: return Icon.DOC;
            case 5: return Icon.SHEET;
            case 6: return Icon.SLIDES;
            case 7: return Icon.ARCHIVE;
            case 8: return Icon.CODE;
            case 9: return Icon.FOLDER;
            default: return Icon.FILE;
        }
    }

    /**
     * Width 0 with weight 1 and a WRAP_CONTENT (-2) height makes siblings share the leftover
     * horizontal space equally.
     */
    public static LinearLayout.LayoutParams weightedParams() {
        return new LinearLayout.LayoutParams(0, -2, 1);
    }

    /**
     * Same weighting as weightedParams, but with a fixed height and a left margin, both converted
     * from dp.
     */
    public final LinearLayout.LayoutParams weightedParamsWithMargin(int heightDp, int leftMarginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(heightDp), 1);
        params.leftMargin = dp(leftMarginDp);
        return params;
    }

    /**
     * Width is MATCH_PARENT; height and topMargin are used as given, in pixels, so callers convert
     * with dp or pass -2 for WRAP_CONTENT.
     */
    public static LinearLayout.LayoutParams fullWidthParams(int height, int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, height);
        params.topMargin = topMargin;
        return params;
    }

    /**
     * Solid rounded rectangle. radius is in pixels, so callers pass dp(...) themselves, as
     * actionRow and pill do.
     */
    public static GradientDrawable roundedBackground(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }
}
