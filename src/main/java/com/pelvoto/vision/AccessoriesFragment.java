/*
 * Shows a web page in the main activity's fragment container: the WebViewFragment base builds the
 * view, then its web view loads the accessories address. onStart marks the detail screen visible
 * on MainActivity and reports a screen view to the app's analytics tracker, and onStop clears that
 * mark.
 */
package com.pelvoto.vision;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * The drawer's accessories screen: a web page shown in the main activity's fragment container.
 */
public class AccessoriesFragment extends WebViewFragment {

    public static Fragment newInstance() {
        return new AccessoriesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The web view is used only after the base class has built the view.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        getWebView().loadUrl(getString(R.string.accessories_url));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        ((MainActivity) getActivity()).setDetailVisible(true);

        // The casts hold only while the host is MainActivity and the application is
        // PelvotoApplication; any other host throws ClassCastException.
        Tracker tracker = ((PelvotoApplication) getActivity().getApplication()).getTracker();
        tracker.setScreenName("AccessoriesFragment");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onStop() {
        super.onStop();

        ((MainActivity) getActivity()).setDetailVisible(false);
    }
}
