// Stand-in for the Turkcell SDK's TurkcellIdDialog: a plain Dialog showing the proxy's Turkcell ID
// page in a WebView. A page that fails to load reports error and closes the dialog; closing it
// with back reports cancel.
package com.ralvetro.turkcellsdk.widget;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvetro.turkcellsdk.listener.TurkcellIdListener;

public class TurkcellIdDialog extends Dialog {
    public TurkcellIdDialog(Activity activity, String url, final TurkcellIdListener listener) {
        super(activity);
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                dismiss();
                listener.error(description);
            }
        });
        webView.loadUrl(url);
        setContentView(webView);
        setOnCancelListener(dialog -> listener.cancel());
    }
}
