package com.telmerel.app.utils;

import android.content.Context;
import android.content.res.Resources;

public final class UiHelper {

    /**
     * Get the color of the category. It requires category and color resources to have specific names
     */
    public static int getCategoryColor(Context context, String category) {
        // Falls back to category_color_default unless both the caption and color resources for the
        // category exist.
        int[] resources = getCategoryResourceIds(context, category);
        return (resources.length == 2) ? context.getResources().getColor(resources[1]) : context
                .getResources().getColor(context.getResources().getIdentifier("category_color_default", "color",
                        context.getPackageName()));
    }

    /**
     * Get the caption of the category. It requires category and color resources to have specific names
     */
    public static String getCategoryCaption(Context context, String category) {
        int[] resources = getCategoryResourceIds(context, category);
        // Without resources, the raw first comma-separated segment is shown, in its original case.
        return (resources.length == 2) ? context.getResources().getString(resources[0]) : category.split(",")[0];
    }

    /**
     * Get resource IDs (caption and color) for the category of a poi.
     *
     * @param category
     *            string that starts with the category name. Other might be added after ',' sign
     */
    private static int[] getCategoryResourceIds(Context context, String category) {
        if (context == null) {
            return new int[] {};
        } else {
            // "Food,extra" looks up category_caption_food and category_color_food. An array is
            // returned only when both resources exist, otherwise it is empty.
            category = category.split(",")[0];
            int stringResource = context.getResources().getIdentifier("category_caption_" + category.toLowerCase(),
                    "string", context.getPackageName());
            int colorResource = context.getResources().getIdentifier("category_color_" + category.toLowerCase(),
                    "color", context.getPackageName());
            return (colorResource != 0 && stringResource != 0) ? new int[] { stringResource, colorResource }
                    : new int[] {};
        }
    }

	public static int getStatusBarHeight(Resources res) {
        int statusBarHeight = 0;
        int resourceId = res.getIdentifier("status_bar_height", "dimen",
                "android");
        // 0 when the framework dimen is not found.
        if (resourceId > 0) {
            statusBarHeight = res.getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }
}
