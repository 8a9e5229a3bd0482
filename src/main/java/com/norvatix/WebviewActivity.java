/*
 * Shows the page at the address given in the EXTRAS_URL extra in a full-screen WebView with
 * JavaScript and built-in zoom controls enabled.
 */
package com.norvatix;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

public class WebviewActivity extends Activity {

  public static final String EXTRAS_URL = "URL";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // getExtras() is null for an intent without extras, so callers must always supply EXTRAS_URL.
    String url = getIntent().getExtras().getString(EXTRAS_URL);
    WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setBuiltInZoomControls(true);
    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    webView.setLayoutParams(layoutParams);
    webView.loadUrl(url);

    setContentView(webView);
  }

}
