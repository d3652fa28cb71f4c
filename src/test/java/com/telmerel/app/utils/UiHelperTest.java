/*
 * Checks that the combined category "History,Walk" gets the default category color, pinned to
 * 0xFF1C5478, and that its caption is the first listed category.
 */
package com.telmerel.app.utils;

import static org.junit.Assert.*;

import android.content.Context;

import com.telmerel.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UiHelperTest {

	@Test
	public void categoryFallback() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(context.getResources().getColor(R.color.category_color_default), UiHelper.getCategoryColor(context, "History,Walk"));
		assertEquals(0xFF1C5478, UiHelper.getCategoryColor(context, "History,Walk"));
		assertEquals("History", UiHelper.getCategoryCaption(context, "History,Walk"));
		// The caption is found even without a context.
		assertEquals("History", UiHelper.getCategoryCaption(null, "History,Walk"));
	}
}
