/*
 * Image view that clips its content to a rectangle with 16-pixel rounded corners, drawn with
 * quadratic curves, once it is larger than 16 pixels in both directions.
 */
package com.cydedex.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class AppItemRoundImageView extends AppCompatImageView {
    public AppItemRoundImageView(Context context) {
        this(context, null);
    }

    public AppItemRoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    float width, height;

    public AppItemRoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Below API 18, path clipping is not supported on hardware-accelerated canvases, so
        // software rendering is used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Cached on each layout for use in onDraw.
        width = this.getWidth();
        height = this.getHeight();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For a 100 by 80 view the top edge runs from x 16 to 84, and each corner curves through
        // its control point at the view's corner.
        if (width > 16f && height > 16f) {
            Path clipPath = new Path();
            float radius = 16f;

            clipPath.moveTo(radius, 0.0f);
            clipPath.lineTo(width - radius, 0.0f);
            clipPath.quadTo(width, 0.0f, width, radius);
            clipPath.lineTo(width, height - radius);
            clipPath.quadTo(width, height, width - radius, height);
            clipPath.lineTo(radius, height);
            clipPath.quadTo(0f, height, 0f, height - radius);
            clipPath.lineTo(0f, radius);
            clipPath.quadTo(0f, 0f, radius, 0f);
            canvas.clipPath(clipPath);

        }
        super.onDraw(canvas);
    }
}
