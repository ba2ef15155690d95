package com.obsavo.iVRy;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Surface;
import android.widget.LinearLayout;

/**
 * A LinearLayout that, while it has a Surface, draws itself into that Surface instead of the
 * window, so that the native side can show it from the Surface's GL texture.
 */
public class LinearLayoutSurface extends LinearLayout {

    private Surface surface;

    public LinearLayoutSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSurface(Surface surface)
    {
        this.surface = surface;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        Surface target = surface;
        if(target == null || !target.isValid()) {
            super.draw(canvas);
            return;
        }
        Canvas surfaceCanvas = target.lockCanvas(null);
        try {
            super.draw(surfaceCanvas);
        } finally {
            target.unlockCanvasAndPost(surfaceCanvas);
        }
    }
}
