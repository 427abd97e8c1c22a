/*
 * Draws the drawer's home indicator as three stroked lines whose shape and rotation follow one
 * clamped parameter. Callers move the parameter, typically from a drawer slide, and may flip the
 * turn direction or recolor the stroke. Every setter invalidates so the next frame shows the
 * change, and draw recomputes all geometry from the current bounds.
 */
package com.mivavan.rambooster.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The drawer's home indicator: three bars (parameter 0) that turn into an arrow (parameter 1).
 */
public class DrawerArrowDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;
    private float parameter;
    private boolean flip;

    public DrawerArrowDrawable(Resources resources) {
        float density = resources.getDisplayMetrics().density;
        // 24dp square; a density of 2 gives 48 pixels each way.
        size = (int) (24 * density);
        paint.setStrokeWidth(2 * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFFFFFFFF);
    }

    public void setStrokeColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setFlip(boolean flip) {
        this.flip = flip;
        invalidateSelf();
    }

    public void setParameter(float parameter) {
        // Clamped to 0..1, so 1.7 becomes 1 and -0.2 becomes 0.
        this.parameter = Math.max(0, Math.min(1, parameter));
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float w = b.width(), h = b.height();
        // Bars span the middle 60% of the width; bounds 100 wide give left 20 and right 80.
        float left = b.left + w * 0.2f, right = b.right - w * 0.2f, cy = b.exactCenterY();
        // Outer bars sit 22% of the height above and below the center line.
        float gap = h * 0.22f;
        canvas.save();
        // A half turn at parameter 1; flip only reverses the direction of the turn, since -180 and
        // 180 end in the same orientation.
        canvas.rotate((flip ? -180 : 180) * parameter, b.exactCenterX(), cy);
        // The outer bars close in on the left end to make the arrow head.
        float tipX = left, tipDy = gap * (1 - parameter);
        // At parameter 1 the outer bars end 40% of the span short of the right edge: with left 20
        // and right 80 that is 80 - 60 * 0.4 = 56, while tipDy falls to 0 so both bars meet at
        // (20, cy).
        float endX = right - (right - left) * 0.4f * parameter;
        canvas.drawLine(left, cy, right, cy, paint);
        canvas.drawLine(tipX, cy - tipDy, endX, cy - gap, paint);
        canvas.drawLine(tipX, cy + tipDy, endX, cy + gap, paint);
        // Restore undoes the rotation so later drawing on the canvas is unaffected.
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
