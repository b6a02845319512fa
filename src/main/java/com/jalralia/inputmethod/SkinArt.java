/*
 * Draws the keyboard's themed artwork: the background and toolbar surfaces, the key caps, the
 * key-preview popup and a small illustration bitmap. Static factories build Drawable subclasses of
 * a shared Art base. Art reads the display density and a KeyboardTheme when it is constructed, and
 * paints through one Paint whose colour setter folds in the drawable's alpha. Illustration bitmaps
 * are decoded from app assets on first use and cached by asset path in a static map, which the
 * popup, the icon drawable and drawIllustration share. Most colours come from theme roles looked
 * up by name, with fixed colours for the stellar and default styles.
 */
package com.jalralia.inputmethod;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

final class SkinArt {
    /**
     * Palette for the toolbar stripe and for character keys on colourful themes. Key picks an
     * entry with floorMod of the value's hash, so a given value always gets the same colour, and
     * negative hashes still land in 0..9 (a hash of -3 gives index 7).
     */
    private static final int[] CANDY = {0xfff59ab1, 0xff8bcfe8, 0xffb8a6f0, 0xff9cdbb3, 0xff8bc8f4,
            0xff9ae0d7, 0xfff3d681, 0xffeea0cd, 0xffb1b0f2, 0xfff3bc91};

    /**
     * Never evicted; it is only touched inside the synchronized illustration method.
     */
    private static final Map<String, Bitmap> illustrations = new HashMap<>();

    /**
     * Returns the cached bitmap or decodes and caches it. A missing asset or undecodable data
     * throws IllegalStateException instead of returning null, and a failed decode is not cached,
     * so the next call tries again.
     */
    private static synchronized Bitmap illustration(Context context, String asset) {
        Bitmap bitmap = illustrations.get(asset);
        if (bitmap == null) {
            try (InputStream input = context.getAssets().open(asset)) {
                bitmap = BitmapFactory.decodeStream(input);
            } catch (IOException failure) {
                throw new IllegalStateException("Missing skin illustration: " + asset, failure);
            }
            if (bitmap == null) throw new IllegalStateException("Invalid skin illustration: " + asset);
            illustrations.put(asset, bitmap);
        }
        return bitmap;
    }

    // Linear blend of two colours' RGB channels; x is the weight of b.
    static int mix(int a, int b, float x) {
        // Alpha is dropped because Color.rgb always yields an opaque colour. Example: mixing black
        // and white with x = 0.25 gives round(255 * 0.25) = 64 per channel, 0xff404040.
        float y = 1f - x;
        return Color.rgb(Math.round(Color.red(a) * y + Color.red(b) * x),
                Math.round(Color.green(a) * y + Color.green(b) * x),
                Math.round(Color.blue(a) * y + Color.blue(b) * x));
    }

    /**
     * Paper themes fit the bitmap inside the bounds, keeping its aspect ratio, and centre it.
     * Other themes stretch it to fill the bounds. Example: a 100x50 bitmap in 50x50 bounds gets
     * scale min(0.5, 1) = 0.5 and is drawn 50x25, centred vertically.
     */
    static void drawIllustration(Canvas canvas, Context c, KeyboardTheme t, RectF bounds, Paint p) {
        Bitmap bmp = illustration(c, t.illustration);
        if (t.paperKeycaps) {
            float scale = Math.min(bounds.width() / bmp.getWidth(), bounds.height() / bmp.getHeight());
            float halfWidth = bmp.getWidth() * scale / 2f;
            float halfHeight = bmp.getHeight() * scale / 2f;
            float centerX = bounds.centerX();
            float centerY = bounds.centerY();
            bounds = new RectF(centerX - halfWidth, centerY - halfHeight,
                    centerX + halfWidth, centerY + halfHeight);
        }
        canvas.drawBitmap(bmp, null, bounds, p);
    }

    static Drawable surface(Context c, boolean toolbar) {
        return new Surface(c, KeyboardTheme.get(c), toolbar);
    }

    static Drawable key(Context c, String value) {
        return new Key(c, KeyboardTheme.get(c), value);
    }

    static Drawable illustrationIcon(Context c, KeyboardTheme t) {
        return new Illustration(c, t);
    }

    /**
     * Draws the key-preview bubble above the key, kept inside the given width. Labels over three
     * characters use the smaller text size.
     */
    static void popup(Canvas canvas, Context c, KeyboardTheme t, Rect key, String label, int width) {
        float d = c.getResources().getDisplayMetrics().density;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        p.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        p.setTextSize((label.length() > 3 ? 21 : 28) * c.getResources().getDisplayMetrics().scaledDensity);
        // Bubble width is the label width plus 36dp, at least 70dp, at most width minus 8dp.
        // Example at density 2 with width 720 and a 40px label: max(140, 112) = 140, then min(704,
        // 140) = 140.
        float w = Math.min(width - 8 * d, Math.max(70 * d, p.measureText(label) + 36 * d));
        float h = 60 * d;
        // The bubble is centred on the key, then clamped to 4dp margins. Its top sits 8dp above
        // the key but never above 4dp from the top.
        float x = Math.max(4 * d, Math.min(width - w - 4 * d, key.exactCenterX() - w / 2));
        float y = Math.max(4 * d, key.top - h - 8 * d);
        RectF box = new RectF(x, y, x + w, y + h);
        // The translucent shadow is offset 3dp down and drawn first, so the bubble covers all of
        // it except the lower edge.
        p.setColor(0x36000000);
        canvas.drawRoundRect(new RectF(x, y + 3 * d, x + w, y + h + 3 * d), 13 * d, 13 * d, p);
        int start = t.paperKeycaps ? t.color("pressed")
                : t.stellar() ? 0xfffff04c : 0xff38afe8;
        int end = t.paperKeycaps ? mix(start, t.color("accent"), 0.17f)
                : t.stellar() ? 0xfffbd840 : 0xff8877ef;
        // Opaque white keeps the paint's alpha at full, so the gradient's own colours show
        // unchanged.
        p.setColor(0xffffffff);
        p.setShader(new LinearGradient(x, y, x + w, y + h, start, end, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(box, 13 * d, 13 * d, p);
        p.setShader(null);
        p.setColor(end);
        Path pointer = new Path();
        // Clamping the arrow to 14dp from each side keeps its 14dp-wide base under the bubble even
        // when the key sits at a screen edge. The base starts one pixel above the bubble's bottom
        // edge.
        float arrowX = Math.max(x + 14 * d, Math.min(x + w - 14 * d, key.exactCenterX()));
        pointer.moveTo(arrowX - 7 * d, y + h - 1);
        pointer.lineTo(arrowX + 7 * d, y + h - 1);
        pointer.lineTo(arrowX, y + h + 7 * d);
        pointer.close();
        canvas.drawPath(pointer, p);
        p.setColor(t.paperKeycaps ? t.color("pressedText") : t.stellar() ? 0xff35233d : 0xff122138);
        p.setTextAlign(Paint.Align.CENTER);
        // Subtracting half of ascent plus descent centres the glyphs vertically, then the text is
        // nudged 3dp down and 4dp left. The illustration takes a 24x18dp corner at the top right.
        float baseline = y + h / 2 - (p.ascent() + p.descent()) / 2 + 3 * d;
        canvas.drawText(label, x + w / 2 - 4 * d, baseline, p);
        drawIllustration(canvas, c, t, new RectF(x + w - 25 * d, y + 1 * d, x + w - 1 * d, y + 19 * d), p);
    }

    private SkinArt() { }

    private static abstract class Art extends Drawable {
        /**
         * Drawable alpha, read by the paint's setColor override each time a colour is set.
         */
        int alpha = 255;
        // Every colour set while drawing keeps the alpha set on the drawable, scaling its own.
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG) {
            // Example: a colour with alpha 0x80 (128) under drawable alpha 128 is painted at 128 *
            // 128 / 255 = 64.
            @Override public void setColor(int color) { super.setColor(color); super.setAlpha(Color.alpha(color) * alpha / 255); }
        };
        final Context c;
        final KeyboardTheme t;
        final float d;

        Art(Context c, KeyboardTheme t) {
            this.c = c;
            this.t = t;
            d = c.getResources().getDisplayMetrics().density;
        }

        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * The field must be stored as well, because each setColor during draw recomputes the paint
         * alpha from it.
         */
        @Override public void setAlpha(int alpha) {
            this.alpha = alpha;
            p.setAlpha(alpha);
        }

        @Override public void setColorFilter(ColorFilter filter) {
            p.setColorFilter(filter);
        }
    }

    private static final class Surface extends Art {
        final boolean toolbar;

        Surface(Context c, KeyboardTheme t, boolean toolbar) {
            super(c, t);
            this.toolbar = toolbar;
        }

        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            float w = b.width(), h = b.height();
            // Empty bounds draw nothing. The translate makes all later coordinates relative to the
            // bounds, and restore undoes it.
            if (w <= 0 || h <= 0) return;
            canvas.save();
            canvas.translate(b.left, b.top);

            int[] colors;
            if (toolbar && t.stellar()) {
                colors = new int[]{0xfffff04c, 0xffe0cd4c, 0xff643044, 0xff3c1948};
            } else if (toolbar && t.paperKeycaps) {
                colors = new int[]{t.color("toolbar"), t.color("toolbarEnd")};
            } else {
                colors = new int[]{t.color("background"), t.color("backgroundEnd", "background")};
            }

            // White lets the gradient colours through, with only the drawable alpha applied.
            p.setColor(0xffffffff);
            // Toolbars get a horizontal gradient across the full width. Backgrounds get a diagonal
            // one from the top-left corner to (0.7w, h).
            p.setShader(new LinearGradient(0, 0, toolbar ? w : w * 0.7f, toolbar ? 0 : h,
                    colors, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, p);
            p.setShader(null);

            if (t.paperKeycaps) {
                if (toolbar) {
                    p.setColor(t.color("border"));
                    canvas.drawRect(0, h - d, w, h, p);
                }
            } else if (t.stellar()) {
                if (toolbar) {
                    p.setStrokeCap(Paint.Cap.ROUND);
                    p.setStrokeWidth(3 * d);
                    p.setColor(0xffffee54);
                    // Four rounded strokes at 9, 16, 23 and 30dp down. Their start and end points
                    // shift with i % 2 and i % 3, so the lines have uneven lengths.
                    for (int i = 0; i < 4; i++) {
                        float y = (9 + i * 7) * d;
                        canvas.drawLine(w * 0.19f + (i % 2) * 8 * d, y,
                                w * 0.29f + (i % 3) * 7 * d, y, p);
                    }
                    p.setColor(0x66fff04c);
                    canvas.drawRect(0, h - d, w, h, p);
                } else {
                    // Fixed pseudo-random star field, stable across redraws.
                    p.setColor(0x24b7a2f7);
                    for (int i = 0; i < 19; i++) {
                        // Positions come from fixed modular arithmetic rather than a random
                        // source. For i = 0 the dot sits at 41/997 of the width and 13/401 of the
                        // height. Every third dot uses the larger 1.3dp radius.
                        float x = ((41 + i * 137) % 997) / 997f * w;
                        float y = ((13 + i * 83) % 401) / 401f * h;
                        canvas.drawCircle(x, y, (i % 3 == 0 ? 1.3f : 0.7f) * d, p);
                    }
                    p.setColor(0x153b2c77);
                    canvas.drawCircle(w * 0.92f, h * 0.74f, 39 * d, p);
                }
            } else if (toolbar) {
                // Default-style toolbars get a 3dp candy stripe along the top edge.
                p.setShader(new LinearGradient(0, 0, w, 0, CANDY, null, Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, w, d * 3, p);
                p.setShader(null);
            }
            canvas.restore();
        }
    }

    private static final class Key extends Art {
        final String value;
        final boolean character;
        final boolean primary;
        final int candy;

        Key(Context c, KeyboardTheme t, String value) {
            super(c, t);
            this.value = value;
            // Single characters and prefixed values count as character keys. The JA: prefix counts
            // only on paper themes.
            character = value.length() == 1 || value.startsWith("REGIONAL:")
                    || value.startsWith("DIRECT:")
                    || (t.paperKeycaps && value.startsWith("JA:"));
            primary = value.equals("ENTER");
            candy = CANDY[Math.floorMod(value.hashCode(), CANDY.length)];
        }

        /**
         * Reporting stateful makes the view pass state changes to onStateChange. That method
         * invalidates and returns true, so the key redraws with the new pressed or selected look.
         */
        @Override public boolean isStateful() {
            return true;
        }

        @Override protected boolean onStateChange(int[] stateSet) {
            invalidateSelf();
            return true;
        }

        @Override public void draw(Canvas canvas) {
            RectF b = new RectF(getBounds());
            // The small inset leaves a visible gap between adjacent keys.
            b.inset(d * 0.5f, d * 0.7f);
            boolean pressed = false, selected = false, enabled = false, focused = false;
            for (int state : getState()) {
                if (state == android.R.attr.state_pressed) pressed = true;
                if (state == android.R.attr.state_selected) selected = true;
                if (state == android.R.attr.state_enabled) enabled = true;
                if (state == android.R.attr.state_focused) focused = true;
            }
            // Any state set without state_enabled, including an empty one, draws the key as
            // disabled.
            boolean disabled = !enabled;

            // Colour rules apply in order, and later ones win: role, candy, space colour,
            // selected, pressed. The disabled blend is applied last, on top of whichever colour
            // won.
            String role = primary ? "accent" : (character ? "key" : "function");
            if (t.paperKeycaps) {
                if (value.equals("SPACE") || value.equals("JA_CONVERT")) role = "space";
                else if (value.equals("NUMBERS") || value.equals("PUNCT")
                        || value.equals("LANGUAGE")) role = "utility";
            }
            int color = t.color(role);
            if (t.colorful() && character) {
                color = t.night ? mix(t.color("key"), candy, 0.24f) : candy;
            }
            if (value.equals("SPACE") && !t.paperKeycaps) {
                if (t.stellar()) color = t.night ? 0xff4b1944 : 0xff682050;
                else color = t.night ? 0xff3c3a43 : 0xffffebc3;
            }
            if (selected) color = t.color("accent");
            if (pressed) color = t.color("pressed");
            if (disabled) color = mix(color, t.color("background"), 0.45f);

            float r = t.radius * d;
            // Unpressed paper keys lose 1dp of height and get a shadow 1dp lower. Pressed keys
            // drop both, so they appear to sink.
            if (t.paperKeycaps && !pressed) {
                b.bottom -= d;
                p.setColor(t.color("shadow"));
                canvas.drawRoundRect(b.left, b.top + d, b.right, b.bottom + d, r, r, p);
            }
            p.setColor(0xffffffff);
            // The top-left end is lightened toward white. Dark surfaces get 3.5%, checked before
            // the ENTER key's 5%, and every other key gets 14%.
            p.setShader(new LinearGradient(b.left, b.top, b.right, b.bottom,
                    mix(color, 0xffffffff, t.darkSurface() ? 0.035f : primary ? 0.05f : 0.14f),
                    color, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(b, r, r, p);
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth((focused ? 2 : 1) * d);
            p.setColor(t.color(focused ? "focus" : "border", "function"));
            canvas.drawRoundRect(b, r, r, p);
            p.setStyle(Paint.Style.FILL);

            // Only about a third of paper character keys, picked by hash, get a speckle. The key
            // must also be idle and larger than 48x32dp, and the same keys get it on every redraw.
            if (t.paperKeycaps && character && !pressed && !selected && !disabled
                    && b.width() > 48 * d && b.height() > 32 * d
                    && Math.floorMod(value.hashCode(), 3) == 0) {
                p.setColor(t.color("speckle"));
                canvas.drawOval(b.left + 6 * d, b.top + 7 * d,
                        b.left + 11 * d, b.top + 10 * d, p);
            }
            if (value.equals("SPACE") && t.stellar() && !pressed) {
                p.setColor(0x77e8479d);
                for (int i = 0; i < 3; i++) {
                    // Three 2dp-tall bars, 7dp apart vertically, all ending 4dp from the right
                    // edge. They start 17, 21 and 25dp in from that edge.
                    float x = b.right - (17 + i * 4) * d;
                    canvas.drawRoundRect(x, b.top + (7 + i * 7) * d,
                            b.right - 4 * d, b.top + (9 + i * 7) * d,
                            2 * d, 2 * d, p);
                }
            }
        }
    }

    private static final class Illustration extends Art {
        Illustration(Context c, KeyboardTheme t) {
            super(c, t);
            // Setting the bounds to the intrinsic size makes the drawable usable even if the
            // caller never calls setBounds.
            setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
        }

        @Override public int getIntrinsicWidth() {
            return Ui.dp(c, 50f);
        }

        @Override public int getIntrinsicHeight() {
            return Ui.dp(c, t.paperKeycaps ? 32f : 38f);
        }

        @Override public void draw(Canvas canvas) {
            drawIllustration(canvas, c, t, new RectF(getBounds()), p);
        }
    }
}
