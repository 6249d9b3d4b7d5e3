// Stand-in for the recyclerviewfastscroll library (not served by any registry): a strip holding a
// handle from its view provider. Dragging on it scrolls the RecyclerView to the matching position;
// scrolling the list moves the handle. Grab, release and scroll events go to the provider's
// behaviours.
package com.futuremind.recyclerviewfastscroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.futuremind.recyclerviewfastscroll.viewprovider.ScrollerViewProvider;

/**
 * Only the handle is added and only vertical scrolling is tracked; no bubble is shown and
 * SectionTitleProvider titles are never asked for, unlike the library, which can run horizontally
 * and shows the section title in a bubble while the handle is dragged.
 */
public class FastScroller extends FrameLayout {
    private RecyclerView recyclerView;
    private ScrollerViewProvider viewProvider;
    private View handle;
    private boolean grabbed;

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                if (viewProvider == null || grabbed) {
                    return;
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    viewProvider.onScrollFinished();
                } else {
                    viewProvider.onScrollStarted();
                }
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (!grabbed) {
                    int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
                    moveHandle(range <= 0 ? 0 : rv.computeVerticalScrollOffset() / (float) range);
                }
            }
        });
    }

    public void setViewProvider(ScrollerViewProvider viewProvider) {
        removeAllViews();
        this.viewProvider = viewProvider;
        this.handle = viewProvider.provideHandleView(this);
        addView(handle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || handle == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                grabbed = true;
                viewProvider.onHandleGrabbed();
                // fall through: the touch point is a drag position too
            case MotionEvent.ACTION_MOVE:
                float progress = getHeight() == 0 ? 0 : Math.max(0f, Math.min(1f, event.getY() / getHeight()));
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null && adapter.getItemCount() > 0) {
                    recyclerView.scrollToPosition(Math.round(progress * (adapter.getItemCount() - 1)));
                }
                moveHandle(progress);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                grabbed = false;
                viewProvider.onHandleReleased();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveHandle(float progress) {
        if (handle != null) {
            handle.setY(progress * (getHeight() - handle.getHeight()));
        }
    }
}
