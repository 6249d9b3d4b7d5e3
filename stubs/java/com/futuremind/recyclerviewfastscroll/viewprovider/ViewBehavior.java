// Stand-in for the recyclerviewfastscroll library (not served by any registry): how a scroller view
// reacts to the handle being grabbed or released and to scrolling starting or finishing.
package com.futuremind.recyclerviewfastscroll.viewprovider;

public interface ViewBehavior {
    void onHandleGrabbed();

    void onHandleReleased();

    void onScrollStarted();

    void onScrollFinished();
}
