/*
 * A RelativeLayout that asks its MainActivity to place the pointer after every layout pass, once
 * setParentActivity has supplied one.
 */
package com.garmerio.ukipmedia.mag1;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The gallery's container. Once it is laid out, the gallery has its size, so it asks its activity
 * to put the pointer over the remembered issue.
 */
public class KRelativeLayout extends RelativeLayout {
    private MainActivity parentActivity;

    public KRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParentActivity(MainActivity activity) {
        parentActivity = activity;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // super runs first so the children are positioned before showPointer runs; until an
        // activity is set, a layout pass does nothing more.
        super.onLayout(changed, l, t, r, b);
        if (parentActivity != null)
            parentActivity.showPointer();
    }
}
