/*
 * Chooses an asset font for a text view from its resolved textStyle.
 */
package com.telmerel.app.utils;

import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Applies the app's asset fonts to text views depending on their text style.
 */
public final class TextViewUtils {

	public static void setFont(TextView view, AttributeSet attrs) {
		// Asset fonts are skipped in the layout preview.
		if (!view.isInEditMode()) {
			TypedArray array = view.getContext().obtainStyledAttributes(attrs,
					new int[] { android.R.attr.textStyle });
			int style = array.getInt(0, 0);
			array.recycle();
			// A textStyle written directly on the view overrides the style value.
			style = attrs
					.getAttributeIntValue(
							"http://schemas.android.com/apk/res/android", "textStyle",
							style);

			String name = "Dosis-Regular.ttf";
			// Only an exact BOLD or ITALIC match changes the font; bold italic uses Regular.
			if (style == Typeface.BOLD) {
				name = "Dosis-Bold.ttf";
			} else if (style == Typeface.ITALIC) {
				name = "Dosis-Medium.ttf";
			}
			view.setTypeface(Typeface.createFromAsset(view.getContext().getAssets(),
                    name));
		}
	}

}
