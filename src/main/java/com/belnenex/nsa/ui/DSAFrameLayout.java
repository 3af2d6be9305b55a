/*
 * Frame layout that, in oval mode, clips its children to the largest circle centered in its bounds
 * and strokes that circle as a border. initOval builds the path and paint from the current size,
 * color and stroke width, onSizeChanged rebuilds the path for a new size, and dispatchDraw uses
 * both.
 */
package com.belnenex.nsa.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.FrameLayout;

public class DSAFrameLayout extends FrameLayout {
    boolean isOval = false;
    Path path;
    Paint paint;
    int borderColor;
    float strokeWidth = 0;

    public DSAFrameLayout(Context context) {
        super(context);
    }

    private void initOval() {
        path = new Path();
        // Before layout getWidth and getHeight return 0, so the circle has radius 0 until
        // onSizeChanged rebuilds it.
        float rad_x = getWidth() / 2.0f;
        float rad_y = getHeight() / 2.0f;
        // A 200 by 100 view gives center (100, 50) and radius 50.
        path.addCircle(rad_x, rad_y, Math.min(rad_x, rad_y), Path.Direction.CW);
        path.close();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(borderColor);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The circle is rebuilt on a size change and whenever initOval runs, using the current size.
        if (isOval) {
            float rad_x = w / 2.0f;
            float rad_y = h / 2.0f;
            path.reset();
            path.addCircle(rad_x, rad_y, Math.min(rad_x, rad_y), Path.Direction.CW);
            path.close();
        }

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (isOval) {
            // Saving first lets restoreToCount drop the clip, so later drawing by the parent is
            // not clipped.
            int ptr = canvas.save();

            canvas.clipPath(path);
            super.dispatchDraw(canvas);
            // Drawn after the children and still inside the clip, so only the inner half of the
            // stroke shows: a width of 8 leaves about 4 px visible.
            canvas.drawPath(path, paint);
            canvas.restoreToCount(ptr);
        } else {
            super.dispatchDraw(canvas);
        }
    }

    public boolean isOval() {
        return isOval;
    }

    public void setOval(boolean oval) {
        isOval = oval;
        if (oval) {
            initOval();
        }
        invalidate();
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        // initOval also replaces the path, rebuilding the circle for the current size.
        initOval();
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        initOval();
        invalidate();
    }
}
