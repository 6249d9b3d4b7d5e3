/*
 * Lays out its children centred inside a sub-rectangle given as percentages of its own size.
 * onMeasure takes the full size the parent offers and measures each visible child to fit within
 * that rectangle. onLayout then centres each child inside the same rectangle, so both passes
 * depend on the same four percentages. Children marked GONE are skipped in both passes.
 */
package com.pelvoto.vision;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PercentFrameLayout extends ViewGroup {

    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Defaults of 0, 0, 100 and 100 make the rectangle cover the whole view.
     */
    private int leftPercent = 0;
    private int topPercent = 0;
    private int widthPercent = 100;
    private int heightPercent = 100;

    /**
     * The values are read only in onMeasure and onLayout, so new percentages apply from the next
     * layout pass.
     */
    public void setPercentages(int left, int top, int width, int height) {
        leftPercent = left;
        topPercent = top;
        widthPercent = width;
        heightPercent = height;
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // This is not a scrolling container, so child pressed states show without delay.
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int parentWidth = r - l;
        final int parentHeight = b - t;

        final int frameWidth = parentWidth * widthPercent / 100;
        final int frameHeight = parentHeight * heightPercent / 100;
        // Children are placed in this view's own coordinates, so its offset l, t is not added.
        final int framel = parentWidth * leftPercent / 100;
        final int framet = parentHeight * topPercent / 100;

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();
                // Example: a 1000x600 view with left 50, top 0, width 50 and height 100 gives a
                // 500x600 frame at x 500; a 400x300 child is placed at 550, 150.
                final int childl = framel + (frameWidth - childWidth) / 2;
                final int childt = framet + (frameHeight - childHeight) / 2;
                final int childr = childl + childWidth;
                final int childb = childt + childHeight;
                child.layout(childl, childt, childr, childb);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an UNSPECIFIED spec getDefaultSize returns Integer.MAX_VALUE, so the percentage
        // multiplication below is done in long to keep it from overflowing.
        final int parentWidth = getDefaultSize(Integer.MAX_VALUE, widthMeasureSpec);
        final int parentHeight = getDefaultSize(Integer.MAX_VALUE, heightMeasureSpec);
        // The view always claims the whole offered size, whatever its children need.
        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY));

        final int frameWidth = (int) ((long) parentWidth * widthPercent / 100);
        final int frameHeight = (int) ((long) parentHeight * heightPercent / 100);
        // AT_MOST lets each child be smaller than the rectangle, leaving room for the centring
        // done in onLayout.
        final int childMaxWidth = MeasureSpec.makeMeasureSpec(frameWidth, MeasureSpec.AT_MOST);
        final int childMaxHeight = MeasureSpec.makeMeasureSpec(frameHeight, MeasureSpec.AT_MOST);

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childMaxWidth, childMaxHeight);
            }
        }
    }
}
