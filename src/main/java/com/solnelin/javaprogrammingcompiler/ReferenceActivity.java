/*
 * Shows reference pages in a WebView, switching between a quick intro page and the Java tutorial
 * through two menu items, only one of which is visible at a time. A spinner covers each load, and
 * the WebViewClient dismisses it when the page finishes. On the first load the WebView is also
 * kept invisible until then. The back key walks back through the WebView's history and only closes
 * the screen when no history is left. The banner ad follows the same "unlock"/GlobalVar.isTest
 * rule as the other screens.
 */
package com.solnelin.javaprogrammingcompiler;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.kaopiz.kprogresshud.KProgressHUD;

public class ReferenceActivity extends AppCompatActivity {
    private KProgressHUD hud;
    WebView webView;
    /**
     * Assigned in onCreateOptionsMenu; toggleMenuItem reads it, so the menu must exist before a
     * page-switch item can be handled.
     */
    private Menu menu;
    private AdView mAdView;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reference);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setIcon(android.R.color.transparent);
        actionbar.setHomeAsUpIndicator(R.drawable.back);
        setTitle("Quick Intro");
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2);

        webView = findViewById(R.id.webView);

        webView.loadUrl("http://appmaker.example/javacompiler/quick_intro_android.html");
        hud.show();
        // The view starts hidden, so only the spinner is visible until onPageFinished makes the
        // view visible again.
        webView.setVisibility(View.INVISIBLE);

        // onPageFinished fires for every load, including menu switches and history navigation, so
        // the spinner shown on a menu switch is dismissed here too.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                view.setVisibility(WebView.VISIBLE);
                hud.dismiss();
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Boolean unlocked=sharedPref.getBoolean("unlock",false) || GlobalVar.isTest;

        // Load an ad into the AdMob banner view.
        mAdView = findViewById(R.id.adView);
        if(!unlocked) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        else{
            mAdView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_reference, menu);
        return true;
    }

    /**
     * Flips both items' visibility together. They stay mutually exclusive only because exactly one
     * of them is visible to begin with, so the item for the page currently shown stays hidden.
     */
    private void toggleMenuItem(){
        MenuItem itemiq=menu.findItem(R.id.action_quick_intro);
        MenuItem itemt=menu.findItem(R.id.action_tutorial);
        itemiq.setVisible(!itemiq.isVisible());
        itemt.setVisible(!itemt.isVisible());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }else if(id == R.id.action_quick_intro){
            // The title, spinner, URL and menu state change together so the visible item always
            // offers the other page.
            setTitle("Quick Intro");
            hud.show();
            webView.loadUrl("http://appmaker.example/javacompiler/quick_intro_android.html");
            toggleMenuItem();
        }else if(id == R.id.action_tutorial){
            setTitle("Tutorial");
            hud.show();
            webView.loadUrl("https://docs.oracle.com/javase/tutorial/java/index.html");
            toggleMenuItem();
        }else if(id == R.id.action_keyboard_shortcuts){
            // Shows the external-keyboard shortcut list; the positive callback is empty, so OK
            // only closes the dialog.
            new MaterialDialog.Builder(this)
                    .title("Keyboard Shortcuts")
                    .content("When using an external keyboard, you may also use the following keyboard shortcuts:\n\nRun:   Ctrl+R\nInput:  Ctrl+I\nNew:   Ctrl+N\nOpen:  Ctrl+O\nSave:  Ctrl+S\nClear: Ctrl+Shift+N")
                    .positiveText("OK")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {

                        }
                    })
                    .show();
        }else{
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //Handle the back button
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            //Check if it was the back key
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                if(webView.canGoBack()) {
                    //if there is page history, go back and show it.
                    webView.goBack();
                }
                else {
                    //Back button was hit, and no web view history, close this screen
                    finish();
                }
                // Returning true consumes the back key, so the default back handling never also
                // runs.
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
