/*
 * Custom view that draws a translucent rim, an amber arc and centered text, redrawn whenever a
 * setter changes state. In normal mode the arc sweeps clockwise from twelve o'clock by progress
 * degrees; spin switches onDraw to a 60-degree arc that advances each frame and schedules its own
 * next frame until stopSpinning. The setters use postInvalidate, and progress is volatile, which
 * lets a worker thread report progress while drawing happens on the UI thread.
 */
package com.mivavan.rambooster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise to a progress of 0..360 degrees, or spins while work runs, with a
 * text in its middle. Progress may be set from any thread.
 */
public class ProgressWheel extends View {
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * Degrees of the arc; while spinning the same field holds the moving arc's position.
     */
    private volatile int progress;
    private boolean spinning;
    private String text = "";
    private boolean textVisible = true;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(12 * density);
        rimPaint.setColor(0x55FFFFFF);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(12 * density);
        barPaint.setColor(0xFFFFC107);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(16 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        postInvalidate();
    }

    public void setTextVisible(boolean visible) {
        textVisible = visible;
        postInvalidate();
    }

    public void spin() {
        spinning = true;
        postInvalidate();
    }

    public void stopSpinning() {
        spinning = false;
        postInvalidate();
    }

    public boolean isSpining() {
        return spinning;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int degrees) {
        progress = degrees;
        postInvalidate();
    }

    public void incrementProgress() {
        progress++;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by the stroke width keeps the thick ring inside the view instead of clipped at
        // its edges.
        float pad = rimPaint.getStrokeWidth();
        bounds.set(getPaddingLeft() + pad, getPaddingTop() + pad,
                getWidth() - getPaddingRight() - pad, getHeight() - getPaddingBottom() - pad);
        // Start 360 equals start 0, and a 360-degree sweep draws the whole rim.
        canvas.drawArc(bounds, 360, 360, false, rimPaint);
        if (spinning) {
            // The spinning bar moves on with every frame.
            progress = (progress + 6) % 360;
            // Minus 90 moves the start from three o'clock to twelve o'clock.
            canvas.drawArc(bounds, progress - 90, 60, false, barPaint);
            // Drawing schedules the next frame, so the loop runs only while spinning stays true
            // and the view keeps drawing.
            postInvalidateDelayed(16);
        } else {
            // A progress of 90 fills the quarter from twelve to three o'clock; 360 closes the
            // ring.
            canvas.drawArc(bounds, -90, progress, false, barPaint);
        }
        if (textVisible) {
            float y = bounds.centerY();
            // The first line's baseline sits on the ring's center and each further line is one
            // text size lower, so "42%\nRAM" puts RAM 16dp below.
            for (String line : text.split("\n")) {
                canvas.drawText(line, bounds.centerX(), y, textPaint);
                y += textPaint.getTextSize();
            }
        }
    }
}
