/*
 * Draws two concentric circles before the text: a full one in the stroke colour, then one smaller
 * by strokeWidth in the solid colour, which leaves an outline ring. onMeasure squares the view so
 * the circle's radius uses the whole side, and each setter invalidates so the next draw uses the
 * new value.
 */
package com.velvetor.busbuddy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Text centred on a filled circle with an outline (the route variant numbers of BusRouteDetail).
 * The view is kept square so the circle fits it.
 */
public class CircularTextView extends TextView {
    private int strokeColor = Color.BLACK;
    private float strokeWidth;
    private int solidColor = Color.WHITE;

    public CircularTextView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void setStrokeColor(String color) {
        strokeColor = Color.parseColor(color);
        invalidate();
    }

    /**
     * The outline width in dp.
     */
    public void setStrokeWidth(int dp) {
        // Converts dp to pixels; 2 dp at density 3.0 gives a 6 px ring.
        strokeWidth = dp * getResources().getDisplayMetrics().density;
        invalidate();
    }

    public void setSolidColor(String color) {
        solidColor = Color.parseColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = Math.max(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(strokeColor);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        paint.setColor(solidColor);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - strokeWidth, paint);
        // Called last so the text is drawn over the circles.
        super.onDraw(canvas);
    }
}
