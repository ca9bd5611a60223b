/*
 * SurfaceView that paints a half-transparent green bitmap over its own area. When the surface is
 * created it builds a bitmap sized to the view, and onDraw draws it at the top-left corner before
 * the default drawing; setWillNotDraw(false) in both constructors is what lets onDraw run.
 */
package ru.weltarel.wolfy.tv.androidstb.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class LogoSurfaceView  extends SurfaceView implements SurfaceHolder.Callback {

    private boolean enabled = true;
    Paint p = new Paint();
    private Bitmap overlayBitmap;

    public LogoSurfaceView(Context context, AttributeSet attributeSet) {
        super(context,attributeSet);
        setWillNotDraw(false);
        getHolder().addCallback(this);
    }

    public LogoSurfaceView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        setWillNotDraw(false);
        getHolder().addCallback(this);
    }

    @Override
    protected void onDraw(Canvas c) {
        p.setColor(Color.BLUE);
        p.setStyle(Paint.Style.FILL);
        if (overlayBitmap != null) {
            c.drawBitmap(overlayBitmap, 0, 0, p);
        }
        super.onDraw(c);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Uses the view's current size; createBitmap throws if the width or height is zero, so
        // this depends on layout having happened before the surface exists.
        Bitmap mutableBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                Bitmap.Config.ARGB_8888);
        // Alpha 128 out of 255 makes the green fill about half opaque.
        mutableBitmap.eraseColor(Color.argb(128, 0, 255, 0));
        overlayBitmap = mutableBitmap;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
