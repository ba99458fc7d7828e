/*
 * Displays the text passed in the "OUTPUT" intent extra as an HTML page in a WebView, styled with
 * a dark background, green text and the stored font size. refreshWebView rebuilds the whole page
 * from the "wordwrap" and "fontSize" preferences each time it runs. The menu's two word-wrap items
 * work as a toggle: only the one that switches to the other state is visible. Choosing one stores
 * the new value and redraws the page. The banner ad loads only when neither the "unlock"
 * preference nor GlobalVar.isTest is set.
 */
package com.solnelin.javaprogrammingcompiler;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.kaopiz.kprogresshud.KProgressHUD;

public class OutputActivity extends AppCompatActivity
{
    SharedPreferences sharedPref;
    WebView webView;
    String output;
    private KProgressHUD hud;
    /**
     * Set in onCreateOptionsMenu, so the menu must have been created before onOptionsItemSelected
     * looks up the word-wrap items.
     */
    private Menu menu;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_output);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setIcon(android.R.color.transparent);
        actionbar.setHomeAsUpIndicator(R.drawable.back);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        setTitle("Output");
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2);

        webView = findViewById(R.id.webView);
        Intent intent = getIntent();
        // refreshWebView places this value verbatim between the body tags. If the extra is
        // missing, output is null and string concatenation shows the word null on the page.
        output=intent.getStringExtra("OUTPUT");
        // Runs only after sharedPref and webView are assigned, because refreshWebView reads both.
        refreshWebView();
        Boolean unlocked=sharedPref.getBoolean("unlock",false) || GlobalVar.isTest;
        // Load an ad into the AdMob banner view.
        mAdView = findViewById(R.id.adView);
        // Unlocked users get no ad request, and the banner is removed from the layout with GONE
        // rather than left as empty space.
        if(!unlocked) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        else{
            mAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Called once from onCreate and again after every word-wrap toggle, so the page always matches
     * the stored preferences.
     */
    void refreshWebView(){
        String wrap="";
        if(sharedPref.getBoolean("wordwrap",true)){
            // These rules only affect pre elements in the output; without them, pre blocks keep
            // the browser's default non-wrapping layout.
            wrap =  " pre { overflow-x: auto;white-space: pre-wrap;white-space: -moz-pre-wrap;white-space: -pre-wrap;white-space: -o-pre-wrap;word-wrap: break-word;}";
        }
        // The value is used as CSS pixels; with the default of 15, the body style becomes
        // font-size:15px.
        int fontSize=sharedPref.getInt("fontSize",15);
        String html = "<!doctype html> <html> <head> <meta charset=\"UTF-8\" name=\"viewport\" content=\"width=device-width, initial-scale=1, minimum-scale=1, maximum-scale=1, user-scalable=0\" /> <style> body {margin:0;padding:2px; background-color:#21221C;color:#32CD32;font-size:"+String.valueOf(fontSize)+"px} "+wrap+" </style> <body> "+output+" </body> </html>";
        // Uses an empty base URL; the page is self-contained and declares UTF-8 to match the
        // encoding argument.
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_output, menu);
        MenuItem itemon=menu.findItem(R.id.action_wordwrap_on);
        MenuItem itemoff=menu.findItem(R.id.action_wordwrap_off);
        // With wrap on, only the "off" item is shown, and the reverse. A toast reports the current
        // state each time the menu is built.
        if(sharedPref.getBoolean("wordwrap",true)) {
            itemon.setVisible(false);
            itemoff.setVisible(true);
            Toast.makeText(this, "Word wrap is enabled", Toast.LENGTH_SHORT).show();
        }else{
            itemon.setVisible(true);
            itemoff.setVisible(false);
            Toast.makeText(this, "Word wrap is disabled", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        // The editor is created for every selection. For the home item, finish() is followed by
        // committing an unchanged editor and a refresh before returning true.
        SharedPreferences.Editor editor=sharedPref.edit();
        MenuItem itemon=menu.findItem(R.id.action_wordwrap_on);
        MenuItem itemoff=menu.findItem(R.id.action_wordwrap_off);
        if (id == android.R.id.home) {
            finish();
        }else if(id == R.id.action_wordwrap_on){
            itemon.setVisible(false);
            itemoff.setVisible(true);
            editor.putBoolean("wordwrap",true);
        }else if(id == R.id.action_wordwrap_off){
            itemon.setVisible(true);
            itemoff.setVisible(false);
            editor.putBoolean("wordwrap",false);
        }else {
            return super.onOptionsItemSelected(item);
        }
        // commit writes synchronously, so refreshWebView reads back the value that was just
        // chosen.
        editor.commit();
        refreshWebView();
        return true;
    }
}
