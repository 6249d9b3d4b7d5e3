/*
 * Runs on the UI thread after a failed silent sign-in. It pops the top fragment and restores the
 * drawer icon, toolbar items and title the same way the Up handler in MainActivity does, using
 * that activity's package-visible drawerToggle and titleStack. It then opens the interactive
 * sign-in with request code 51394, which MainActivity.onActivityResult passes to
 * registerDriveAccount.
 */
package com.pelvoto.vision;

import androidx.fragment.app.FragmentManager;

/**
 * Resets activity state and opens the Google sign-in account picker.
 */
class SignInRetryRunnable implements Runnable
{
    final SignInCompleteListener listener;

    SignInRetryRunnable(SignInCompleteListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        FragmentManager fragmentManager = listener.mainActivity.getSupportFragmentManager();
        fragmentManager.popBackStack();

        // Check if in main activity
        if (fragmentManager.getBackStackEntryCount() <= 1)
        {
            listener.mainActivity.drawerToggle.setDrawerIndicatorEnabled(true);

            listener.mainActivity.drawerToggle.syncState();
            listener.mainActivity.updateToolbarItems(true);
        }

        if(fragmentManager.getBackStackEntryCount() <= listener.mainActivity.titleStack.size() && listener.mainActivity.titleStack.size() > 0)
        {
            listener.mainActivity.setTitle(listener.mainActivity.titleStack.pop());
        }

        listener.mainActivity.startActivityForResult(listener.signInClient.getSignInIntent(), 51394);
    }
}
