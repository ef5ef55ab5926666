/*
 * Renders one line icon, chosen at construction, onto a Canvas as an Android Drawable. The
 * constructor fixes the icon, its color and a pixel stroke width. draw maps the design grid onto
 * the current bounds, picks geometry from the enum constant's ordinal, and undoes its transforms
 * before returning. Two static builders supply the page and shield outlines that several icons
 * reuse, and drawDot adds the slider knobs. setAlpha and setColorFilter change the two shared
 * paints, so every later draw of this instance picks up the change.
 */
package app.proof;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Draws outline-style vector icons selected by {@link Icon}.
 *
 * <p>Geometry is laid out on a 24-unit grid with rounded caps and joins and is scaled
 * into the largest centered square of the bounds. The stroke width is given in pixels
 * and kept constant regardless of the scale. A few icons use filled shapes drawn with
 * the same color.
 */
public final class FileIconDrawable extends Drawable {

    /**
     * Every icon case draws with these two paints. setAlpha and setColorFilter also change them.
     * Each draw call rewrites strokePaint's width, so after a draw it holds the width for the
     * bounds that were last drawn.
     */
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * draw chooses its branch from this constant's ordinal.
     */
    public final Icon type;
    /**
     * Given in pixels and converted to grid units on every draw, so the line keeps the same
     * on-screen thickness at any size.
     */
    public final float strokeWidth;

    /**
     * No stroke width is set here because it depends on the bounds. draw computes it on every call
     * from strokeWidth.
     */
    public FileIconDrawable(Icon type, int color, float strokeWidth) {
        this.type = type;
        this.strokeWidth = strokeWidth;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setColor(color);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(color);
    }

    /** Page outline with a folded top-right corner, shared by the document icons. */
    public static void addFilePath(Path p) {
        // Appends to p without resetting it, in two subpaths. The outline starts at the fold point
        // (14,3) and rounds three corners with 1.5-unit quadratic curves. close then draws the
        // cut-corner diagonal from (19,8) back to (14,3).
        p.moveTo(14f, 3f);
        p.lineTo(6.5f, 3f);
        p.quadTo(5f, 3f, 5f, 4.5f);
        p.lineTo(5f, 19.5f);
        p.quadTo(5f, 21f, 6.5f, 21f);
        p.lineTo(17.5f, 21f);
        p.quadTo(19f, 21f, 19f, 19.5f);
        p.lineTo(19f, 8f);
        p.close();
        // A second, open subpath draws the crease as an L from (14,3) down to (14,8) and across to
        // (19,8).
        p.moveTo(14f, 3f);
        p.lineTo(14f, 8f);
        p.lineTo(19f, 8f);
    }

    /** Shield silhouette shared by the shield icons. */
    public static void addShieldPath(Path p) {
        // Starts at the top point (12,2.8). The sides mirror each other about x = 12 (4.5 and
        // 19.5), and close returns along the left shoulder. Like addFilePath, it appends without
        // resetting p.
        p.moveTo(12f, 2.8f);
        p.lineTo(19.5f, 5.6f);
        p.lineTo(19.5f, 11f);
        // The two cubics mirror each other and meet at the bottom tip (12, 21.2).
        p.cubicTo(19.5f, 16f, 16.2f, 19.6f, 12f, 21.2f);
        p.cubicTo(7.8f, 19.6f, 4.5f, 16f, 4.5f, 11f);
        p.lineTo(4.5f, 5.6f);
        p.close();
    }

    /** Dark-filled knob with a stroked ring, used by the slider icon. */
    public final void drawDot(Canvas canvas, float cx, float cy) {
        // The copy keeps fillPaint's anti-aliasing, fill style, alpha and color filter but takes a
        // new color, so the shared fillPaint is left unchanged.
        Paint knob = new Paint(fillPaint);
        knob.setColor(0xFF0B0D12);
        knob.setAlpha(fillPaint.getAlpha());
        // The fill is drawn first and the ring on top, both with radius 2.4 grid units. Because
        // callers draw the track lines before the dots, the fill hides the track inside each knob.
        canvas.drawCircle(cx, cy, 2.4f, knob);
        canvas.drawCircle(cx, cy, 2.4f, strokePaint);
    }

    /**
     * The transform is set up first, then one case draws in grid coordinates, then restore
     * balances the save.
     */
    @Override
    public final void draw(Canvas canvas) {
        float w = getBounds().width();
        float h = getBounds().height();
        float s = Math.min(w, h) / 24f;
        // Empty bounds make s zero. Returning before canvas.save keeps saves and restores balanced
        // and avoids dividing strokeWidth by zero.
        if (s <= 0f) {
            return;
        }
        canvas.save();
        // These offsets center the 24·s square inside the bounds. For bounds 100 wide and 60 tall
        // at the origin, s is 2.5 and the square is 60, so x shifts by 20 and y by 0.
        canvas.translate(getBounds().left + (w - 24f * s) / 2f, getBounds().top + (h - 24f * s) / 2f);
        canvas.scale(s, s);
        // Canvas scaling also scales stroke widths, so the pixel width is divided by s. With
        // strokeWidth 3 and s 2, the paint gets 1.5 grid units, which draws as 3 pixels.
        strokePaint.setStrokeWidth(strokeWidth / s);

        // One scratch path per draw. The builders append without resetting, so they need a fresh
        // path.
        Path p = new Path();
        // Cases follow the declaration order of Icon's constants, so inserting or reordering a
        // constant changes which geometry each one gets.
        switch (type.ordinal()) {
            case 0: {
                // Photo camera body with a lens.
                p.moveTo(3f, 8.5f);
                // Each quadratic uses the sharp corner as its control point, rounding the corner
                // over 1.5 units. The raised section from x 7.5 to 16.5 forms the bump on top.
                p.quadTo(3f, 7f, 4.5f, 7f);
                p.lineTo(7.5f, 7f);
                p.lineTo(9f, 4.8f);
                p.lineTo(15f, 4.8f);
                p.lineTo(16.5f, 7f);
                p.lineTo(19.5f, 7f);
                p.quadTo(21f, 7f, 21f, 8.5f);
                p.lineTo(21f, 18f);
                p.quadTo(21f, 19.5f, 19.5f, 19.5f);
                p.lineTo(4.5f, 19.5f);
                p.quadTo(3f, 19.5f, 3f, 18f);
                p.close();
                canvas.drawPath(p, strokePaint);
                canvas.drawCircle(12f, 13f, 3.6f, strokePaint);
                break;
            }
            case 1: {
                // Video camera.
                canvas.drawRoundRect(new RectF(2.5f, 6f, 15.5f, 18f), 2.5f, 2.5f, strokePaint);
                // Open path: the side piece starts and ends on the body's right edge at x = 15.5,
                // so no closing stroke is drawn over the body.
                p.moveTo(15.5f, 10.5f);
                p.lineTo(21.5f, 7f);
                p.lineTo(21.5f, 17f);
                p.lineTo(15.5f, 13.5f);
                canvas.drawPath(p, strokePaint);
                break;
            }
            case 2: {
                // Picture frame with sun and mountains.
                canvas.drawRoundRect(new RectF(3f, 4f, 21f, 20f), 3f, 3f, strokePaint);
                canvas.drawCircle(8.5f, 9.5f, 1.6f, strokePaint);
                // The ridge line ends just inside the frame's edges (3.5 and 20.5 against 3 and
                // 21), so the round caps do not poke past the outline.
                p.moveTo(3.5f, 17f);
                p.lineTo(9f, 12.5f);
                p.lineTo(13f, 16f);
                p.lineTo(16f, 13.5f);
                p.lineTo(20.5f, 17.5f);
                canvas.drawPath(p, strokePaint);
                break;
            }
            case 3: {
                // Note with text lines.
                canvas.drawRoundRect(new RectF(4f, 3f, 20f, 21f), 3f, 3f, strokePaint);
                canvas.drawLine(8f, 8f, 16f, 8f, strokePaint);
                canvas.drawLine(8f, 12f, 16f, 12f, strokePaint);
                // The last line stops at 12.5, shorter than the two above it.
                canvas.drawLine(8f, 16f, 12.5f, 16f, strokePaint);
                break;
            }
            case 4: {
                // Shield with a check mark.
                addShieldPath(p);
                canvas.drawPath(p, strokePaint);
                Path check = new Path();
                check.moveTo(8.6f, 12f);
                check.lineTo(11f, 14.4f);
                check.lineTo(15.6f, 9.6f);
                canvas.drawPath(check, strokePaint);
                break;
            }
            case 5: {
                // Three sliders with knobs.
                canvas.drawLine(4f, 7f, 20f, 7f, strokePaint);
                canvas.drawLine(4f, 12f, 20f, 12f, strokePaint);
                canvas.drawLine(4f, 17f, 20f, 17f, strokePaint);
                drawDot(canvas, 15f, 7f);
                drawDot(canvas, 8.5f, 12f);
                drawDot(canvas, 13f, 17f);
                break;
            }
            case 6: {
                // Share: three connected nodes.
                canvas.drawCircle(17.5f, 5.5f, 2.5f, strokePaint);
                canvas.drawCircle(6.5f, 12f, 2.5f, strokePaint);
                canvas.drawCircle(17.5f, 18.5f, 2.5f, strokePaint);
                // Each connector ends about 2.55 units from the nearest circle center, just beyond
                // the 2.5 radius, so it touches the ring without entering it.
                canvas.drawLine(8.7f, 10.7f, 15.3f, 6.8f, strokePaint);
                canvas.drawLine(8.7f, 13.3f, 15.3f, 17.2f, strokePaint);
                break;
            }
            case 7: {
                // Interlocked link loops.
                p.moveTo(10f, 14f);
                p.cubicTo(11.5f, 15.6f, 13.6f, 15.6f, 15f, 14.2f);
                p.lineTo(18.6f, 10.6f);
                p.cubicTo(20.2f, 9f, 20.2f, 6.6f, 18.6f, 5.2f);
                p.cubicTo(17.2f, 3.8f, 14.9f, 3.8f, 13.4f, 5.3f);
                p.lineTo(12.2f, 6.5f);
                p.moveTo(14f, 10f);
                p.cubicTo(12.5f, 8.4f, 10.4f, 8.4f, 9f, 9.8f);
                p.lineTo(5.4f, 13.4f);
                p.cubicTo(3.8f, 15f, 3.8f, 17.4f, 5.4f, 18.8f);
                p.cubicTo(6.8f, 20.2f, 9.1f, 20.2f, 10.6f, 18.7f);
                p.lineTo(11.8f, 17.5f);
                canvas.drawPath(p, strokePaint);
                break;
            }
            case 8: {
                // Box with an escaping arrow.
                p.moveTo(13f, 4f);
                p.lineTo(20f, 4f);
                p.lineTo(20f, 11f);
                canvas.drawPath(p, strokePaint);
                // The diagonal starts at the arrow-head corner (20,4).
                canvas.drawLine(20f, 4f, 11f, 13f, strokePaint);
                // The box outline is open from (17,14.5) around to (9.5,7), leaving a gap at the
                // top right for the arrow.
                Path box = new Path();
                box.moveTo(17f, 14.5f);
                box.lineTo(17f, 18.5f);
                box.quadTo(17f, 20f, 15.5f, 20f);
                box.lineTo(5.5f, 20f);
                box.quadTo(4f, 20f, 4f, 18.5f);
                box.lineTo(4f, 8.5f);
                box.quadTo(4f, 7f, 5.5f, 7f);
                box.lineTo(9.5f, 7f);
                canvas.drawPath(box, strokePaint);
                break;
            }
            case 9: {
                // Chevron pointing left.
                p.moveTo(15f, 5f);
                p.lineTo(8f, 12f);
                p.lineTo(15f, 19f);
                canvas.drawPath(p, strokePaint);
                break;
            }
            case 10: {
                // Check mark.
                p.moveTo(5f, 12.5f);
                p.lineTo(10f, 17.5f);
                p.lineTo(19.5f, 7f);
                canvas.drawPath(p, strokePaint);
                break;
            }
            case 11: {
                // Clock.
                canvas.drawCircle(12f, 12f, 8.5f, strokePaint);
                // The hands run from 12 o'clock at (12,7.5) to the center and then down-right to
                // (15,14).
                p.moveTo(12f, 7.5f);
                p.lineTo(12f, 12f);
                p.lineTo(15f, 14f);
                canvas.drawPath(p, strokePaint);
                break;
            }
            case 12: {
                // Two overlapping pills.
                canvas.drawRoundRect(new RectF(3f, 8.5f, 12.5f, 15.5f), 3.5f, 3.5f, strokePaint);
                canvas.drawRoundRect(new RectF(11.5f, 8.5f, 21f, 15.5f), 3.5f, 3.5f, strokePaint);
                break;
            }
            case 13: {
                // Key.
                canvas.drawCircle(8f, 15f, 4f, strokePaint);
                // The shaft starts at (11,12), about 4.24 units from the ring center and so just
                // outside its radius of 4. Two short teeth branch off at right angles.
                p.moveTo(11f, 12f);
                p.lineTo(19.5f, 3.5f);
                p.moveTo(16f, 7f);
                p.lineTo(18.5f, 9.5f);
                p.moveTo(14f, 9f);
                p.lineTo(16f, 11f);
                canvas.drawPath(p, strokePaint);
                break;
            }
            case 14:
                // A bare page outline with no content lines.
                addFilePath(p);
                canvas.drawPath(p, strokePaint);
                break;
            case 15: {
                // Globe with equator and meridian ellipse.
                canvas.drawCircle(12f, 12f, 9f, strokePaint);
                canvas.drawLine(3f, 12f, 21f, 12f, strokePaint);
                // The 8-by-18 oval touches the outer circle at its top and bottom (y 3 and 21).
                canvas.drawOval(new RectF(8f, 3f, 16f, 21f), strokePaint);
                break;
            }
            case 16: {
                // Slashed wifi.
                canvas.drawLine(3f, 3f, 21f, 21f, strokePaint);
                p.moveTo(8.5f, 16f);
                p.cubicTo(10.5f, 14.4f, 13.5f, 14.4f, 15.5f, 16f);
                // The arcs are split around the slash. The outermost arc stops at (6.4, 6.3) and
                // resumes at (11.5, 5.8), so the diagonal crosses through the gap.
                p.moveTo(5f, 12.5f);
                p.cubicTo(6.5f, 11.2f, 8.2f, 10.4f, 10f, 10.1f);
                p.moveTo(2f, 9f);
                p.cubicTo(3.3f, 7.8f, 4.8f, 6.9f, 6.4f, 6.3f);
                p.moveTo(11.5f, 5.8f);
                p.cubicTo(15.2f, 5.7f, 19f, 6.8f, 22f, 9f);
                canvas.drawPath(p, strokePaint);
                // A filled dot of radius 0.6 sits at the bottom of the arc fan.
                canvas.drawCircle(12f, 19.5f, 0.6f, fillPaint);
                break;
            }
            case 17: {
                // Exclamation mark in a circle.
                canvas.drawCircle(12f, 12f, 9f, strokePaint);
                canvas.drawLine(12f, 7.5f, 12f, 13f, strokePaint);
                // The dot is a fill, not a stroke, so its radius of 1.1 grid units scales with the
                // icon while the stroked lines keep their pixel width.
                canvas.drawCircle(12f, 16.5f, 1.1f, fillPaint);
                break;
            }
            case 18: {
                // ID card with photo and text lines.
                canvas.drawRoundRect(new RectF(3f, 5f, 21f, 19f), 3f, 3f, strokePaint);
                canvas.drawRoundRect(new RectF(6f, 8f, 11f, 13f), 1.2f, 1.2f, strokePaint);
                canvas.drawLine(13.5f, 9f, 18f, 9f, strokePaint);
                canvas.drawLine(13.5f, 12f, 18f, 12f, strokePaint);
                canvas.drawLine(6f, 16f, 18f, 16f, strokePaint);
                break;
            }
            case 19: {
                // Two 14-unit strokes crossing at the grid center (12,12).
                canvas.drawLine(12f, 5f, 12f, 19f, strokePaint);
                canvas.drawLine(5f, 12f, 19f, 12f, strokePaint);
                break;
            }
            case 20: {
                // The mirror image of case 9 about x = 12, pointing right.
                p.moveTo(9f, 5f);
                p.lineTo(16f, 12f);
                p.lineTo(9f, 19f);
                canvas.drawPath(p, strokePaint);
                break;
            }
            case 21: {
                // Cube with a check badge, drawn on a larger grid and scaled down.
                int color = strokePaint.getColor();
                // A nested save, popped at the end of this case, so the extra transform does not
                // leak into the outer grid transform.
                canvas.save();
                // Canvas transforms apply to points in reverse order. A source point is first
                // shifted by (-188,-196), then scaled, then moved by (1, 1.2719784). For example,
                // (448,496) lands near (8.86, 10.34) on the grid.
                canvas.translate(1f, 1.2719784f);
                canvas.scale(0.03021978f, 0.03021978f);
                canvas.translate(-188f, -196f);
                // Copied from strokePaint so the drawable's alpha and color filter apply here too.
                Paint paint = new Paint(strokePaint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(color);
                // Widths in this case are in source units and ignore strokeWidth. For example, 40
                // becomes about 1.21 grid units after the 0.03021978 scale.
                paint.setStrokeWidth(40f);
                Path cube = new Path();
                cube.moveTo(448f, 196f);
                cube.lineTo(708f, 346f);
                cube.lineTo(708f, 646f);
                cube.lineTo(448f, 796f);
                cube.lineTo(188f, 646f);
                cube.lineTo(188f, 346f);
                cube.close();
                cube.moveTo(188f, 346f);
                cube.lineTo(448f, 496f);
                cube.lineTo(708f, 346f);
                cube.moveTo(448f, 496f);
                cube.lineTo(448f, 796f);
                canvas.drawPath(cube, paint);
                paint.setStrokeWidth(22f);
                // The inner lines use a thinner stroke at alpha 140, scaled by the drawable's
                // alpha.
                paint.setAlpha(140 * strokePaint.getAlpha() / 255);
                Path grid = new Path();
                grid.moveTo(318f, 271f);
                grid.lineTo(578f, 421f);
                grid.lineTo(578f, 721f);
                grid.moveTo(578f, 271f);
                grid.lineTo(318f, 421f);
                grid.lineTo(318f, 721f);
                grid.moveTo(188f, 496f);
                grid.lineTo(448f, 646f);
                grid.lineTo(708f, 496f);
                canvas.drawPath(grid, paint);
                Paint badge = new Paint(fillPaint);
                badge.setColor(0xFF0B0D12);
                badge.setAlpha(fillPaint.getAlpha());
                // The larger circle is drawn first, so the smaller one on top leaves a 34-unit
                // ring around the badge.
                canvas.drawCircle(726f, 716f, 207f, badge);
                badge.setColor(0xFFFF473E);
                badge.setAlpha(fillPaint.getAlpha());
                canvas.drawCircle(726f, 716f, 173f, badge);
                paint.setColor(0xFFFFFFFF);
                paint.setAlpha(strokePaint.getAlpha());
                // The check mark is drawn last, over the badge, with the widest stroke in this
                // case.
                paint.setStrokeWidth(56f);
                Path check = new Path();
                check.moveTo(640f, 718f);
                check.lineTo(700f, 778f);
                check.lineTo(816f, 654f);
                canvas.drawPath(check, paint);
                // Pops only the nested save. The restore after the switch undoes the grid
                // transform.
                canvas.restore();
                break;
            }
            case 22: {
                // Microphone: capsule, U-stand and stem.
                canvas.drawRoundRect(new RectF(9f, 3f, 15f, 14f), 3f, 3f, strokePaint);
                p.moveTo(5.5f, 11f);
                // The lowest point of the cubic is at t = 0.5: (11 + 3·19 + 3·19 + 11) / 8 = 17.
                // That is exactly where the stem begins.
                p.cubicTo(5.5f, 19f, 18.5f, 19f, 18.5f, 11f);
                canvas.drawPath(p, strokePaint);
                canvas.drawLine(12f, 17f, 12f, 21f, strokePaint);
                break;
            }
            case 23: {
                // Waveform bars centered on the middle line.
                float[] heights = {4f, 9f, 14f, 7f, 11f, 5f};
                for (int i = 0; i < heights.length; i++) {
                    // Bars sit at x 4.5, 7.5 and so on up to 19.5. Bar 2, with height 14, spans y
                    // 5 to 19, centered on 12.
                    float x = 4.5f + i * 3f;
                    float half = heights[i] / 2f;
                    canvas.drawLine(x, 12f - half, x, 12f + half, strokePaint);
                }
                break;
            }
            case 24: {
                // Folder with tab.
                p.moveTo(3f, 7f);
                p.quadTo(3f, 5f, 5f, 5f);
                // The tab's top edge ends at (9.5,5) and slopes down to the body at (11.5,7.5).
                p.lineTo(9.5f, 5f);
                p.lineTo(11.5f, 7.5f);
                p.lineTo(19f, 7.5f);
                p.quadTo(21f, 7.5f, 21f, 9.5f);
                p.lineTo(21f, 17.5f);
                p.quadTo(21f, 19.5f, 19f, 19.5f);
                p.lineTo(5f, 19.5f);
                p.quadTo(3f, 19.5f, 3f, 17.5f);
                p.close();
                canvas.drawPath(p, strokePaint);
                break;
            }
            case 25: {
                // Two stacked pages.
                p.moveTo(8f, 6.5f);
                p.lineTo(8f, 4.5f);
                p.quadTo(8f, 3f, 9.5f, 3f);
                p.lineTo(15f, 3f);
                p.lineTo(20f, 8f);
                p.lineTo(20f, 16.5f);
                p.quadTo(20f, 18f, 18.5f, 18f);
                p.lineTo(16.5f, 18f);
                canvas.drawPath(p, strokePaint);
                Path front = new Path();
                front.moveTo(4f, 8f);
                front.quadTo(4f, 6.5f, 5.5f, 6.5f);
                front.lineTo(11.5f, 6.5f);
                front.lineTo(16f, 11f);
                front.lineTo(16f, 19.5f);
                front.quadTo(16f, 21f, 14.5f, 21f);
                front.lineTo(5.5f, 21f);
                front.quadTo(4f, 21f, 4f, 19.5f);
                front.close();
                canvas.drawPath(front, strokePaint);
                break;
            }
            case 26:
                addFilePath(p);
                canvas.drawPath(p, strokePaint);
                // Two content lines, the second shorter. Case 27 draws three.
                canvas.drawLine(8.5f, 13f, 15.5f, 13f, strokePaint);
                canvas.drawLine(8.5f, 16.5f, 13f, 16.5f, strokePaint);
                break;
            case 27:
                addFilePath(p);
                canvas.drawPath(p, strokePaint);
                canvas.drawLine(8.5f, 12f, 15.5f, 12f, strokePaint);
                canvas.drawLine(8.5f, 15f, 15.5f, 15f, strokePaint);
                canvas.drawLine(8.5f, 18f, 12.5f, 18f, strokePaint);
                break;
            case 28:
                // Page with a table grid.
                addFilePath(p);
                canvas.drawPath(p, strokePaint);
                // The dividers split the rectangle into four cells: x 12 is midway between 8 and
                // 16, and y 14.75 is midway between 11.5 and 18.
                canvas.drawRect(new RectF(8f, 11.5f, 16f, 18f), strokePaint);
                canvas.drawLine(12f, 11.5f, 12f, 18f, strokePaint);
                canvas.drawLine(8f, 14.75f, 16f, 14.75f, strokePaint);
                break;
            case 29: {
                // Monitor showing a line chart.
                canvas.drawRoundRect(new RectF(3f, 4.5f, 21f, 16f), 2f, 2f, strokePaint);
                // The stand stem drops from the screen's bottom edge at y 16 to a base line at y
                // 20.
                canvas.drawLine(12f, 16f, 12f, 20f, strokePaint);
                canvas.drawLine(8.5f, 20f, 15.5f, 20f, strokePaint);
                p.moveTo(7f, 12.5f);
                p.lineTo(10f, 9.5f);
                p.lineTo(12.5f, 11.5f);
                p.lineTo(17f, 7.5f);
                canvas.drawPath(p, strokePaint);
                break;
            }
            case 30: {
                // Archive: zipper teeth above a pull tab.
                canvas.drawRoundRect(new RectF(4f, 4f, 20f, 20f), 2.5f, 2.5f, strokePaint);
                for (int i = 0; i < 4; i++) {
                    // Rows sit at y 4, 6.2, 8.4 and 10.6, the first on the box's top edge, each
                    // within x 11 to 13. The tab below starts at y 13.
                    float y = 4f + i * 2.2f;
                    float l = i % 2 == 0 ? 11f : 13f;
                    float r = i % 2 == 0 ? 13f : 11f;
                    canvas.drawLine(l, y, r, y, strokePaint);
                }
                canvas.drawRoundRect(new RectF(10f, 13f, 14f, 17f), 1f, 1f, strokePaint);
                break;
            }
            case 31: {
                // Code brackets with a slash.
                p.moveTo(8.5f, 7f);
                p.lineTo(3.5f, 12f);
                p.lineTo(8.5f, 17f);
                p.moveTo(15.5f, 7f);
                p.lineTo(20.5f, 12f);
                p.lineTo(15.5f, 17f);
                // The slash leans from (13.5,5) down to (10.5,19), between the two brackets.
                p.moveTo(13.5f, 5f);
                p.lineTo(10.5f, 19f);
                canvas.drawPath(p, strokePaint);
                break;
            }
            case 32: {
                // Download into a tray.
                canvas.drawLine(12f, 4f, 12f, 15f, strokePaint);
                p.moveTo(7.5f, 10.5f);
                p.lineTo(12f, 15f);
                p.lineTo(16.5f, 10.5f);
                p.moveTo(4.5f, 16.5f);
                p.lineTo(4.5f, 19.5f);
                p.lineTo(19.5f, 19.5f);
                p.lineTo(19.5f, 16.5f);
                canvas.drawPath(p, strokePaint);
                break;
            }
            case 33: {
                // QR code: three finder squares and filled modules.
                canvas.drawRoundRect(new RectF(3.5f, 3.5f, 10f, 10f), 1.2f, 1.2f, strokePaint);
                canvas.drawRoundRect(new RectF(14f, 3.5f, 20.5f, 10f), 1.2f, 1.2f, strokePaint);
                canvas.drawRoundRect(new RectF(3.5f, 14f, 10f, 20.5f), 1.2f, 1.2f, strokePaint);
                // Four filled 2.2-unit squares mark the corners of the lower-right area from 14 to
                // 20.5, matching the finder squares' outer edges.
                canvas.drawRect(new RectF(14f, 14f, 16.2f, 16.2f), fillPaint);
                canvas.drawRect(new RectF(18.3f, 18.3f, 20.5f, 20.5f), fillPaint);
                canvas.drawRect(new RectF(18.3f, 14f, 20.5f, 16.2f), fillPaint);
                canvas.drawRect(new RectF(14f, 18.3f, 16.2f, 20.5f), fillPaint);
                break;
            }
            case 34: {
                // Certificate: page with a ribbon seal.
                canvas.drawRoundRect(new RectF(4f, 3f, 18f, 21f), 2.5f, 2.5f, strokePaint);
                canvas.drawLine(7.5f, 7.5f, 14.5f, 7.5f, strokePaint);
                canvas.drawLine(7.5f, 11f, 12f, 11f, strokePaint);
                canvas.drawCircle(17f, 16f, 3.3f, strokePaint);
                // The ribbon tails start at y 18.8, inside the ring whose bottom is 19.3, and
                // reach y 22, below the page's bottom edge at 21. The notch is at (17,21).
                p.moveTo(15.5f, 18.8f);
                p.lineTo(15f, 22f);
                p.lineTo(17f, 21f);
                p.lineTo(19f, 22f);
                p.lineTo(18.5f, 18.8f);
                canvas.drawPath(p, strokePaint);
                break;
            }
            case 35: {
                // User silhouette: head and shoulders.
                canvas.drawCircle(12f, 8.5f, 4f, strokePaint);
                // The shoulder curve reaches its highest point at (20.5 + 3·15 + 3·15 + 20.5) / 8
                // ≈ 16.4, leaving a gap below the head, which ends at 12.5.
                p.moveTo(4.5f, 20.5f);
                p.cubicTo(5.5f, 15f, 18.5f, 15f, 19.5f, 20.5f);
                canvas.drawPath(p, strokePaint);
                break;
            }
            case 36: {
                // Rosette badge with a check mark: a star alternating between two radii.
                p.moveTo(12f, 2.8f);
                for (int i = 1; i <= 16; i++) {
                    // Angles step by 22.5 degrees, and subtracting π/2 starts them at the top
                    // because y grows downward. i = 4 gives angle 0 and the outer point (21.2,
                    // 12). i = 1 gives the inner radius 7.6 at about (14.91, 4.98).
                    double angle = i * (2 * Math.PI) / 16.0 - Math.PI / 2;
                    float radius = i % 2 == 0 ? 9.2f : 7.6f;
                    p.lineTo((float) Math.cos(angle) * radius + 12f, (float) Math.sin(angle) * radius + 12f);
                }
                // i = 16 lands back on the start point, so close adds no visible edge and only
                // joins the ends.
                p.close();
                canvas.drawPath(p, strokePaint);
                Path check = new Path();
                check.moveTo(8.6f, 12.2f);
                check.lineTo(11f, 14.6f);
                check.lineTo(15.6f, 9.8f);
                canvas.drawPath(check, strokePaint);
                break;
            }
            case 37: {
                // Stacked layers: top diamond plus two receding frames.
                p.moveTo(12f, 3.5f);
                p.lineTo(21f, 8.5f);
                p.lineTo(12f, 13.5f);
                p.lineTo(3f, 8.5f);
                p.close();
                // The two lower strokes are open chevrons 4 units apart, parallel to the diamond's
                // lower edges.
                p.moveTo(3f, 12.5f);
                p.lineTo(12f, 17.5f);
                p.lineTo(21f, 12.5f);
                p.moveTo(3f, 16.5f);
                p.lineTo(12f, 21.5f);
                p.lineTo(21f, 16.5f);
                canvas.drawPath(p, strokePaint);
                break;
            }
            case 38: {
                // Copy: two overlapping squares.
                canvas.drawRoundRect(new RectF(8.5f, 8.5f, 20f, 20f), 2.5f, 2.5f, strokePaint);
                // The back square is open and ends on the front square's top edge (15.5, 8.5) and
                // left edge (8.5, 15.5), so nothing is drawn inside the front square.
                p.moveTo(15.5f, 8.5f);
                p.lineTo(15.5f, 5.5f);
                p.quadTo(15.5f, 4f, 14f, 4f);
                p.lineTo(5.5f, 4f);
                p.quadTo(4f, 4f, 4f, 5.5f);
                p.lineTo(4f, 14f);
                p.quadTo(4f, 15.5f, 5.5f, 15.5f);
                p.lineTo(8.5f, 15.5f);
                canvas.drawPath(p, strokePaint);
                break;
            }
            case 39: {
                // Filled play triangle.
                p.moveTo(8f, 5f);
                p.lineTo(19f, 12f);
                p.lineTo(8f, 19f);
                p.close();
                // A fill, so the shape's size does not depend on strokeWidth.
                canvas.drawPath(p, fillPaint);
                break;
            }
            case 40: {
                // Filled stop square.
                canvas.drawRoundRect(new RectF(6f, 6f, 18f, 18f), 2.5f, 2.5f, fillPaint);
                break;
            }
            case 41: {
                // Trash can.
                canvas.drawLine(4f, 6.5f, 20f, 6.5f, strokePaint);
                // The handle rises from the lid line at x 9 and 15. The body tapers from the lid's
                // ends toward the bottom at y 20.
                p.moveTo(9f, 6.5f);
                p.lineTo(9f, 4f);
                p.lineTo(15f, 4f);
                p.lineTo(15f, 6.5f);
                p.moveTo(6f, 6.5f);
                p.lineTo(7f, 20f);
                p.lineTo(17f, 20f);
                p.lineTo(18f, 6.5f);
                canvas.drawPath(p, strokePaint);
                canvas.drawLine(10f, 10f, 10f, 16.5f, strokePaint);
                canvas.drawLine(14f, 10f, 14f, 16.5f, strokePaint);
                break;
            }
            case 42: {
                // Upload out of a tray.
                canvas.drawLine(12f, 15f, 12f, 4f, strokePaint);
                p.moveTo(7.5f, 8.5f);
                p.lineTo(12f, 4f);
                p.lineTo(16.5f, 8.5f);
                p.moveTo(4.5f, 16.5f);
                p.lineTo(4.5f, 19.5f);
                p.lineTo(19.5f, 19.5f);
                p.lineTo(19.5f, 16.5f);
                canvas.drawPath(p, strokePaint);
                break;
            }
            case 43: {
                // Tag with punch hole.
                p.moveTo(3.5f, 4.5f);
                p.lineTo(3.5f, 11f);
                p.lineTo(13f, 20.5f);
                p.lineTo(20.5f, 13f);
                p.lineTo(11f, 3.5f);
                p.lineTo(4.5f, 3.5f);
                p.close();
                canvas.drawPath(p, strokePaint);
                canvas.drawCircle(8f, 8f, 1.3f, fillPaint);
                break;
            }
            case 44: {
                // Close cross.
                canvas.drawLine(6f, 6f, 18f, 18f, strokePaint);
                canvas.drawLine(18f, 6f, 6f, 18f, strokePaint);
                break;
            }
            case 45: {
                // Refresh: open arc with an arrow head.
                p.addArc(new RectF(4f, 4f, 20f, 20f), -60f, 290f);
                canvas.drawPath(p, strokePaint);
                Path arrow = new Path();
                // The arrow head's corner (16.2,5.3) sits next to the arc's start point (16,
                // 5.07).
                arrow.moveTo(15f, 3.5f);
                arrow.lineTo(16.2f, 5.3f);
                arrow.lineTo(14f, 6.5f);
                canvas.drawPath(arrow, strokePaint);
                break;
            }
            case 46: {
                // Shield with a ring in the center.
                addShieldPath(p);
                canvas.drawPath(p, strokePaint);
                // The ring is centered at y 11.5, slightly above the shield's middle.
                canvas.drawCircle(12f, 11.5f, 2.6f, strokePaint);
                break;
            }
            // Ordinals without a case draw nothing, but the restore below still runs.
            default:
                break;
        }
        // Matches the save above, undoing the translate and scale so later drawing on the shared
        // canvas is unaffected.
        canvas.restore();
    }

    /**
     * Applies to both shared paints and requests a redraw.
     */
    @Override
    public final void setAlpha(int alpha) {
        strokePaint.setAlpha(alpha);
        fillPaint.setAlpha(alpha);
        invalidateSelf();
    }

    /**
     * Sets the filter on both shared paints and requests a redraw.
     */
    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        strokePaint.setColorFilter(colorFilter);
        fillPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    /**
     * Reported as translucent because the icon covers only part of its bounds. The framework's
     * deprecation of this method is suppressed.
     */
    @Override
    @SuppressWarnings("deprecation")
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
