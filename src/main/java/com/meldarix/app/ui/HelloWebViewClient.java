/*
 * Keeps every link tapped in the page inside this WebView by loading it here and returning true.
 */
package com.meldarix.app.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Opens the links of a page in the same view. */
public class HelloWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
