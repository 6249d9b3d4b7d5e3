// Stand-in for the recyclerviewfastscroll library (not served by any registry): gives the
// FastScroller its handle view and the behaviours its events go to.
package com.futuremind.recyclerviewfastscroll.viewprovider;

import android.view.View;
import android.view.ViewGroup;

import java.util.function.Consumer;

public abstract class ScrollerViewProvider {
    private ViewBehavior handleBehavior;
    private ViewBehavior bubbleBehavior;
    private boolean behaviorsMade;

    public abstract View provideHandleView(ViewGroup container);

    protected abstract ViewBehavior provideHandleBehavior();

    protected abstract ViewBehavior provideBubbleBehavior();

    public void onHandleGrabbed() {
        notifyBehaviors(ViewBehavior::onHandleGrabbed);
    }

    public void onHandleReleased() {
        notifyBehaviors(ViewBehavior::onHandleReleased);
    }

    public void onScrollStarted() {
        notifyBehaviors(ViewBehavior::onScrollStarted);
    }

    public void onScrollFinished() {
        notifyBehaviors(ViewBehavior::onScrollFinished);
    }

    /** The behaviours are asked for once, at the first event, after the handle view exists. */
    private void notifyBehaviors(Consumer<ViewBehavior> event) {
        if (!behaviorsMade) {
            handleBehavior = provideHandleBehavior();
            bubbleBehavior = provideBubbleBehavior();
            behaviorsMade = true;
        }
        if (handleBehavior != null) {
            event.accept(handleBehavior);
        }
        if (bubbleBehavior != null) {
            event.accept(bubbleBehavior);
        }
    }
}
