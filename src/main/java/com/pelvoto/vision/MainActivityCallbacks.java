package com.pelvoto.vision;

/**
 * What the viewer's screens ask of the activity that hosts them (MainActivity).
 */
public interface MainActivityCallbacks {

    /**
     * Shows a sub-screen's title and swaps the drawer indicator for the Up arrow. The previous title
     * comes back when the screen is popped.
     */
    void pushActionBarTitle(CharSequence title);

    /**
     * Starts the app-invite flow; its result re-shows the fragment container.
     */
    void sendInvitation();

    /**
     * Locks the navigation drawer closed (false) or unlocks it (true).
     */
    void setDrawerEnabled(boolean enabled);

    void resetOrientation();
}
