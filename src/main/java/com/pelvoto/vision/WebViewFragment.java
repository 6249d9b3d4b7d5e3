/*
 * Fragment whose whole view is a WebView created anew in each onCreateView, after the previous one
 * is destroyed. viewActive tracks whether the view currently exists, so getWebView returns null
 * between onDestroyView and the next onCreateView. The old WebView object is still kept until that
 * next onCreateView or onDestroy.
 */
package com.pelvoto.vision;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

// Hosts a WebView that is only handed out while the fragment's view exists.
public class WebViewFragment extends Fragment {
    private WebView webView;

    private boolean viewActive;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if(webView !=null){
            webView.destroy();
        }

        webView = new WebView(this.getContext());
        viewActive = true;

        return webView;
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        viewActive = false;

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause and resume are forwarded to the WebView; both expect onCreateView to have run
        // already.
        webView.onPause();
    }

    @Override
    public void onResume() {
        webView.onResume();
        super.onResume();
    }

    WebView getWebView(){
        return viewActive ? webView : null;
    }
}
