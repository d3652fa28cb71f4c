/*
 * Tests BitmapDrawer's builder on real pixels, which is why native graphics mode is used. Fit and
 * center must scale a bitmap into the bounds with even margins. Steps that leave the size
 * unchanged must still draw and must leave the caller's bitmap usable.
 */
package com.telmerel.app.utils;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapDrawerTest {

	@Test
	public void fitAndCenter() {
		// bitmap size -> drawn left, top, width, height inside 300x200
		int[][] cases = {{600, 600, 50, 0, 200, 200}, {900, 300, 0, 50, 300, 100}};
		for (int[] c : cases) {
			Bitmap red = Bitmap.createBitmap(c[0], c[1], Bitmap.Config.ARGB_8888);
			red.eraseColor(Color.RED);
			BitmapDrawer.Builder drawer = BitmapDrawer.builder().bounds(new Rect(0, 0, 300, 200)).bitmap(red).fit().center().draw();
			Bitmap result = drawer.getBitmap();
			assertEquals(300, result.getWidth());
			assertEquals(200, result.getHeight());
			assertEquals(c[2], drawer.getBitmapBounds().left);
			assertEquals(c[3], drawer.getBitmapBounds().top);
			assertEquals(Color.RED, result.getPixel(c[2], c[3]));
			assertEquals(Color.RED, result.getPixel(c[2] + c[4] - 1, c[3] + c[5] - 1));
			// The first and last drawn pixels must be red, and the pixel just outside on the side
			// with the margin must be transparent.
			if (c[2] > 0) {
				assertEquals(0, result.getPixel(c[2] - 1, c[3]));
				assertEquals(0, result.getPixel(c[2] + c[4], c[3]));
			} else {
				assertEquals(0, result.getPixel(c[2], c[3] - 1));
				assertEquals(0, result.getPixel(c[2], c[3] + c[5]));
			}
		}
	}

	@Test
	public void sameSizeStepsKeepTheCallersBitmapAndDraw() {
		int[] pixels = new int[300 * 200];
		Arrays.fill(pixels, Color.RED);
		// immutable, as a decoded bitmap is
		Bitmap source = Bitmap.createBitmap(pixels, 300, 200, Bitmap.Config.ARGB_8888);
		Rect bounds = new Rect(0, 0, 300, 200);
		for (int step = 0; step < 3; step++) {
			BitmapDrawer.Builder drawer = BitmapDrawer.builder().bounds(bounds).bitmap(source);
			// Each step keeps the 300x200 size, so none of them should need a new bitmap.
			drawer = step == 0 ? drawer.fit() : step == 1 ? drawer.scaleX(300) : drawer.cropX();
			assertEquals(Color.RED, drawer.draw().getBitmap().getPixel(299, 199));
			// The drawer must not recycle a bitmap it was given.
			assertFalse(source.isRecycled());
		}
	}
}
