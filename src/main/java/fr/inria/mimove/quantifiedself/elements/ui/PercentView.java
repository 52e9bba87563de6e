/*
 * Draws a filled pie chart in a square sized by the view's width, sweeping clockwise from twelve
 * o'clock by the share set through setPercentage. A full background disc is painted first, then
 * the foreground wedge over it.
 */
package fr.inria.mimove.quantifiedself.elements.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PercentView extends View {
    float percentage = 0;

    public PercentView(Context context) {
        super(context);
        init();
    }

    public PercentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PercentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init() {
        paint = new Paint();
        paint.setColor(0xFFFF445D);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        bgpaint = new Paint();
        bgpaint.setColor(0);
        bgpaint.setAntiAlias(true);
        bgpaint.setStyle(Paint.Style.FILL);


        rect = new RectF();
    }

    Paint paint, bgpaint;
    RectF rect;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int offset = 0;
        // Both sides use the width, so the view's height plays no part in the circle's size.
        int size = getWidth() + offset;
        rect.set(offset, offset, size, size);
        canvas.drawArc(rect, -90, 360, true, bgpaint);

        if (percentage != 0) {
            canvas.drawArc(rect, -90, 360 * percentage, true, paint);
        }

    }

    public void setPercentage(float percentage) {
        // Takes 0 to 100 and stores a fraction: 25 becomes 0.25, which onDraw turns into a 90
        // degree wedge; invalidate schedules that redraw.
        this.percentage = percentage / 100.0f;
        invalidate();
    }
}
