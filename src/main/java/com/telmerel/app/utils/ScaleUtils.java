/*
 * Scales a container so that its original width fills the visible width of its parent, then
 * centers it with margins. It acts on the first global layout after the parent has measurable
 * bounds.
 */
package com.telmerel.app.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * This helper class scales up the root container to a full screen by width of
 * the screen.
 * 
 */
public class ScaleUtils implements ViewTreeObserver.OnGlobalLayoutListener {
    Rect origRect;
    Rect rootRect;
    View container;
    
    public ScaleUtils() {
        origRect = new Rect();
        rootRect = new Rect();
    }
    
    public ScaleUtils setRootContainer(View container) {
        this.container = container;
        return this;
    }
    
    public ScaleUtils setOriginalRect(Rect origRect) {
        this.origRect = origRect;
        return this;
    }
    
    private void scaleScreen() {
        // Example: root 1080 wide and original 720x1280 give scale 1.5, w 1080 and h 1920.
        float scale = rootRect.width() / (float)origRect.width();
        float w = origRect.width() * scale;
        float h = origRect.height() * scale;
        container.setScaleX(scale);
        container.setScaleY(scale);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
        // Scaling is about the view's pivot, by default its center, so half the growth, 180 in the
        // example, moves the scaled left edge back to the margin; the next line adds half of any
        // leftover root space.
        layoutParams.leftMargin = (int) (w - origRect.width()) / 2;
        layoutParams.leftMargin += (int) (rootRect.width() - w) / 2;
        layoutParams.topMargin = (int) (h - origRect.height()) / 2;
        layoutParams.topMargin += (int) (rootRect.height() - h) / 2;
        container.setLayoutParams(layoutParams);
    }
    
    @Override
    public void onGlobalLayout() {
        // rootRect is filled here, so later layouts with a nonzero width skip rescaling.
        if (container != null && rootRect.width() == 0) {
            ViewGroup parent = (ViewGroup) container.getParent();
            parent.getGlobalVisibleRect(rootRect);
            scaleScreen();
        }
    }

}
