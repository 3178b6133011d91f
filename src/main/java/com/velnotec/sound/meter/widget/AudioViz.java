/*
 * Setters store the level, peak, label flag and offset, then call invalidate so that onDraw
 * repaints from those fields. The gradient shader is tied to the bar's pixel bounds, so it is
 * rebuilt whenever those bounds move: on a size change or a new offset. position maps a dB value
 * to an x coordinate, which both the bar's end and the peak marker use.
 */
package com.velnotec.sound.meter.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Level meter: a horizontal bar for the current dB value over 0..MAX_DB, a marker at the highest
 * value, and with the noise meter on, the value as a dB figure. The bar starts offset px in.
 */
public class AudioViz extends View {

    /**
     * The level that reaches the bar's right end; position clamps anything higher to that end.
     */
    private static final double MAX_DB = 120.0;

    private double dbValue;
    /**
     * Peak shown by the marker; setDbValue only raises it, while setMaxValue can set it lower or
     * back to 0.
     */
    private double maxValue;
    private boolean showNoiseMeter;
    private int offset;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public AudioViz(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        markerPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * A level above the current peak also moves the peak marker.
     */
    public void setDbValue(double value) {
        dbValue = value;
        if (value > maxValue) {
            maxValue = value;
        }
        invalidate();
    }

    public void setMaxValue(double value) {
        maxValue = value;
        invalidate();
    }

    public void setShowNoiseMeter(boolean show) {
        showNoiseMeter = show;
        invalidate();
    }

    public void setOffset(int offset) {
        this.offset = offset;
        // The offset moves barLeft, so the gradient's start has to move with it.
        updateShader();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // barRight depends on getWidth, so the gradient is rebuilt for the new width.
        updateShader();
    }

    /** Green at the bar's start through yellow to red at its end. */
    private void updateShader() {
        barPaint.setShader(new LinearGradient(barLeft(), 0, barRight(), 0,
                new int[] { Color.GREEN, Color.YELLOW, Color.RED }, null, Shader.TileMode.CLAMP));
    }

    private int barLeft() {
        return getPaddingLeft() + offset;
    }

    private int barRight() {
        return getWidth() - getPaddingRight();
    }

    private float position(double value) {
        // Example: 60 dB gives ratio 0.5, so a bar from x=10 to x=210 ends at 110; negative levels
        // stop at barLeft and 150 dB stops at barRight.
        final double ratio = Math.max(0, Math.min(1, value / MAX_DB));
        return (float) (barLeft() + (barRight() - barLeft()) * ratio);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int top = getPaddingTop();
        final int bottom = getHeight() - getPaddingBottom();

        canvas.drawRect(barLeft(), top, position(dbValue), bottom, barPaint);

        // A peak of 0 or below draws no marker.
        if (maxValue > 0) {
            final float x = position(maxValue);
            // The marker is 2 dp wide, centred on the peak's position.
            canvas.drawRect(x - density, top, x + density, bottom, markerPaint);
        }

        if (showNoiseMeter) {
            // ascent is negative, so this centres the text vertically; for top 0, bottom 40,
            // ascent -17 and descent 4 the baseline is (40+17-4)/2 = 26.5.
            final float baseline = (top + bottom - textPaint.ascent() - textPaint.descent()) / 2;
            // With RIGHT alignment the label ends 4 dp before the bar's end.
            canvas.drawText(Math.round(dbValue) + " dB", barRight() - 4 * density, baseline, textPaint);
        }
    }
}
