/*
 * Shows a web page inside an alert with a title and an OK button. newInstance stores the title and
 * URL in the fragment arguments, which the system keeps across recreation. onCreateDialog reads
 * them back and loads the page.
 */
package app.core;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.pelvoto.vision.R;

public class LicensesDialog extends AppCompatDialogFragment {

    public static LicensesDialog newInstance(String title, String url) {
        LicensesDialog dialogFragment = new LicensesDialog();

        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);

        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Assumes creation through newInstance; without arguments, getArguments() returns null and
        // this line throws.
        String url = getArguments().getString("url");
        String title = getArguments().getString("title");

        // The layout's root view must be a WebView, or this cast fails.
        WebView webView = (WebView) LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_licenses, null);

        webView.loadUrl(url);

        return new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Light_Dialog)
                .setTitle(title)
                .setView(webView)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
