/*
 * Draws a drawable line under every visible RecyclerView child, spanning the list's width inside
 * its left and right padding. The drawable is loaded once in the constructor and moved with
 * setBounds for each child on every draw pass, so one instance serves all rows.
 */
package com.pelvoto.vision;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

// Custom line divider for recyclerView items.
class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;

    // Custom divider will be used
    public DividerItemDecoration(Context context) {
        divider = ContextCompat.getDrawable(context, R.drawable.line_divider);
    }

    // Draws the divider below each child view.
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {

        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The line starts just below the child's bottom margin and is as tall as the
            // drawable's intrinsic height: a child ending at 200 px with a 4 px margin and a 2 px
            // drawable gets a line from 204 to 206.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
