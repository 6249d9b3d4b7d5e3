// Stand-in for the recyclerviewfastscroll library (not served by any registry): the default
// handle, a grey rounded bar, with no behaviours of its own.
package com.futuremind.recyclerviewfastscroll.viewprovider;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

public class DefaultScrollerViewProvider extends ScrollerViewProvider {

    @Override
    public View provideHandleView(ViewGroup container) {
        float density = container.getResources().getDisplayMetrics().density;
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.GRAY);
        shape.setCornerRadius(4 * density);
        View handle = new View(container.getContext());
        handle.setBackground(shape);
        handle.setLayoutParams(new ViewGroup.LayoutParams((int) (8 * density), (int) (48 * density)));
        return handle;
    }

    @Override
    protected ViewBehavior provideHandleBehavior() {
        return null;
    }

    @Override
    protected ViewBehavior provideBubbleBehavior() {
        // No bubble here; the library's default fades its bubble in and out.
        return null;
    }
}
