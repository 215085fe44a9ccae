/*
 * Draws an int array as a bar chart whose vertical range is fitted to the data. Values equal to
 * the unknown marker from setUnknown are skipped when finding the range and drawn as full-height
 * light grey bars. The other values rise from the baseline and are coloured from red at the bottom
 * of the range to green at the top. The padded minimum and maximum are written as labels on the
 * left, and the axes are drawn even when no data has been set.
 */
package com.obrerio.cellmap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ViewGraph extends View {

    private final Rect minLabelBounds = new Rect();
    private final Rect maxLabelBounds = new Rect();
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DashPathEffect dashEffect = new DashPathEffect(new float[]{1, 1}, 0);
    private int height;
    private int width;
    private int[] data = null;
    /**
     * This defaults to 0 until setUnknown is called, so until then a 0 in the data counts as
     * unknown.
     */
    private int unknownValue;

    public ViewGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred size is 50dp tall at 16:9, for example 100 by 177 px at density 2; an
        // UNSPECIFIED spec keeps these sizes.
        int desiredHeight = dpToPx(50);
        int desiredWidth = desiredHeight * 16 / 9;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int computedWidth = desiredWidth;
        int computedHeight = desiredHeight;

        switch (widthMode) {
            case MeasureSpec.AT_MOST:
                computedWidth = Math.min(desiredWidth, widthSize);
                break;
            case MeasureSpec.EXACTLY:
                computedWidth = widthSize;
                break;
        }
        switch (heightMode) {
            case MeasureSpec.AT_MOST:
                computedHeight = Math.min(desiredHeight, heightSize);
                break;
            case MeasureSpec.EXACTLY:
                computedHeight = heightSize;
                break;
        }
        setMeasuredDimension(computedWidth, computedHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        // Every vertical position in onDraw uses this height, which is 2dp less than the view's.
        height = h - dpToPx(2);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int offLeft = 0;
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        if (data != null) {
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;
            for (int y : data) {
                if (y == unknownValue) {
                    continue;
                }
                maxY = Math.max(maxY, y);
                minY = Math.min(minY, y);
            }

            // With no known values, including an empty array, the range falls back to -113 to 0.
            if (maxY == Integer.MIN_VALUE || minY == Integer.MAX_VALUE) {
                minY = -113;
                maxY = 0;
            }
            // A single distinct value would make rangeY zero and cause a division by zero below,
            // so it is widened first: all -80 becomes -85 to -75, then -90 to -70 after the
            // margin.
            if (minY == maxY) {
                maxY += 5;
                minY -= 5;
            }
            // This adds five units of margin on each side; for example, values from -100 to -60
            // become a range of -105 to -55, so rangeY is 50.
            maxY += 5;
            minY -= 5;

            String minLabel = Integer.toString(minY);
            String maxLabel = Integer.toString(maxY);
            textPaint.getTextBounds(maxLabel, 0, maxLabel.length(), maxLabelBounds);
            textPaint.getTextBounds(minLabel, 0, minLabel.length(), minLabelBounds);

            // Both labels are right-aligned to the width of the wider one, with the max label at
            // the top and the min label near the bottom.
            int labelWidth = Math.max(maxLabelBounds.width(), minLabelBounds.width());
            int labelRight = labelWidth + paddingLeft;
            canvas.drawText(maxLabel, labelRight - maxLabelBounds.width(),
                    maxLabelBounds.height() + paddingTop, textPaint);
            canvas.drawText(minLabel, labelRight - minLabelBounds.width(),
                    height - paddingBottom - paddingTop, textPaint);

            // Bars start after the labels plus a 2dp gap.
            offLeft = labelWidth + dpToPx(2);
            float graphHeight = height - paddingTop - paddingBottom;
            int rangeY = maxY - minY;
            float ratioY = graphHeight / rangeY;
            // Each bar gets an equal share of the width left after the labels and padding.
            float ratioX = (float) (width - offLeft - paddingLeft - paddingRight) / data.length;
            for (int index = 0; index < data.length; index++) {
                int x = Math.round(index * ratioX);
                if (data[index] != unknownValue) {
                    // This is the value's percent of the padded range; for example, -80 in -105 to
                    // -55 gives 25*100/50 = 50, which percentColor turns into yellow.
                    int percent = (data[index] - minY) * 100 / rangeY;
                    float y = (data[index] - minY) * ratioY;
                    fillPaint.setColor(percentColor(percent));
                    canvas.drawRect(x + offLeft + paddingLeft, height - y - paddingBottom,
                            x + ratioX + offLeft + paddingLeft, height - paddingTop - paddingBottom,
                            fillPaint);
                } else {
                    fillPaint.setColor(0xfff5f5f5);
                    canvas.drawRect(x + offLeft + paddingLeft, paddingTop,
                            x + ratioX + offLeft + paddingLeft,
                            height - paddingTop - paddingBottom,
                            fillPaint);
                }
                // A dashed grid line marks the left edge of every bar, known or not.
                canvas.drawLine(x + offLeft + paddingLeft, paddingTop,
                        x + offLeft + paddingLeft, height - paddingTop - paddingBottom,
                        gridPaint);
            }
        }

        canvas.drawLine(offLeft + paddingLeft, height - paddingBottom - paddingTop,
                width - paddingRight, height - paddingBottom - paddingTop,
                axisPaint);
        canvas.drawLine(offLeft + paddingLeft, height - paddingBottom - paddingTop,
                offLeft + paddingLeft, paddingTop,
                axisPaint);

        super.onDraw(canvas);
    }

    /**
     * The array is kept by reference, so later changes to it show at the next draw; the view is
     * then redrawn and relaid out.
     */
    void setData(int[] data) {
        this.data = data;
        invalidate();
        requestLayout();
    }

    /**
     * This does not invalidate the view; the new marker applies from the next draw.
     */
    void setUnknown(int unknownValue) {
        this.unknownValue = unknownValue;
    }

    private void initPaints() {
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(dpToPx(8));

        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(Color.GRAY);
        // A stroke width of 0 draws a hairline one pixel wide.
        gridPaint.setStrokeWidth(0);
        gridPaint.setPathEffect(dashEffect);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(0);

        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setColor(Color.BLACK);
        axisPaint.setStrokeWidth(dpToPx(1));
    }

    private static int percentColor(int percent) {
        // Only values above 100 are clamped. For example, 0 gives red 255 and green 0, 50 gives
        // 255 and 255 (yellow), and 100 gives red 0 and green 255.
        int clamped = percent > 100 ? 100 : percent;

        int level = (int) (510 * (clamped / 100f));
        int red = Math.min(510 - level, 255);
        int green = Math.min(level, 255);

        return Color.rgb(red, green, 0);
    }

    private int dpToPx(float dp) {
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
