/*
 * Draws a white rounded bubble with a black outline behind a ScrollView's content, sized to the
 * part of the view that is currently visible.
 */
package com.obrerio.cellmap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollViewBalloon extends ScrollView {

    private final Rect visibleRect = new Rect();
    private final RectF bubbleRect = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public ScrollViewBalloon(Context context, AttributeSet attrs) {
        super(context, attrs);

        density = getContext().getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas c) {
        // The local visible rectangle follows the scroll offset, so the bubble stays in view while
        // the content scrolls.
        getLocalVisibleRect(visibleRect);

        bubbleRect.set(visibleRect.left + dpToPx(2), visibleRect.top + dpToPx(1),
                visibleRect.right - dpToPx(1), visibleRect.bottom - dpToPx(1));

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(dpToPx(2));
        // The white fill-and-stroke pass and the black outline pass use the same 2dp stroke width
        // on the same rectangle, so the outline sits exactly over the edge of the fill.
        c.drawRoundRect(bubbleRect, dpToPx(10), dpToPx(10), paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        c.drawRoundRect(bubbleRect, dpToPx(10), dpToPx(10), paint);

        super.onDraw(c);
    }

    private float dpToPx(float dp) {
        return dp * density + 0.5f;
    }
}
