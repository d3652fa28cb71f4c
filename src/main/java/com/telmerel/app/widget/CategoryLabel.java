/*
 * Draws a centered text label over a background that is filled with one color and cut to the shape
 * of a mask drawable. onMeasure fixes the size from the screen width. Each size change rebuilds
 * the shaped background bitmap, and onDraw paints that bitmap before the text. setBackgroundColor
 * keeps the view's own background transparent and stores the color in a paint that
 * createBackgroundMask reads.
 */
package com.telmerel.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.telmerel.app.R;
import com.telmerel.app.utils.TextViewUtils;

/**
 * Label drawn over a colored background that is cut to the category mask shape.
 */
public class CategoryLabel extends TextView {

    private Paint mColorPaint;
    private Paint mMaskPaint;

    private Bitmap mBackgroundMask;

    public CategoryLabel(Context context) {
        super(context);
        init(null);
    }

    public CategoryLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CategoryLabel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TextViewUtils.setFont(this, attrs);

        setGravity(Gravity.CENTER);

        mColorPaint = new Paint();
        mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the color already drawn only where the mask is opaque, scaled by the mask's
        // alpha, which gives the colored shape.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!isInEditMode()) {

            // Outside edit mode the measure specs are ignored: on a screen 1080 pixels wide,
            // height is 1080 × 0.548 × 0.15428571 ≈ 91 and width is 91 × 4.90566 ≈ 446.
            int height = (int) (getResources().getDisplayMetrics().widthPixels * 0.548f * 0.15428571f);
            int width = (int) (height * 4.90566f);

            setMeasuredDimension(width, height);
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        createBackgroundMask();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // mBackgroundMask is built only in onSizeChanged, so drawing relies on a size change
        // having happened first.
        canvas.drawBitmap(mBackgroundMask, 0, 0, null);
        super.onDraw(canvas);
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(Color.TRANSPARENT);
        mColorPaint.setColor(color);
    }

    private void createBackgroundMask() {
        Bitmap orig = BitmapFactory.decodeResource(getResources(), R.drawable.game_detail_category_mask);
        Bitmap mask = Bitmap.createScaledBitmap(orig, getWidth(), getHeight(), false);
        orig.recycle();

        mBackgroundMask = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), mask.getConfig());

        Canvas canvas = new Canvas(mBackgroundMask);
        // Fills with whatever color mColorPaint holds at this moment, and the mask drawn next cuts
        // that fill to shape.
        canvas.drawRect(0, 0, getWidth(), getHeight(), mColorPaint);
        canvas.drawBitmap(mask, 0, 0, mMaskPaint);
        mask.recycle();
    }
}
