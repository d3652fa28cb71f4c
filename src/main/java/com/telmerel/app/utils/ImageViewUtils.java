package com.telmerel.app.utils;

import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public final class ImageViewUtils {
	
	/**
	 * Simple matching of the element in the image view
	 * 
	 * @param image
	 *            container with a scaleable bitmap
	 * @param element
	 *            view to place over the matched area of the image
	 * @param dimensionId
	 *            an array of ints with the width (x) and height (y) of the
	 *            original size
	 * @param mapId
	 *            a map with an id of a 'hole' in the bitmap. It is a array with
	 *            4 floats (ints): top, left, right and bottom
	 *            {y1, x1, x2, y2}
	 */
	public static void map(ImageView image, View element, int dimensionId, int mapId) {
		// Example: original 1000x500 and view 500x250 give a factor of 0.5. Map {100, 200, 600,
		// 300} places the element at image x+100, y+50, sized 200x100.
		if (image == null || element == null) {
			return;
		}

		int[] origDimension = image.getContext().getResources().getIntArray(dimensionId);
		TypedArray map = image.getContext().getResources()
				.obtainTypedArray(mapId);
		// Malformed resources are ignored, and the element keeps its current layout.
		if (map.length() != 4 || origDimension.length != 2) {
			map.recycle();
			return;
		}
		float origWidth = origDimension[0];
		float origHeight = origDimension[1];
		// Uses measured size, so this only gives useful values after the image has been measured.
		float w = image.getMeasuredWidth();
		float h = image.getMeasuredHeight();

		int x1 = (int) (image.getX() + map.getFloat(1, 0) * w / origWidth);
		int y1 = (int) (image.getY() + map.getFloat(0, 0) * h / origHeight);

		int width = (int) (map.getFloat(2, 0) * w / origWidth - map.getFloat(1, 0) * w
				/ origWidth);
		int height = (int) (map.getFloat(3, 0) * h / origHeight - map.getFloat(0,
				0)
				* h / origHeight);
		map.recycle();

		ViewGroup.LayoutParams params = element.getLayoutParams();
		params.width = width;
		params.height = height;
		element.setLayoutParams(params);
		element.setX(x1);
		element.setY(y1);

	}
}
