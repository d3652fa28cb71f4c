/*
 * Checks that map scales a four-number map by the image's measured size over its dimension and
 * moves the field by the image's offset.
 */
package com.telmerel.app.utils;

import static org.junit.Assert.*;

import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telmerel.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageViewUtilsTest {

	@Test
	public void mapPlacesView() {
		ImageView image = new ImageView(RuntimeEnvironment.getApplication());
		// twice the login image's 90x160, shifted 10 px right
		image.measure(MeasureSpec.makeMeasureSpec(180, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY));
		image.setX(10);
		View field = new View(RuntimeEnvironment.getApplication());
		// FrameLayout params give map a width and height to overwrite; the initial 1x1 is
		// replaced.
		field.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
		// email map: top 40, left 10, right 80, bottom 52
		ImageViewUtils.map(image, field, R.array.login_dimension, R.array.login_email_map);
		// Scale 180/90 = 2, so x = 10 + 10*2 = 30, y = 40*2 = 80, width (80-10)*2 = 140 and height
		// (52-40)*2 = 24.
		assertEquals(30, field.getX(), 0);
		assertEquals(80, field.getY(), 0);
		assertEquals(140, field.getLayoutParams().width);
		assertEquals(24, field.getLayoutParams().height);
		// a map without four numbers leaves the view as it is
		ImageViewUtils.map(image, field, R.array.login_dimension, R.array.login_dimension);
		// These are still the values set by the first call.
		assertEquals(30, field.getX(), 0);
		assertEquals(140, field.getLayoutParams().width);
	}
}
