/*
 * Edits the editor's preferences: onCreate fills each switch and text field from SharedPreferences
 * with its default, and saveChanges writes them all back. Saving happens only when leaving through
 * the up button or the back key. Reset therefore changes only the on-screen controls until one of
 * those exits. Font size and tab width are checked against fixed ranges, and out-of-range or
 * unparsable input falls back to the defaults. The server menu item opens WebActivity.
 */
package com.solnelin.javaprogrammingcompiler;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class SettingsActivity extends AppCompatActivity
{
    SharedPreferences sharedPref;
    private Switch switchShowWarning;
    private EditText txtFontSize;
    private EditText txtTabSpace;
    private Switch switchSoftTabs;
    private Switch switchLineHighlight;
    private Switch switchWordWrap;
    private Switch switchIndentation;
    private Switch switchSyntaxHighlight;
    private Switch switchCodeCompletion;
    private Switch switchBracketCompletion;
    private Switch switchKeyboard;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setIcon(android.R.color.transparent);
        actionbar.setHomeAsUpIndicator(R.drawable.back);
        setTitle("Settings");
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        switchShowWarning = findViewById(R.id.switchShowWarning);
        switchShowWarning.setChecked(sharedPref.getBoolean("showWarning",true));
        txtFontSize = findViewById(R.id.txtFontSize);
        txtFontSize.setText(String.valueOf(sharedPref.getInt("fontSize",14)));
        // Moves the cursor to the end of the prefilled number so typing appends to it; the tab
        // field does the same.
        txtFontSize.setSelection(txtFontSize.getText().length());
        txtTabSpace = findViewById(R.id.txtTabSpace);
        txtTabSpace.setText(String.valueOf(sharedPref.getInt("tabSpace",4)));
        txtTabSpace.setSelection(txtTabSpace.getText().length());
        switchSoftTabs = findViewById(R.id.switchSoftTabs);
        switchSoftTabs.setChecked(sharedPref.getBoolean("softTabs",true));
        switchLineHighlight = findViewById(R.id.switchLineHighlight);
        switchLineHighlight.setChecked(sharedPref.getBoolean("lineHighlight",true));
        switchWordWrap = findViewById(R.id.switchWordWrap);
        switchWordWrap.setChecked(sharedPref.getBoolean("wordWrap",true));
        switchIndentation = findViewById(R.id.switchIndentation);
        switchIndentation.setChecked(sharedPref.getBoolean("autoIndentation",true));
        switchSyntaxHighlight = findViewById(R.id.switchSyntaxHighlight);
        switchSyntaxHighlight.setChecked(sharedPref.getBoolean("syntaxHighlight",true));
        switchCodeCompletion = findViewById(R.id.switchCodeCompletion);
        switchCodeCompletion.setChecked(sharedPref.getBoolean("codeCompletion",true));
        switchBracketCompletion = findViewById(R.id.switchBracketCompletion);
        switchBracketCompletion.setChecked(sharedPref.getBoolean("bracketCompletion",true));
        switchKeyboard = findViewById(R.id.switchKeyboard);
        switchKeyboard.setChecked(sharedPref.getBoolean("extendedKeyboard",true));
        // Ads load only when neither the "unlock" preference nor GlobalVar.isTest is set;
        // otherwise the banner is hidden with GONE.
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
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        if (id == android.R.id.home) {
            // Saves before finishing so the up button persists edits just like the back key does.
            saveChanges();
            finish();
            return true;
        }else if(id == R.id.action_reset){
            // Restores the defaults used in onCreate, but only in the controls; nothing is stored
            // until saveChanges runs on exit.
            switchShowWarning.setChecked(true);
            txtFontSize.setText("14");
            txtTabSpace.setText("4");
            switchSoftTabs.setChecked(true);
            switchLineHighlight.setChecked(true);
            switchWordWrap.setChecked(true);
            switchIndentation.setChecked(true);
            switchSyntaxHighlight.setChecked(true);
            switchCodeCompletion.setChecked(true);
            switchBracketCompletion.setChecked(true);
            switchKeyboard.setChecked(true);
            return true;
        }else if(id == R.id.action_server){
            // Settings are not saved here; they are written later, when this screen is left
            // through up or back.
            Intent intent=new Intent(this,WebActivity.class);
            startActivity(intent);
            return true;
        }else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reads every control and writes all preferences in one commit, replacing invalid numbers with
     * defaults instead of rejecting them.
     */
    public void saveChanges(){
        // Font size must be 8 to 72. For example, "20" is stored as 20, "7" or "100" falls back to
        // 14, and an empty or non-numeric field throws during parsing and also gives 14.
        int fs=14;
        try{
            int x=Integer.parseInt(txtFontSize.getText().toString());
            if(x<8 || x>72){
                fs=14;
            }else{
                fs=x;
            }
        }catch (Exception e){
            fs=14;
        }
        // Tab width must be 2 to 16. For example, "8" is kept, "1" becomes 4, and text that fails
        // to parse also becomes 4.
        int ts=4;
        try{
            int x=Integer.parseInt(txtTabSpace.getText().toString());
            if(x<2 || x>16){
                ts=4;
            }else{
                ts=x;
            }
        }catch (Exception e){
            ts=4;
        }
        // Set on every save, even if nothing changed, so other screens see it whenever this screen
        // closes normally.
        GlobalVar.settingsChanged=true;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("showWarning",switchShowWarning.isChecked());
        editor.putInt("fontSize",fs);
        editor.putInt("tabSpace",ts);
        editor.putBoolean("softTabs",switchSoftTabs.isChecked());
        editor.putBoolean("lineHighlight",switchLineHighlight.isChecked());
        editor.putBoolean("wordWrap",switchWordWrap.isChecked());
        editor.putBoolean("autoIndentation",switchIndentation.isChecked());
        editor.putBoolean("syntaxHighlight",switchSyntaxHighlight.isChecked());
        editor.putBoolean("codeCompletion",switchCodeCompletion.isChecked());
        editor.putBoolean("bracketCompletion",switchBracketCompletion.isChecked());
        editor.putBoolean("extendedKeyboard",switchKeyboard.isChecked());
        // commit writes synchronously, so the values are stored by the time the screen returns.
        editor.commit();
    }

    @Override
    public void onBackPressed()
    {
        // The views remain in fields after super.onBackPressed starts closing the screen, so
        // saveChanges can still read them here.
        super.onBackPressed();
        saveChanges();
    }
}
