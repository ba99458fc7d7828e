/*
 * Shows a server status page in a WebView that stays hidden behind a non-cancellable spinner until
 * a page finishes loading. If the main page fails, the bundled error.html asset is loaded instead.
 * Finishing that fallback load also reveals the view and dismisses the spinner. The up button
 * closes the screen.
 */
package com.solnelin.javaprogrammingcompiler;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.kaopiz.kprogresshud.KProgressHUD;

public class WebActivity extends AppCompatActivity {
    private KProgressHUD hud;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setIcon(android.R.color.transparent);
        actionbar.setHomeAsUpIndicator(R.drawable.back);
        setTitle("Server Status");
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2);

        webView = findViewById(R.id.webView);

        webView.loadUrl("https://stats.uptimerobot.com/STATUS_PAGE_ID");
        hud.show();
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new WebViewClient() {
            //dismiss the progress indicator when loading is over
            @Override
            public void onPageFinished(WebView view, String url) {
                view.setVisibility(View.VISIBLE);
                hud.dismiss();
            }
            //show local html file when the page itself fails to load
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures trigger the fallback; errors for images or scripts
                // inside the page leave it as loaded.
                if (request.isForMainFrame())
                    webView.loadUrl("file:///android_asset/error.html");

            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
