// Stand-in for the recyclerviewfastscroll library (not served by any registry): fades a view in at
// once and out after a delay.
package com.futuremind.recyclerviewfastscroll.viewprovider;

import android.view.View;

public class VisibilityAnimationManager {
    private final View view;
    private final int hideDelay;

    private VisibilityAnimationManager(View view, int hideDelay) {
        this.view = view;
        this.hideDelay = hideDelay;
    }

    public void show() {
        view.animate().cancel();
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setStartDelay(0);
    }

    public void hide() {
        view.animate().cancel();
        view.animate().alpha(0f).setStartDelay(hideDelay).withEndAction(() -> view.setVisibility(View.INVISIBLE));
    }

    /**
     * Only a hide delay can be set, defaulting to 0 here; the library's builder also takes show
     * and hide animators and pivots.
     */
    public static class Builder {
        private final View view;
        private int hideDelay;

        public Builder(View view) {
            this.view = view;
        }

        public Builder withHideDelay(int hideDelay) {
            this.hideDelay = hideDelay;
            return this;
        }

        public VisibilityAnimationManager build() {
            return new VisibilityAnimationManager(view, hideDelay);
        }
    }
}
