/*
 * Draws a photo that fills the view with its aspect ratio kept and the excess cropped. Over it
 * goes a bar image at the top-left and another at the bottom-right, each scaled to the button bar
 * height. Where a bar is narrower than the view, a 20-pixel edge strip cut from it in setup is
 * stretched across the gap. The photo comes from the image attribute or setBitmap, and an optional
 * red debug string is drawn last.
 */
package com.telmerel.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.telmerel.app.R;

public class SelfiePreview extends View {

    Bitmap bitmapTop, bitmapBottom, bitmapImage, bitmapTopOverlay, bitmapBottomOverlay;
    Paint debugPaint = new Paint();
    String debugString = null;

    private float topHeight;
    private float bottomHeight;

    public SelfiePreview(Context context) {
        super(context);
        setup(null);
    }

    public SelfiePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(attrs);
    }

    public SelfiePreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(attrs);
    }

    private void setup(AttributeSet attrs) {
        bitmapTop = BitmapFactory.decodeResource(getResources(), R.drawable.selfie_top);
        bitmapBottom = BitmapFactory.decodeResource(getResources(), R.drawable.selfie_bottom);

        // Strips 20 pixels wide, from the right edge of the top bar and the left edge of the
        // bottom bar, are later stretched to fill the width the bars don't cover.
        bitmapTopOverlay = Bitmap.createBitmap(bitmapTop, bitmapTop.getWidth() - 20, 0, 20, bitmapTop.getHeight());
        bitmapBottomOverlay = Bitmap.createBitmap(bitmapBottom, 0, 0, 20, bitmapBottom.getHeight());
        if (attrs != null) {
            TypedArray array = getResources().obtainAttributes(attrs, R.styleable.SelfiePreview);
            int imageResId = array.getResourceId(R.styleable.SelfiePreview_image, 0);
            array.recycle();
            // A resource id of 0 means the attribute is absent, and then no image is shown.
            bitmapImage = imageResId == 0 ? null : BitmapFactory.decodeResource(getResources(), imageResId);
        }

        topHeight = bottomHeight = getResources().getDimensionPixelSize(R.dimen.selfie_buttonBar_height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawImage(canvas);
        drawTop(canvas);
        drawBottom(canvas);
        drawDebug(canvas);
    }

    private void drawImage(Canvas canvas) {
        if (bitmapImage != null) {
            RectF vRect = new RectF(0, 0, getWidth(), getHeight());
            RectF bRect = new RectF(0, 0, bitmapImage.getWidth(), bitmapImage.getHeight());
            float wScale = vRect.width() / bRect.width();
            float hScale = vRect.height() / bRect.height();

            // The larger scale covers the whole view: a 1080×1920 view and a 1000×1000 image give
            // scale 1.92 and an image 1920 wide, so dX = −420 crops equal parts on each side.
            float scale = wScale > hScale ? wScale : hScale;
            float dX = (vRect.width() - bRect.width() * scale) / 2f;
            float dY = (vRect.height() - bRect.height() * scale) / 2f;

            canvas.save();
            canvas.translate(dX, dY);
            canvas.scale(scale, scale);
            canvas.drawBitmap(bitmapImage, 0, 0, null);
            canvas.restore();
        }
    }

    private void drawTop(Canvas canvas) {
        float scale = topHeight / bitmapTop.getHeight();

        // This is the width left uncovered after scaling the bar to topHeight: a 600×100 bar at
        // height 150 is 900 wide, which leaves 180 in a 1080-wide view.
        float dX = getWidth() - (bitmapTop.getWidth() * scale);


        canvas.save();
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmapTop, 0, 0, null);
        canvas.restore();


        if (dX > 0) {
            canvas.save();
            canvas.translate(bitmapTop.getWidth() * scale, 0);
            // Starts where the bar ends and stretches the 20-pixel strip by dX/20, which is 9 in
            // that example, so that it spans exactly the gap.
            canvas.scale(dX / 20, scale);
            canvas.drawBitmap(bitmapTopOverlay, 0, 0, null);
            canvas.restore();
        }
    }

    private void drawBottom(Canvas canvas) {

        float scale = bottomHeight / bitmapBottom.getHeight();
        float dX = getWidth() - (bitmapBottom.getWidth() * scale);

        canvas.save();
        // Anchors the bottom bar to the bottom-right corner, so the gap lies on the left and is
        // filled starting from x = 0.
        canvas.translate(getWidth() - bitmapBottom.getWidth() * scale, getHeight() - bitmapBottom.getHeight() * scale);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmapBottom, 0, 0, null);
        canvas.restore();

        if (dX > 0) {
            canvas.save();
            canvas.translate(0, getHeight() - bitmapBottom.getHeight() * scale);
            canvas.scale(dX / 20, scale);
            canvas.drawBitmap(bitmapBottomOverlay, 0, 0, null);
            canvas.restore();
        }
    }

    private void drawDebug(Canvas canvas) {
        if (debugString != null) {
            debugPaint.setColor(Color.RED);
            debugPaint.setTextSize(32f);
            debugPaint.setFakeBoldText(true);
            // Drawn at x 200 with its baseline at mid-height, and only while debugString is set.
            canvas.drawText(debugString, 200, getHeight() / 2, debugPaint);
        }
    }

    /**
     * A null bitmap hides the photo, and invalidate redraws the view with the new image.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmapImage = bitmap;
        invalidate();
    }
}
