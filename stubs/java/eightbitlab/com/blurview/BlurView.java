// Stand-in for BlurView (eightbitlab.com.blurview), which can't be had here: a FrameLayout that,
// instead of blurring what lies behind it, dims it with translucent black, darker for a larger
// blur radius; its children are drawn on top.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {

    private float blurRadius = 16f;

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** root is what lies behind this view; the dim covers it where they overlap. */
    public BlurView setupWith(ViewGroup root) {
        // root is ignored in this stub; the library draws that view blurred behind this one.
        return this;
    }

    public BlurView setBlurAlgorithm(RenderScriptBlur algorithm) {
        return this;
    }

    public BlurView setBlurRadius(float radius) {
        blurRadius = radius;
        invalidate();
        return this;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Radius 20 dims to about two thirds
        canvas.drawColor(Color.argb(Math.min(255, Math.round(blurRadius * 8)), 0, 0, 0));
        super.dispatchDraw(canvas);
    }
}
