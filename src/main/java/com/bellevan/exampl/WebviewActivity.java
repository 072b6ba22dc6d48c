/*
 * Loads the page named by the "web_url" extra into a WebView. Its client keeps followed links
 * inside the view and sets the title bar to each page's title once the page finishes loading.
 */
package com.bellevan.exampl;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Shows the web page of the "web_url" extra (terms, privacy policy, about us). Links open in the
 * same view, and up closes the screen.
 */
public class WebviewActivity extends BaseActivity implements View.OnClickListener {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mView = getLayoutInflater().inflate(R.layout.activity_webview, null);
        setContentView(mView);
        findViewById(R.id.up).setOnClickListener(this);

        // final so that the client's callback can set it. It then shows the title of the latest
        // page, including pages reached through links.
        final TextView title = (TextView) findViewById(R.id.title);
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                title.setText(view.getTitle());
            }
        });
        // Loading starts only after the client is set, so the first page's finish also updates the
        // title.
        mWebView.loadUrl(getIntent().getStringExtra("web_url"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.up:
                finish();
                break;
        }
    }
}
