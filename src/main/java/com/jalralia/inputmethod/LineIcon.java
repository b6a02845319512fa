/*
 * Draws small line-art icons chosen by name on a 24-unit design grid that is scaled to whatever
 * bounds the drawable receives. Each draw resets the shared paint to a rounded 1.7-unit stroke in
 * the given colour, and then the switch on the name issues the shapes. Intrinsic size is 22 dp,
 * and alpha is applied at draw time.
 */
package com.jalralia.inputmethod;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class LineIcon extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String name;
    private final int color;
    private final int size;
    /**
     * Holds the value from setAlpha until the next draw, starting fully opaque.
     */
    private int alpha = 255;

    LineIcon(Context context, String name, int color) { this.name = name; this.color = color; size = Ui.dp(context, 22f); }

    @Override public void draw(Canvas canvas) {
        canvas.save();
        Rect b = getBounds();
        // Moving to the bounds' corner and scaling makes 24 grid units span the bounds, so with
        // 44-pixel bounds each unit is 44/24 ≈ 1.83 pixels. The save and restore pair leaves the
        // caller's canvas state untouched.
        canvas.translate(b.left, b.top);
        canvas.scale(b.width() / 24f, b.height() / 24f);
        // Paint is reset on every draw because several cases change the width or switch to FILL,
        // and that would otherwise carry into the next draw. The drawable's alpha scales the
        // colour's own.
        paint.setColor(color); paint.setAlpha(Color.alpha(color) * alpha / 255); paint.setStrokeWidth(1.7f); paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        switch (name) {
            case "layout9":
                paint.setStrokeWidth(1.2f);
                // Draws a three-by-three grid of 5-unit squares stepped 6.5 units apart, so the
                // last column ends at 8 + 2×6.5 = 21.
                for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++) canvas.drawRoundRect(3f + c * 6.5f, 3f + r * 6.5f, 8f + c * 6.5f, 8f + r * 6.5f, 1f, 1f, paint);
                break;
            case "layout26":
                canvas.drawRoundRect(1f, 4f, 23f, 20f, 2f, 2f, paint); paint.setStyle(Paint.Style.FILL);
                // Rows of 10, 9 and 7 filled keys sit 1.9 units apart, each row centred. For 10
                // keys, x = (24 − 19) / 2 = 2.5.
                for (int r = 0; r < 3; r++) { int count = r == 0 ? 10 : (r == 1 ? 9 : 7); float x = (24f - count * 1.9f) / 2f; for (int i = 0; i < count; i++) canvas.drawRoundRect(x + i * 1.9f, 7f + r * 3.5f, x + i * 1.9f + 1.2f, 9f + r * 3.5f, .3f, .3f, paint); }
                break;
            case "keyboard": canvas.drawRoundRect(2f, 5f, 22f, 19f, 3f, 3f, paint); for (int i = 0; i < 4; i++) canvas.drawLine(5 + i * 4, 9f, 5 + i * 4, 11f, paint); canvas.drawLine(7f, 15f, 17f, 15f, paint); break;
            case "globe": canvas.drawCircle(12f, 12f, 9f, paint); canvas.drawOval(8f, 3f, 16f, 21f, paint); canvas.drawLine(3f, 12f, 21f, 12f, paint); break;
            case "face": canvas.drawCircle(12f, 12f, 9f, paint); canvas.drawPoint(8f, 9f, paint); canvas.drawPoint(16f, 9f, paint); canvas.drawArc(7f, 10f, 17f, 17f, 10f, 160f, false, paint); break;
            case "down": canvas.drawLine(5f, 9f, 12f, 16f, paint); canvas.drawLine(12f, 16f, 19f, 9f, paint); break;
            case "up": canvas.drawLine(5f, 15f, 12f, 8f, paint); canvas.drawLine(12f, 8f, 19f, 15f, paint); break;
            case "home": path(canvas, 3f, 11f, 12f, 3f, 21f, 11f, 19f, 11f, 19f, 21f, 5f, 21f, 5f, 11f); break;
            case "books": for (int i = 0; i < 3; i++) canvas.drawRoundRect(3 + i * 7, 4f, 8 + i * 7, 21f, 1f, 1f, paint); break;
            // The oval extends past the grid to y=28, and starting at 180° with a 180° sweep draws
            // only its upper half as the shoulders.
            case "person": canvas.drawCircle(12f, 7f, 4f, paint); canvas.drawArc(4f, 13f, 20f, 28f, 180f, 180f, false, paint); break;
            case "skin": path(canvas, 3f, 6f, 8f, 3f, 12f, 6f, 16f, 3f, 21f, 6f, 18f, 11f, 17f, 10f, 17f, 21f, 7f, 21f, 7f, 10f, 6f, 11f, 3f, 6f); break;
            case "moon":
                Path p = new Path(); p.moveTo(20.5f, 14.6f); p.cubicTo(18.8f, 19.4f, 13.8f, 21.8f, 9.2f, 20.1f); p.cubicTo(4.5f, 18.4f, 2.1f, 13.2f, 3.8f, 8.6f); p.cubicTo(4.8f, 6f, 6.9f, 4.1f, 9.5f, 3.5f); p.cubicTo(7.8f, 9.8f, 14.1f, 16.3f, 20.5f, 14.6f); canvas.drawPath(p, paint); break;
            case "undo": canvas.drawLine(8f, 4f, 3f, 9f, paint); canvas.drawLine(3f, 9f, 8f, 14f, paint); canvas.drawArc(3f, 8f, 21f, 22f, 205f, 240f, false, paint); break;
            // Each tick is drawn at the top and then rotated by a multiple of 45° about the
            // centre. Save and restore stop the rotations from accumulating.
            case "settings": canvas.drawCircle(12f, 12f, 4f, paint); for (int i = 0; i < 8; i++) { canvas.save(); canvas.rotate(i * 45, 12f, 12f); canvas.drawLine(12f, 2f, 12f, 5f, paint); canvas.restore(); } break;
            // Any unrecognised name ends up here and draws three filled dots at x = 5, 12 and 19.
            default: paint.setStyle(Paint.Style.FILL); for (int i = 0; i < 3; i++) canvas.drawCircle(5 + i * 7, 12f, 1.5f, paint); break;
        }
        canvas.restore();
    }

    /**
     * The arguments are x, y pairs: the first pair starts the outline and each later pair adds a
     * straight segment. The path is never closed, so a shape like skin repeats its first point.
     */
    private void path(Canvas canvas, float... xy) { Path p = new Path(); p.moveTo(xy[0], xy[1]); for (int i = 2; i < xy.length; i += 2) p.lineTo(xy[i], xy[i + 1]); canvas.drawPath(p, paint); }
    @Override public void setAlpha(int alpha) { this.alpha = alpha; }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public int getIntrinsicWidth() { return size; }
    @Override public int getIntrinsicHeight() { return size; }
}
