/*
 * Draws stroked rectangles as an Android View, one for each entry in a list. clearHighlights and
 * addHighlight change that list under a lock, and onDraw reads it under the same lock. An entry
 * either carries its own color, width and dash setting or, when added with an empty color, uses
 * the view-wide style from setStyle. Widths are in dp and are scaled by display density at draw
 * time. Each rect is shifted up by this view's global visible top, so rects are given in the
 * coordinates that getGlobalVisibleRect uses.
 */
package com.brasario.px.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class HighlightView extends View {

    private final List<HighlightRect> highlights = new ArrayList<>();
    private Paint paint = null;
    /**
     * -1 marks the density as not yet read; computeDensity stores the first value it gets from
     * resources and reuses it afterwards.
     */
    private float density = -1;
    private HighlightStyle style = new HighlightStyle("#2F72EE", 2, true);
    /**
     * Dash pattern of 30 on and 10 off, repeated, shared by every dashed highlight.
     */
    private DashPathEffect dashEffect = new DashPathEffect(new float[]{30, 10, 30, 10}, 0);
    private final Rect visibleBounds = new Rect();
    private final Rect drawBounds = new Rect();

    public HighlightView(Context context) {
        super(context);
    }

    private float computeDensity() {
        if (0.0F > density) {
            density = getResources().getDisplayMetrics().density;
        }
        return density;
    }

    void clearHighlights() {
        synchronized (highlights) {
            highlights.clear();
        }
        invalidate();
    }

    void addHighlight(Rect rect, String color, int strokeWidth, boolean dashed) {
        // Copied so that later changes to the caller's Rect do not move a highlight that was
        // already added.
        rect = new Rect(rect);
        synchronized (highlights) {
            if (TextUtils.isEmpty(color)) {
                highlights.add(new HighlightRect(rect, null));
            } else {
                // Color.parseColor throws IllegalArgumentException for an unrecognized string, so
                // nothing is added in that case.
                highlights.add(new HighlightRect(rect, new HighlightStyle(color, strokeWidth, dashed)));
            }
        }
        invalidate();
    }

    void setStyle(String color, int strokeWidth, boolean dashed) {
        // No invalidate follows, so the new default style appears on the next redraw.
        style = new HighlightStyle(color, strokeWidth, dashed);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Read on every draw as well as in onLayout, so the offset matches the view's current
        // position.
        getGlobalVisibleRect(visibleBounds);
        if (paint == null) {
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            computeDensity();
        }
        synchronized (highlights) {
            for (HighlightRect highlight: highlights) {
                if (highlight.style == null) {
                    // without any style the paint keeps its previous settings
                    if (style != null) {
                        paint.setColor(style.color);
                        paint.setStrokeWidth(style.strokeWidth * density);
                        if (!style.dashed) paint.setPathEffect(null);
                        else paint.setPathEffect(dashEffect);
                    }
                } else {
                    paint.setColor(highlight.style.color);
                    paint.setStrokeWidth(highlight.style.strokeWidth * density);
                    if (!highlight.style.dashed) paint.setPathEffect(null);
                    else paint.setPathEffect(dashEffect);
                }
                // skip rects that are negative in every dimension
                if ((highlight.rect.left >= 0 || highlight.rect.top >= 0 || highlight.rect.width() >= 0 || highlight.rect.height() >= 0)) {
                    drawBounds.set(highlight.rect);
                    // A rect with top 300 in a view whose visible top is 80 is drawn at y 220
                    // within this view.
                    drawBounds.offset(0, -visibleBounds.top);
                    canvas.drawRect(drawBounds, paint);
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        getGlobalVisibleRect(visibleBounds);
    }

    static final class HighlightStyle {
        final int color;
        final int strokeWidth;
        final boolean dashed;

        HighlightStyle(String colorString, int strokeWidth, boolean dashed) {
            // Accepts forms such as #RRGGBB and #AARRGGBB.
            this.color = Color.parseColor(colorString);
            this.strokeWidth = strokeWidth;
            this.dashed = dashed;
        }
    }

    static class HighlightRect {
        final Rect rect;
        final HighlightStyle style;

        HighlightRect(Rect rect, HighlightStyle style) {
            this.rect = rect;
            this.style = style;
        }
    }
}
