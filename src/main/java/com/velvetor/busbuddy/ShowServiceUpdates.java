/*
 * Displays the web page whose address comes in the "url" extra inside a WebView, under a header
 * titled "Details" with the updates string as the previous-screen label and the dot menu hidden.
 * JavaScript, DOM storage and automatic image loading are turned on so script-driven pages render,
 * and clicked links load in the same WebView instead of leaving the app.
 */
package com.velvetor.busbuddy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class ShowServiceUpdates  extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        String url = intent.getStringExtra("url");

        setContentView(R.layout.serviceupdatedetail);
        String title = getString(R.string.updates);

        ((TextView)findViewById(R.id.title)).setText("Details");
        ((TextView)findViewById(R.id.lastscreen)).setText(title);
        findViewById(R.id.dotmenu).setVisibility(View.GONE);
        WebView webView = findViewById(R.id.webview);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        // Compatibility mode lets a secure page load some insecure content, as the WebView
        // chooses, rather than blocking all of it.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        //overriding shouldOverrideUrlLoading will let the user interact with the opened web page from your App
        //otherwise a web browser will be used to open the web page
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });
        webView.loadUrl(url);
    }
    /**
     * Public with a View parameter so it can be bound as a layout onClick handler; it only closes
     * the screen.
     */
    public void backbutton(View view) {
        this.finish();
    }

}
