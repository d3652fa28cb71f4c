/*
 * Draws bitmaps onto a canvas through a fluent builder: bitmap() takes a mutable working copy, the
 * scale, fit and crop steps each replace that copy with a resized one, the positioning steps
 * compute where it will land inside bounds, and draw() paints it and recycles it. Without a
 * caller's canvas, the first bitmap() call creates a result bitmap the size of bounds, so bounds()
 * must come first, and later bitmap()/draw() rounds stack layers onto that same result.
 * Positioning must follow the last resize, because it reads the current bitmap size.
 */
package com.telmerel.app.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public final class BitmapDrawer {

    public static Builder builder() {
        return new Builder(null);
    }

    public static Builder builder(Canvas canvas) {
        return new Builder(canvas);
    }

    public static final class Builder {

        /**
         * Stays null when a canvas was passed to builder(Canvas), so getBitmap() then returns
         * null.
         */
        private Bitmap result;

        private Paint paint;

        private Bitmap bitmap = null;

        private Rect bounds = null;

        /**
         * Top-left is the draw offset; left() and right() keep its top and top() and bottom() keep
         * its left, so one horizontal and one vertical call can be combined, starting from an
         * all-zero Rect.
         */
        private Rect bitmapBounds;

        private Canvas canvas;


        private Builder(Canvas canvas) {
            this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.canvas = canvas;
        }

        public Builder bounds(Rect bounds) {
            this.bounds = bounds;
            return this;
        }

        public Builder bitmap(Bitmap origin) {
            // A mutable copy: createBitmap hands back an immutable origin itself, and so would each
            // scale or crop of the same size, which the recycles below would then destroy.
            bitmap = origin.copy(origin.getConfig(), true);
            bitmapBounds = new Rect();
            if (canvas == null) {
                // Only the first bitmap() call without a canvas creates the result; after that
                // canvas is set and later bitmaps draw onto it.
                result = Bitmap.createBitmap(bounds.width(), bounds.height(), bitmap.getConfig());
                canvas = new Canvas(result);
            }
            return this;
        }

        public Builder scaleX(float width) {
            // Keeps the aspect ratio, e.g. 400x300 scaled to width 100 gives ratio 0.25 and height
            // 75.
            float ratio = width / bitmap.getWidth();
            float height = ratio * bitmap.getHeight();
            Bitmap tmp = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
            bitmap.recycle();
            bitmap = tmp;
            return this;
        }

        public Builder scaleY(float height) {
            float ratio = height / bitmap.getHeight();
            float width = ratio * bitmap.getWidth();
            Bitmap tmp = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
            bitmap.recycle();
            bitmap = tmp;
            return this;
        }

        public Builder cropX() {
            // Keeps the left part, bounds.width() wide; needs the bitmap to be at least that wide.
            Bitmap tmp = Bitmap.createBitmap(bitmap, 0, 0, bounds.width(), bitmap.getHeight());
            bitmap.recycle();
            bitmap = tmp;
            return this;
        }

        public Builder fit() {
            // Fits inside bounds keeping aspect: bounds 200x100 and bitmap 400x300 give ratio 0.5,
            // height 150, which exceeds 100, so ratio becomes 0.667 and the result is 133x100.
            float ratio = bounds.width() / (float)bitmap.getWidth();
            float width = bounds.width();
            float height = ratio * bitmap.getHeight();
            if (height > bounds.height()) {
                ratio = bounds.height() / height;
                height = bounds.height();
                width = ratio * width;
            }
            Bitmap tmp = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
            bitmap.recycle();
            bitmap = tmp;
            return this;
        }

        public Builder left() {
            bitmapBounds = new Rect(0, bitmapBounds.top, bitmap.getWidth(),
                                    bitmapBounds.top + bitmap.getHeight());
            return this;
        }

        public Builder right() {
            bitmapBounds = new Rect(bounds.width() - bitmap.getWidth(), bitmapBounds.top,
                                    bounds.width(), bitmapBounds.top + bitmap.getHeight());            
            return this;
        }

        public Builder top() {
            bitmapBounds = new Rect(bitmapBounds.left, 0, bitmapBounds.left + bitmap.getWidth(),
                                    bitmap.getHeight());            
            return this;
        }

        public Builder center() {
            // Integer halves of the spare room, e.g. bounds 200x100 and bitmap 133x100 give left
            // 33 and top 0.
            bitmapBounds = new Rect((bounds.width() - bitmap.getWidth()) / 2,
                                    (bounds.height() - bitmap.getHeight()) / 2,
                                    (bounds.width() - bitmap.getWidth()) / 2 + bitmap.getWidth(),
                                    (bounds.height() - bitmap.getHeight()) / 2 + bitmap.getHeight());
            return this;
        }

        public Builder bottom() {
            bitmapBounds = new Rect(bitmapBounds.left, bounds.height() - bitmap.getHeight(),
                                    bitmapBounds.left + bitmap.getWidth(), bounds.height());
            return this;
        }

        /**
         * Draws the bitmap on the canvas at the computed position and
         * recycles the working bitmap.
         * 
         * @return the current Builder instance
         */
        public Builder draw() {
            canvas.drawBitmap(bitmap, bitmapBounds.left, bitmapBounds.top, paint);
            // The working copy is gone after this, so a further scale or draw needs another
            // bitmap() call.
            bitmap.recycle();
            return this;
        }

        public Bitmap getBitmap() {
            return result;
        }

        public Rect getBitmapBounds() {
            return bitmapBounds;
        }
    }
}
