/*
 * Runs the editor screen of a Java compiler app. On creation it restores the last source and input
 * documents from stored URIs, or writes fresh sample files to the cache, then binds the source
 * text into the editor and applies the editor preferences. Menu items and Ctrl shortcuts all pass
 * through MenuAction, which autosaves first and then opens document pickers, other screens,
 * dialogs or a compile run. Picker results come back in onActivityResult, which points
 * currentSourceUri at the chosen document. run posts the source, class name and input text to a
 * compile server and retries once through handleConnectionFailure. The "unlock" preference, set
 * after a purchase and cleared when a purchase sync fails, turns off ads and hides the Upgrade
 * menu item.
 */
package com.solnelin.javaprogrammingcompiler;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.solnelin.javaprogrammingcompiler.databinding.ActivityMainBinding;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchaseParams;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.interfaces.SyncPurchasesCallback;
import com.revenuecat.purchases.models.StoreTransaction;
import com.scottyab.rootbeer.RootBeer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * Lifecycle callbacks, menu actions and asynchronous callbacks all share currentSourceUri,
 * sharedPref, the binding and the ad counters, so a change to one path affects the others.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    /**
     * Created in onCreate only after the stored files are loaded, so anything that touches the
     * editor (MenuAction, saveFile callers, loadSettings) must run after that point.
     */
    ActivityMainBinding mViewDataBinding;
    /**
     * Default preferences, holding the keys currentSourceUri, currentInputUri, unlock,
     * inputWarning, showWarning and the editor settings read by loadSettings.
     */
    SharedPreferences sharedPref;
    /**
     * Request codes given to startActivityForResult and matched again in onActivityResult to tell
     * one picker result from another.
     */
    public static int PICKFILE_RESULT_CODE = 100;
    public static int NEWFILE_RESULT_CODE = 101;
    public static int SAVEFILE_RESULT_CODE = 102;
    public static int SAVEFILEAS_RESULT_CODE = 103;
    /**
     * Set once in onCreate. When true, run shows a notice before compiling and upgrade refuses to
     * contact the store.
     */
    boolean isRooted;

    /**
     * Number of compile runs since the last interstitial for a locked user. At 4 or more, with an
     * ad loaded, the Run action shows the ad instead of compiling.
     */
    int adsCount = 0;
    /**
     * Spinner shown while the purchase library fetches offerings or restores purchases; both
     * callbacks dismiss it.
     */
    private KProgressHUD hud;
    /**
     * Identifier passed to onProductPurchased after an active entitlement is seen.
     */
    String product_id = "com.solnelin.javaprogrammingcompiler.upgrade";
    /**
     * Spinner shown for the length of a compile request; both network callbacks dismiss it.
     */
    private KProgressHUD hudCompile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The framework requires this call to the superclass before anything else the activity
        // does.
        super.onCreate(savedInstanceState);

        // Must come before syncPurchases, which reaches the library through getSharedInstance and
        // so needs it configured.
        Purchases.configure(new PurchasesConfiguration.Builder(this, "<REVENUECAT_API_KEY>").build());
        syncPurchases();

        // Must be set before any loadFileUri call, because loadFileUri writes the resolved URI
        // back into these preferences.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String contents = "";
        String currentSourceUriTmp = sharedPref.getString("currentSourceUri", "");
        String currentInputUriTmp = sharedPref.getString("currentInputUri", "");

        // An empty stored string means no document is remembered, so nothing is loaded here.
        if (currentSourceUriTmp.length()!=0) {
            try {
                // saveToPref true also sets the window title. On any failure loadFileUri catches
                // the error itself, clears the stored key and returns "".
                contents = loadFileUri(Uri.parse(currentSourceUriTmp), true, true);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        if (currentInputUriTmp.length()!=0) {
            try {
                // The input text is thrown away here. The call only restores
                // InputActivity.currentInputUri and confirms that the document can still be read.
                loadFileUri(Uri.parse(currentInputUriTmp), false, false);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // Reads the preference again instead of reusing currentSourceUriTmp, because a failed load
        // above resets the key to "". On a first launch the key is empty, so a cache sample is
        // created and then loaded, and that load stores its URI.
        if (sharedPref.getString("currentSourceUri", "").length()==0) {
            // createSampleFile sets currentSourceUri without writing the preference, so the
            // loadFileUri call that follows is what persists it.
            createSampleFile(true);
            contents = loadFileUri(currentSourceUri, true, true);
        }

        // The sample input URI is held only in InputActivity.currentInputUri here. It reaches the
        // preference when run later loads it through loadFileUri.
        if (sharedPref.getString("currentInputUri", "").length()==0) {
            createSampleFile(false);
        }

        // The editor model starts with the restored or sample source text and uses the "java"
        // language setting.
        CodeModel model = new CodeModel(contents, "java");

        // Inflates the layout through data binding, so the editor is reachable as
        // mViewDataBinding.editor from this point on.
        mViewDataBinding = DataBindingUtil.setContentView(this, R.layout.activity_main);
        mViewDataBinding.setVariable(ActivityMainBinding.MODEL, model);
        mViewDataBinding.setLifecycleOwner(this);

        // One-shot listener for the first text change, which is the model text arriving in the
        // editor. It puts the caret at the end of that text.
        mViewDataBinding.editor.setOnTextChange(s -> {
            // Unregisters itself first, so later typing never moves the caret to the end.
            mViewDataBinding.editor.setOnTextChange(null);
            mViewDataBinding.editor.getTextProcessor().setSelection(mViewDataBinding.editor.getText().length());
        });

        // Neither spinner can be cancelled by the user, so every path that shows one must dismiss
        // it.
        hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please wait...").setCancellable(false).setAnimationSpeed(2);

        hudCompile = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Compiling...").setCancellable(false).setAnimationSpeed(2);


        // Needs the binding, so it has to follow setContentView.
        loadSettings();

        // Initialization has no completion handling. Ads are requested right after without waiting
        // for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Users with the unlock flag, and test builds through GlobalVar.isTest, never request an
        // interstitial, so mInterstitialAd stays null for them.
        Boolean isUnlocked = sharedPref.getBoolean("unlock", false) || GlobalVar.isTest;
        if (!isUnlocked) loadAd();

        // Root detection runs once per activity creation, and the result is cached in isRooted.
        RootBeer rootBeer = new RootBeer(getApplicationContext());
        isRooted = rootBeer.isRooted();
        // An emulator is always treated as not rooted, whatever the root check returned.
        if(RootUtil.isEmulator())
            isRooted = false;

        // May end the process at once. See checkSignature.
        checkSignature(getApplicationContext());
    }

    /**
     * Null whenever no ad is ready to show: before the first load finishes, after a load failure,
     * and after an ad is shown or fails to show.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Requests one interstitial. On success the ad is kept in mInterstitialAd with callbacks that
     * chain the next request after the current ad is dismissed.
     */
    public void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, "<ADMOB_INTERSTITIAL_AD_UNIT_ID>", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // From here MenuAction can show this ad once adsCount reaches 4.
                        mInterstitialAd = interstitialAd;
                        Log.i(TAG, "onAdLoaded");

                        // Each loaded ad gets its own callback, which clears mInterstitialAd after
                        // use so the same ad is never shown twice.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                            @Override
                            public void onAdClicked() {
                                Log.d(TAG, "Ad was clicked.");
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Log.d(TAG, "Ad dismissed fullscreen content.");
                                // Clears the used ad, requests the next one, and restarts the
                                // count, so a locked user gets four more compiling runs before the
                                // next ad.
                                mInterstitialAd = null;
                                loadAd();
                                adsCount = 0;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                Log.e(TAG, "Ad failed to show fullscreen content.");
                                // On this path the ad is only cleared and no new load is started,
                                // so no further ad appears until another loadAd call.
                                mInterstitialAd = null;
                            }

                            @Override
                            public void onAdImpression() {
                                Log.d(TAG, "Ad recorded an impression.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                Log.d(TAG, "Ad showed fullscreen content.");
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // A failed load leaves mInterstitialAd null, and the Run action then just
                        // compiles.
                        Log.d(TAG, loadAdError.toString());
                        mInterstitialAd = null;
                    }
                });
    }

    /**
     * Writes a fresh sample into the app cache and makes it current. A source sample holds the
     * default.txt asset and sets the title; an input sample is empty and becomes
     * InputActivity.currentInputUri. Older samples of the same kind are deleted, so each kind
     * keeps one file. I/O errors are only printed, which leaves the previous URI in place.
     */
    public void createSampleFile(Boolean source) {
        File cacheDir = getApplicationContext().getCacheDir();
        File sampleFile = null;
        try {
            // createTempFile adds a generated part to the prefix, so each call makes a differently
            // named file. An empty suffix means the name has no extension.
            sampleFile = File.createTempFile((source)?"Sample_Source":"Sample_Input", "", cacheDir);

            File[] list = cacheDir.listFiles();
            for (int i = 0; i < list.length; i++) {
                // Deletes every older cache file whose name has the same prefix and keeps only the
                // one just created. Source cleanup never touches Sample_Input files, and the
                // reverse also holds.
                if (list[i].getName().contains((source)?"Sample_Source":"Sample_Input") && !sampleFile.getName().equals(list[i].getName())) {
                    list[i].delete();
                }
            }

            FileWriter fr = new FileWriter(sampleFile);

            if (source) {
                // The source sample's contents come from the bundled default.txt asset. If that
                // asset can't be read, readAssetFile returns what it got, possibly "".
                fr.append(readAssetFile("default.txt", getApplicationContext()));
            } else {
                fr.append("");
            }
            fr.flush();
            fr.close();

            if (source) {
                currentSourceUri = Uri.fromFile(sampleFile);
                // The cache path includes the package name, so getFileName returns "Sample" here.
                // That title is later sent as the class name.
                setTitle(getFileName(currentSourceUri));
            } else {
                InputActivity.currentInputUri = Uri.fromFile(sampleFile);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unless the debuggable flag is set, this compares the app's first signing certificate with
     * the expected certificate string. Any mismatch, or a failure to look up its own package, ends
     * the process at once with no message.
     */
    public void checkSignature(Context ctx) {
        if ((ctx.getApplicationContext().getApplicationInfo().flags &= ApplicationInfo.FLAG_DEBUGGABLE) != 0) return;
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            // toCharsString gives the certificate as a hex character string, so the comparison is
            // a plain exact string match with the constant below.
            String apkSignature = packageInfo.signatures[0].toCharsString();
            String mysignature = "308205873082036fa003020102021500838fef6bef9a6ed15aee8caf67c4fa7c4dc7da12300d06092a864886f70d01010b05003074310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e205669657731143012060355040a130b476f6f676c6520496e632e3110300e060355040b1307416e64726f69643110300e06035504031307416e64726f6964301e170d3138303932303036323732305a170d3438303932303036323732305a3074310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e205669657731143012060355040a130b476f6f676c6520496e632e3110300e060355040b1307416e64726f69643110300e06035504031307416e64726f696430820222300d06092a864886f70d01010105000382020f003082020a0282020100b4a30d62acd758637ae4a9b65a4400c00886dc87b5aa6e29b512753f09eaa6b7bcecf2ec1719a7b55bbd0993ea951af54f66eebb90e95774ca8b32e55b43064a8a7287a3d045158e5ed09e58a7720a43e9f2199d1ac9d06680bd0ada9c3b8727e39464bf118a1431d173b362ffdd3206e2fb7ce4cf7ddc4a17a60e0f425efd0b31aa5a7783be3bb11b97e6e808a5bad81698557ec6ee0d825b180f11b0324463f1a4c48753790f5f2236a950a742a06d5fafcd32e8692f641cc36d6bc053662cc63b34f6b82dc4f31f06e8cfe41b7a1601c27a2222888a049d54ba179de0c9ae4dbadca2e469cf671235de3edd98e5471a67852d3a1af8e4b365b296dbbd4299f6efbcf7dd0ed2963e6d51f2d671348d1e1b6e17c0bc5511cb2a155c2abf0b1e0b307e7f51767703bb4c369e805aa81d1f73e1d9659db592aab833eb3745f365893a6ce0f5bc9f65e5a1bad93997eb8b47729b8864bfa12c7f60557b4d9628fdc0ea5e5ab5a0df4b68f2b34c542cf96788e0eb2eda87e2286d9a023a4e1f5d7f7979563b7a72135157e1e0755aa4a47704c42d997a2e0126bf795d14254fe83f248dd2b39ead085206e50b8774b1ca28e2c39c14cf2be9083ae54d2fe8b90470dda5f353cc38b71441cd2d08a662ece41f3d6365ee9b6be379de0647a6b52a70a1d0c5759c8abab318fcb23819bed84a2719d9e6f351f7c79dde4fb826ce021b0203010001a310300e300c0603551d13040530030101ff300d06092a864886f70d01010b05000382020100a05e5437a58edb392be6da8e3b752240711773fb5a3502c9fef39fab144d305dfd8382ca54114b038f4c50ceef0fa8040cb8df55b9ede42bdf217f280384aba6279e04ab8bd2492e35a9c3508b520f01e35c13950426dde0021e264b6e45af35c8255fca356d1a1137f3432ee64af11c2c7ba245c91c7f6dfe019c5da4181607e6a6def6fcfa42b0d562568d6a628e30c398fadcf4f89e5322d08c710b0bef7db02406a287724a9f8a2d288c08f21d2412a43b433d060ff248246642c9da467b4ddf8265152ed7325f0c5945a3b152a56d7e797f29fb6a1eb7ca194cfcf30900d378e0aad8745472b188a6b5a2dbd9fd0e15f6df803c84231adc040da2c02d2a7d05df6804d1805e2f36eb63a1c1eb993f552e4edf02a22d688a00ecc0b274e1a2c39ff39b6a38516a55073166b3da1434a34c00ece1531f9c1ef30e6928076f596ec917addb4f079b8ca32f606269d037dada94022b0ea5314fc7831564b10826bb289bae923da1c82f7548fb4c1417708f129fe713236dcb5d9cbb3d3f29a4b0e6bad8294d598cd190a8ec489a2374ec29cd995be0baf7c3a24a930f9147a6a05e70eb8ededab36e2e5ba1add72cc66028ca4cf0bdcb8ed4f1b5fe1cae5c495e6888bd34735aab429ec64997b478cfb4e8b3180b6c1f0d91823c746d823af35c0d19a1ea56e6c29289803a007ea02e5168b5afd32ce350f2f868dadee2ea4c"; // expected release certificate
            // Killing its own process closes the app immediately and skips the normal lifecycle
            // callbacks.
            if (!apkSignature.equals(mysignature))
                android.os.Process.killProcess(android.os.Process.myPid());
        } catch (PackageManager.NameNotFoundException e) {
            // Failing to find its own package info is treated the same as a signature mismatch.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Asks for external storage read and write access. If the system says a rationale should be
     * shown, a dialog explains the request first and its OK button repeats the request.
     */
    public void requestPermission() {
        // Check permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // First check if we should show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            ) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                new MaterialDialog.Builder(this)
                        .title("Permission Required")
                        .content("This app requires permission to read and write files.")
                        .positiveText("OK")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            // Uses the same request code, so the answer also arrives in
                            // onRequestPermissionsResult.
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Re-attempt
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                        PERMISSION_REQUEST_CODE);
                            }
                        })
                        .show();
            } else {

                // Request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Only PERMISSION_REQUEST_CODE is handled. Results for any other code are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                boolean permissionsGranted = grantResults.length > 0;
                // ANDs every result into the flag. For example, results {GRANTED, DENIED} give
                // false. An empty array skips the loop and leaves the flag false.
                for (int result : grantResults) {
                    permissionsGranted &= result == PackageManager.PERMISSION_GRANTED;
                }

                if (!permissionsGranted) {
                    // Show error
                    new MaterialDialog.Builder(this)
                            .title("❌ Permission Denied ❌")
                            .content("Permission to read and write files to external stoage is denied.")
                            .positiveText("OK")
                            .show();
                }
                return;
            }
        }
    }


    /**
     * Hides Upgrade for unlocked users. invalidateOptionsMenu after a purchase or a failed sync
     * runs this again, so the item's visibility follows the stored flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Read fresh on each menu build, not cached, because purchase and sync callbacks change
        // it.
        Boolean isUnlocked = sharedPref.getBoolean("unlock", false) || GlobalVar.isTest;
        if (isUnlocked){
            for(int i =0;i<menu.size();i++) {
                // Finds the item by its visible title, not its id, so a different title or a
                // translated one leaves Upgrade showing.
                if (menu.getItem(i).getTitle().equals("Upgrade"))
                    menu.getItem(i).setVisible(false);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // All handling happens in MenuAction. The superclass call only supplies the return value.
        MenuAction(item.getItemId());

        return super.onOptionsItemSelected(item);
    }

    /**
     * Central dispatcher shared by the options menu, onKeyUp and run's reference button. Picker
     * actions return through onActivityResult; the others act directly.
     */
    public void MenuAction(int itemID) {
        // Every action first writes the editor text to the current document, so opening another
        // file, creating one or leaving the screen keeps unsaved edits.
        saveFile(mViewDataBinding.editor.getText(), true);

        // Locked users are the ones who get counted runs and interstitials in the Run branch.
        Boolean isUnlocked = sharedPref.getBoolean("unlock", false) || GlobalVar.isTest;

        if (itemID == R.id.action_open)
        {
            // Opens the system document picker for any file type. The result comes back with
            // PICKFILE_RESULT_CODE.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Starts the picker near the current document when one exists.
            if (currentSourceUri!=null)
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, currentSourceUri);
            try {
                // With no activity to handle the picker, the exception is swallowed and nothing
                // happens.
                startActivityForResult(intent, PICKFILE_RESULT_CODE);
            } catch (ActivityNotFoundException e) {
            }
        }
        else if (itemID == R.id.action_new)
        {
            // Creates a new document. onActivityResult fills it from the new.txt template with the
            // class renamed.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.setType("*/*");
            if (currentSourceUri!=null)
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, currentSourceUri);
            // The suggested name is only the extension, so the user types the base name, which
            // later becomes the class name.
            intent.putExtra(Intent.EXTRA_TITLE, ".java");
            try {
                startActivityForResult(intent, NEWFILE_RESULT_CODE);
            } catch (ActivityNotFoundException e) {
            }
        }
        else if (itemID == R.id.action_save)
        {
            String contents = mViewDataBinding.editor.getText();
            // Writes the editor text to currentSourceUri again and refreshes the title and stored
            // URI.
            saveFile(contents, false);
        }
        else if (itemID == R.id.action_saveas)
        {
            // Lets the user pick a new location. onActivityResult then switches currentSourceUri
            // to it and writes the editor text there.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.setType("*/*");
            if (currentSourceUri!=null)
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, currentSourceUri);
            // Suggests the current title as the file name.
            intent.putExtra(Intent.EXTRA_TITLE, getTitle());
            try {
                startActivityForResult(intent, SAVEFILEAS_RESULT_CODE);
            } catch (ActivityNotFoundException e) {
            }
        }
        else if (itemID == R.id.action_input)
        {
            // Opens the input screen with the current source and class name.
            Intent intent = new Intent(MainActivity.this, InputActivity.class);
            intent.putExtra("SOURCE", mViewDataBinding.editor.getText());
            // The class name is the title up to its first dot. For example, "Hello.java" gives
            // "Hello" and "Sample" stays "Sample".
            intent.putExtra("CLASS", getTitle().toString().split("\\.")[0]);
            startActivity(intent);
        }
        else if (itemID == R.id.action_clear)
        {
            // Clears only the editor after confirmation. The document on disk is emptied by the
            // next autosave or save.
            new MaterialDialog.Builder(this)
                    .title("Clear File")
                    .content("Are you sure you want to clear this file?")
                    .positiveText("Yes")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // The call that sets the editor text is given the flag value 1 here,
                            // the same as where onActivityResult loads a document.
                            mViewDataBinding.editor.setText("",1);
                        }
                    })
                    .negativeText("Cancel")
                    .show();
        }
        else if (itemID == R.id.action_run)
        {
            // On a rooted device every run first shows this notice, which can't be dismissed, and
            // OK compiles without counting toward or showing ads.
            if (isRooted) {
                new MaterialDialog.Builder(this)
                        .title("Cannot load ads")
                        .content("Rooted device is blocking ads using AdBlock")
                        .positiveText("OK")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                run(mViewDataBinding.editor.getText());
                            }
                        })
                        .cancelable(false)
                        .show();
            } else if (!isUnlocked && adsCount>=4 && mInterstitialAd != null) {
                mInterstitialAd.show(MainActivity.this);
            } else {
                // The count only grows for locked users, and it keeps growing past 4 while no ad
                // has loaded.
                if (!isUnlocked) adsCount++;
                run(mViewDataBinding.editor.getText());
            }
        }
        else if (itemID == R.id.action_reference)
        {
            Intent intent = new Intent(MainActivity.this, ReferenceActivity.class);
            startActivity(intent);
        }
        else if (itemID == R.id.action_settings)
        {
            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
            startActivity(intent);
        }
        else if (itemID == R.id.action_upgrade)
        {
            upgrade();
        }
        else if (itemID == R.id.action_about)
        {
            // Uses the label resource when there is one, otherwise the plain label text.
            ApplicationInfo applicationInfo = getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            String appName = (stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : getString(stringId));

            // Built when the dialog opens, so the year is always the current one.
            String aboutContents = "© "+Calendar.getInstance().get(Calendar.YEAR)+" Example Studio. All Rights Reserved. \n\nThis app uses components from the following libraries:\n" +
                    "\n" +
                    "CodeEditor [https://github.com/ahmadaghazadeh/CodeEditor] distributed under Apache License 2.0 (https://www.apache.org/licenses/LICENSE-2.0) ";
            SpannableString spu = new SpannableString(aboutContents);
            // Turns the web addresses in the text into tappable links inside the dialog.
            Linkify.addLinks(spu, Linkify.WEB_URLS);

            new MaterialDialog.Builder(this)
                    .title("About "+appName)
                    .content(spu)
                    .negativeText("OK")
                    .show();
        }
    }

    /**
     * Starts the purchase flow. It refuses on rooted devices; otherwise it fetches offerings and
     * shows a dialog with the price, whose buttons buy, restore or cancel. A purchase unlocks only
     * if the "Premium" entitlement is active afterwards.
     */
    public void upgrade() {
        if (isRooted) {
            new MaterialDialog.Builder(MainActivity.this)
                    .title("Device is rooted")
                    .content("Cannot connect to Google Play Store.")
                    .negativeText("OK")
                    .show();
        } else {
            // Shown until the offerings callback runs, and dismissed in both onReceived and
            // onError.
            hud.show();
            Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
                @Override
                public void onReceived(@NonNull Offerings offerings) {
                    hud.dismiss();
                    // Uses the first available package of the current offering as the one product
                    // offered.
                    com.revenuecat.purchases.Package myPackage = offerings.getCurrent().getAvailablePackages().get(0);
                    // The price text is already formatted for the store account's locale and
                    // currency.
                    String price = myPackage.getProduct().getPrice().getFormatted();
                    new MaterialDialog.Builder(MainActivity.this)
                            .title("Upgrade")
                            .content("By upgrading, you benefit from the following:\n\n➡ \tNo Ads   \t\t✅\n" +
                                    "➡ \tLatest compilers\t✅")
                            .positiveText("Upgrade now ("+price+")")
                            .positiveColor(getResources().getColor(R.color.green))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    Purchases.getSharedInstance().purchase(
                                            new PurchaseParams.Builder(MainActivity.this, myPackage).build(),
                                            new PurchaseCallback() {
                                                @Override
                                                public void onCompleted(@NotNull StoreTransaction storeTransaction, @NotNull CustomerInfo customerInfo) {
                                                    // A completed transaction alone doesn't unlock
                                                    // anything. Only an active "Premium" entitlement
                                                    // leads to onProductPurchased.
                                                    if (customerInfo.getEntitlements().get("Premium").isActive()) {
                                                        // The unlock flag is written only when the user taps
                                                        // OK in the dialog this opens.
                                                        onProductPurchased(product_id);
                                                    }
                                                }

                                                @Override
                                                public void onError(@NotNull PurchasesError purchasesError, boolean b) {
                                                    new MaterialDialog.Builder(MainActivity.this)
                                                            .title(getString(R.string.purchase_failed))
                                                            .content(purchasesError.getMessage())
                                                            .cancelable(false)
                                                            .positiveText("OK")
                                                            .show();
                                                }
                                            }
                                    );
                                }
                            })
                            .negativeText("Restore Purchases")
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Restore runs its own spinner and entitlement check in
                                    // restorePurchases.
                                    restorePurchases();
                                }
                            })
                            .neutralText("Cancel")
                            .neutralColor(getResources().getColor(R.color.gray))
                            .show();
                }

                @Override
                public void onError(@NonNull PurchasesError purchasesError) {
                    // Dismisses the spinner before the error dialog so the spinner doesn't cover
                    // it.
                    hud.dismiss();
                    new MaterialDialog.Builder(MainActivity.this)
                            .title(getString(R.string.purchase_failed))
                            .content(purchasesError.getMessage())
                            .cancelable(false)
                            .positiveText("OK")
                            .show();
                }
            });
        }

    }

    /**
     * Runs at every launch. Success changes nothing locally; on failure the unlock flag is cleared
     * and the menu rebuilt, so Upgrade shows again and ads load on the next launch.
     */
    void syncPurchases() {
        Purchases.getSharedInstance().syncPurchases(new SyncPurchasesCallback() {
            @Override
            public void onSuccess(@NonNull CustomerInfo info) {

            }

            @Override
            public void onError(@NonNull PurchasesError error) {
                // Gets the preferences again here instead of using the field, since this callback
                // only touches the stored flag.
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = sharedPref.edit();
                // A stored unlock is taken away whenever the sync fails, whatever the failure was.
                editor.putBoolean("unlock", false);
                editor.commit();
                invalidateOptionsMenu();
            }

        });
    }

    /**
     * Restores purchases under the spinner. A missing "Premium" entitlement shows a not-owned
     * dialog. An active one calls onProductPurchased. One that is present but inactive just closes
     * the spinner with no message.
     */
    void restorePurchases() {
        hud.show();
        Purchases.getSharedInstance().restorePurchases(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(@NotNull CustomerInfo info) {
                hud.dismiss();
                if (info.getEntitlements().get("Premium") == null) {
                    new MaterialDialog.Builder(MainActivity.this)
                            .title(getString(R.string.restore_purchase_failed))
                            .content(getString(R.string.restore_purchase_not_own_message))
                            .cancelable(false)
                            .positiveText("OK")
                            .show();
                } else {
                    // Only an active entitlement unlocks. An expired one falls through silently.
                    if (info.getEntitlements().get("Premium").isActive()) {
                        onProductPurchased(product_id);
                    }
                }
            }
            @Override
            public void onError(@NotNull PurchasesError purchasesError) {
                hud.dismiss();
                new MaterialDialog.Builder(MainActivity.this)
                        .title(getString(R.string.restore_purchase_failed))
                        .content(purchasesError.getMessage()+"\n"+purchasesError.getUnderlyingErrorMessage())
                        .cancelable(false)
                        .positiveText("OK")
                        .show();
            }
        });
    }

    /**
     * Handles document picker results. A cancelled picker or any other request code leaves the
     * current document and editor as they are.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // RESULT_OK is required, so resultData is only read when the picker returned a document.
        if (resultCode == RESULT_OK &&
                (requestCode == PICKFILE_RESULT_CODE ||
                requestCode == NEWFILE_RESULT_CODE ||
                requestCode == SAVEFILE_RESULT_CODE ||
                requestCode == SAVEFILEAS_RESULT_CODE )) {
            // The URI of the chosen document is returned in the result intent.
            Uri uri = resultData.getData();
            // Switched before the branches because loadFileUri, saveFile and getFileName all work
            // on the current URI. The autosave in MenuAction already wrote the old document.
            currentSourceUri = uri;

            String contents = "";
            // Opening loads the text and stores the URI and title through loadFileUri.
            if (requestCode == PICKFILE_RESULT_CODE) {
                contents = loadFileUri(uri, true, true);
            } else if (requestCode == NEWFILE_RESULT_CODE) {
                // A new document starts from the new.txt template instead of the editor text.
                contents = readAssetFile("new.txt", getApplicationContext());
                // Replaces every "Sample" in the template with the chosen base name. For example,
                // "Hello.java" gives "Hello", so the class name matches the file name.
                contents = contents.replace("Sample", getFileName(currentSourceUri).split("\\.")[0]);
                saveFile(contents, true);
            } else if (requestCode == SAVEFILE_RESULT_CODE) {
                contents = mViewDataBinding.editor.getText();
                saveFile(contents, true);
            } else if (requestCode == SAVEFILEAS_RESULT_CODE) {
                contents = mViewDataBinding.editor.getText();
                // Save-as writes the current editor text into the newly chosen document, which is
                // now current.
                saveFile(contents, true);
            }

            // Shows the resulting text in every branch. For save-as it is the same text the editor
            // already held.
            mViewDataBinding.editor.setText(contents,1);
            // Moves the caret to the end of the loaded text, the same as the one-shot listener
            // does at startup.
            mViewDataBinding.editor.getTextProcessor().setSelection(contents.length());
        }
    }

    /**
     * Null until a document is loaded or a sample is created. saveFile and the picker actions all
     * act on it.
     */
    Uri currentSourceUri = null;
    /**
     * Reads the whole document as UTF-8 and returns it. saveToPref only controls the title; the
     * URI is always stored, under the source or input key depending on isSource. On any failure it
     * shows an error, clears that key, creates a new sample of the same kind and returns "".
     */
    public String loadFileUri(Uri uri, Boolean saveToPref, Boolean isSource) {
        // try-with-resources closes the stream even when reading fails partway.
        try (InputStream inputStream = MainActivity.this.getContentResolver().openInputStream(uri)) {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            // readLine drops each line ending and a "\n" is added back. For example, "a\r\nb"
            // comes back as "a\nb\n", so a final newline is always present.
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
            reader.close();

            // The input file never changes the title, since onCreate and run pass false for it.
            if(saveToPref) setTitle(getFileName(uri));

            // Committed synchronously so the stored URI is already written before onCreate checks
            // the key again.
            SharedPreferences.Editor preferencesEditor = sharedPref.edit();
            // The source URI goes to this activity's field and the input URI to InputActivity's
            // static field, which run reads when it compiles.
            if (isSource) {
                preferencesEditor.putString("currentSourceUri", uri.toString());
                currentSourceUri = uri;
            } else {
                preferencesEditor.putString("currentInputUri", uri.toString());
                InputActivity.currentInputUri = uri;
            }
            preferencesEditor.commit();

            return builder.toString();

        } catch (Exception e) {
            // The error dialog is skipped when the exception message mentions
            // ACTION_OPEN_DOCUMENT. Resetting to a sample happens either way.
            if (!e.getMessage().contains("ACTION_OPEN_DOCUMENT"))
                new MaterialDialog.Builder(this)
                        .title("❌️ Error ❌")
                        .content((isSource)?"Error opening source file":"Error opening input file")
                        .positiveText("OK")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            }
                        })
                        .show();
            // The key is cleared before the sample is made. createSampleFile sets the URI but not
            // the key, which is why onCreate sees "" and loads a sample.
            if (isSource) {
                SharedPreferences.Editor preferencesEditor = sharedPref.edit();
                preferencesEditor.putString("currentSourceUri", "");
                preferencesEditor.commit();
                currentSourceUri = null;
                // Makes currentSourceUri point at the new cache sample, so later saves go there,
                // not to the unreadable document.
                createSampleFile(true);
            } else {
                SharedPreferences.Editor preferencesEditor = sharedPref.edit();
                preferencesEditor.putString("currentInputUri", "");
                preferencesEditor.commit();
                InputActivity.currentInputUri = null;
                createSampleFile(false);
            }
            // Callers get an empty string on failure, never null.
            return "";
        }
    }

    /**
     * Reads a bundled text asset line by line, adding "\n" after each line. Any error is swallowed
     * and the text read so far, possibly "", is returned.
     */
    public String readAssetFile(String filePath, Context cxt) {

        StringBuilder buf = new StringBuilder();
        InputStream assetStream = null;
        BufferedReader in = null;
        InputStreamReader isr = null;

        try {
            // Opened in random-access mode. The text is still read in order from start to end.
            assetStream = cxt.getResources().getAssets().open(filePath,
                    AssetManager.ACCESS_RANDOM);
            isr = new InputStreamReader(assetStream);
            in = new BufferedReader(isr);
            String str;

            // Each line gets a "\n", so the result always ends with a newline unless it is empty.
            while ((str = in.readLine()) != null) {
                buf.append(str + '\n');
            }
        } catch (Exception e) {
            // The exception is ignored here. A missing asset gives an empty result, not a failure.
            e.getMessage();
        } finally {
            // Closes each layer that was opened, checking each for null, since an open failure can
            // leave any of them null.
            try {
                if (isr != null) {
                    isr.close();
                }
                if (assetStream != null) {
                    assetStream.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }

        return buf.toString();
    }

    /**
     * Gives the display name of a document. Any URI whose text contains the package name, such as
     * the cache samples, is named "Sample". Content URIs ask the provider for DISPLAY_NAME.
     * Otherwise, or when the provider has none, the last path segment is used.
     */
    public String getFileName(Uri uri) {
        String result = null;

        // Cache samples have generated names like Sample_Source plus digits, so they are always
        // shown and compiled as class "Sample".
        if (uri.toString().contains(getPackageName())) return "Sample";

        // Only content URIs are queried. File URIs go straight to the path fallback.
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // The first row's display name is used, which is the file name the document
                    // provider shows.
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        // Fallback for file URIs and providers with no display name. For example, a path ending
        // "/src/Hello.java" gives "Hello.java".
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Writes the text over the current document, then refreshes the title and records the URI as
     * the last source. Any failure shows an error dialog and leaves the stored URI unchanged.
     */
    public void saveFile(String contents, Boolean displayErrorDialog) {
        // Mode "rwt" truncates the document, so a shorter text leaves no old bytes behind.
        try (OutputStream outputStream = this.getContentResolver().
                    openOutputStream(currentSourceUri, "rwt")) {

            outputStream.write(contents.getBytes());
            outputStream.flush();
            outputStream.close();

            // The title follows each save, which matters after a save-as switches documents.
            setTitle(getFileName(currentSourceUri));

            SharedPreferences.Editor preferencesEditor = sharedPref.edit();
            // Storing the URI here is what makes a newly created or save-as document the one
            // restored on the next launch.
            preferencesEditor.putString("currentSourceUri", currentSourceUri.toString());
            preferencesEditor.commit();
        } catch (Exception e) {
            // Every failed save shows this dialog, including the autosaves from onPause and
            // MenuAction.
            new MaterialDialog.Builder(this)
                    .title("❌ Error ❌")
                    .content("Error saving file")
                    .positiveText("OK")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        }
                    })
                    .show();
        }
    }

    /**
     * Checks the source, then posts it with the input text and class name to the compile server.
     * An exit value of 0 opens OutputActivity with the output; 137 after at least 5 s, or a
     * network error after 20–30 s, reports a resource kill; anything else goes to
     * handleConnectionFailure.
     */
    private void run(String contents) {
        // An empty editor never reaches the server.
        if(contents.length()==0) {
            new MaterialDialog.Builder(this)
                    .title("Error")
                    .content("Source is blank.")
                    .positiveText("OK")
                    .show();
            return;
        }

        // A plain text search for "System.in", so a comment containing that text also triggers the
        // warning. "Do not show again" turns off this check for good.
        if (sharedPref.getBoolean("inputWarning", true) && contents.contains("System.in")) {
            new MaterialDialog.Builder(this)
                    .title("Input")
                    .content("Your codes seem to require input values. " +
                            "Since this is a batch compiler, some workarounds need to be applied. " +
                            "Examples are provided in Reference.")
                    .positiveText("View Examples in Reference")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Goes through MenuAction, so the source is autosaved before the
                            // reference screen opens.
                            MenuAction(R.id.action_reference);
                        }
                    })
                    .negativeText("Do not show again")
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Persists the opt-out. The current run still stops at the return
                            // below, and the user has to start it again.
                            SharedPreferences.Editor preferencesEditor = sharedPref.edit();
                            preferencesEditor.putBoolean("inputWarning", false);
                            preferencesEditor.commit();
                        }
                    })
                    .neutralText("Close")
                    .show();
            // Every button of the input warning ends without compiling.
            return;
        }

        // Dismissed in both network callbacks. The retry from handleConnectionFailure shows it
        // again.
        hudCompile.show();
        // The host comes from GlobalVar.getServer and may change after swapServer or resetServer.
        String website = "http://" + GlobalVar.getServer(getApplicationContext()) + "/";

        // Start time used by both callbacks to tell a resource kill from a general failure.
        final long tStart = System.currentTimeMillis();
        // Keeps the screen on while waiting for the server. Both callbacks clear the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Sends "1" for show_warning when warnings are enabled and "" otherwise. The input is
        // reread from InputActivity.currentInputUri, which also stores that URI, or makes a new
        // empty sample if it can't be read.
        AndroidNetworking.post(website+"java-ios/compile_java_dir.php")
            .addBodyParameter("show_warning", (sharedPref.getBoolean("showWarning", true))?"1":"")
            .addBodyParameter("source",contents)
            .addBodyParameter("input",loadFileUri(InputActivity.currentInputUri, false, false))
            .addBodyParameter("class",getTitle().toString().split("\\.")[0])
            .build()
            .getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    hudCompile.dismiss();
                    // Cleared before the response is parsed, so a parse failure still releases the
                    // screen.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    try {
                        Intent intent = new Intent(MainActivity.this, OutputActivity.class);
                        // Milliseconds converted to seconds. For example, 7300 ms gives 7.3.
                        double timeTaken = (System.currentTimeMillis() - tStart) / 1E3;

                        // The server's "killed" field may end with a newline, which is removed
                        // before parsing. For example, "137\n" gives 137. A missing field or text
                        // that isn't a number goes to the catch below.
                        String exitCode = response.getString("killed").replace("\n", "");
                        int exitValue = Integer.parseInt(exitCode);

                        // 0 is success. 137 counts as a resource kill only after at least 5 s; a
                        // quicker 137 or any other value is handled as a failure.
                        if (exitValue==0) {
                            // A success re-arms the single automatic retry for the next failure.
                            GlobalVar.retryConnection = true;
                            intent.putExtra("OUTPUT", response.getString("output"));
                            startActivity(intent);
                        } else if (exitValue==137 && timeTaken>=5) {
                            new MaterialDialog.Builder(MainActivity.this)
                                    .title("Error")
                                    .content("Your program is taking too much resources and has been terminated!")
                                    .positiveText("OK")
                                    .show();
                        } else {
                            // Any other exit value is handled the same as a connection problem.
                            handleConnectionFailure(contents);
                        }
                    } catch (Exception e) {
                        handleConnectionFailure(contents);
                    }
                }
                @Override
                public void onError(ANError error) {

                    // The spinner and keep-screen-on flag are released on this path just as on
                    // success.
                    hudCompile.dismiss();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    // Elapsed seconds decide whether the error looks like a server-side time
                    // limit.
                    double timeTaken = (System.currentTimeMillis() - tStart) / 1E3;
                    // Only errors arriving between 20 and 30 s, both included, are reported as a
                    // resource kill. Quicker or slower errors go to the retry logic.
                    if (timeTaken>=20 && timeTaken<=30) {
                        new MaterialDialog.Builder(MainActivity.this)
                                .title("Error")
                                .content("Your program is taking too much resources and has been terminated!")
                                .positiveText("OK")
                                .show();
                    } else {
                        handleConnectionFailure(contents);
                    }
                }
            });
    }

    /**
     * When GlobalVar.retryConnection is set, the first failure clears it and runs the same source
     * again. The next failure before any success shows the abort dialog and calls
     * GlobalVar.swapServer. For example: failure, silent retry, failure, dialog and server swap.
     */
    private void handleConnectionFailure(String contents) {
        // The flag allows one silent retry. Only a successful response sets it again.
        if (GlobalVar.retryConnection) {
            GlobalVar.retryConnection = false;
            // The retry goes through run again, so its checks, spinner and input reload all
            // repeat.
            run(contents);
        } else {
            new MaterialDialog.Builder(MainActivity.this)
                    .title("Compilation Aborted")
                    .content("Possible causes: \n\n" +
                            "⚠️ Broken internet connection \n" +
                            "⚠️ Infinite loops in your codes \n" +
                            "⚠️ Your codes require input but no appropriate input entered in the Input tab \n" +
                            "⚠️ Your codes are taking too much resources\n" +
                            "⚠️ Our servers are temporarily down. Please try again after some minutes.")
                    .cancelable(false)
                    .positiveText("OK")
                    .show();

            // Swapped after the dialog appears, so the user's next run goes to the other server,
            // until onResume resets it.
            GlobalVar.swapServer();
        }
    }

    /**
     * Applies the stored editor preferences, with defaults of 14 sp text and every feature turned
     * on. Called at creation and after the settings screen flags a change.
     */
    private void loadSettings() {
        // Text size is in scaled pixels, so it also follows the system font scale.
        mViewDataBinding.editor.getTextProcessor().setTextSize(TypedValue.COMPLEX_UNIT_SP, sharedPref.getInt("fontSize",14));
        mViewDataBinding.editor.getTextProcessor().setHighlightCurrentLine(sharedPref.getBoolean("lineHighlight", true));
        // Inverted on purpose: word wrap on means horizontal scrolling off, and the reverse.
        mViewDataBinding.editor.getTextProcessor().setHorizontallyScrolling(!sharedPref.getBoolean("wordWrap",true));
        mViewDataBinding.editor.getTextProcessor().setIndentLine(sharedPref.getBoolean("autoIndentation",true));
        mViewDataBinding.editor.setSyntaxHighlight(sharedPref.getBoolean("syntaxHighlight",true));
        mViewDataBinding.editor.getTextProcessor().setCodeCompletion(sharedPref.getBoolean("codeCompletion",true));
        mViewDataBinding.editor.getTextProcessor().setInsertBrackets(sharedPref.getBoolean("bracketCompletion",true));
    }

    /**
     * Autosaves whenever the activity goes to the background, including while pickers and other
     * screens from MenuAction are open.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Uses the same error path as a manual save, so a failed autosave shows a dialog when the
        // activity returns.
        saveFile(mViewDataBinding.editor.getText(), true);
    }

    /**
     * Reapplies editor settings only when the settings screen changed them, and always switches
     * back to the default server.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared after settings are applied, so later resumes skip reloading them.
        if (GlobalVar.settingsChanged) {
            loadSettings();
            GlobalVar.settingsChanged = false;
        }
        // Undoes any swapServer from a failed run while the activity was in the foreground.
        GlobalVar.resetServer();
    }

    /**
     * Confirms the purchase. The unlock flag is stored and the menu rebuilt only when the user
     * taps OK, which can't be skipped since the dialog isn't cancelable.
     */
    public void onProductPurchased(String productId) {
        new MaterialDialog.Builder(MainActivity.this)
                .title(getString(R.string.no_ads))
                .content(getString(R.string.no_ads_purchased))
                .cancelable(false)
                .positiveText("OK")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Local preferences instance, separate from the field, that writes only
                        // the unlock flag.
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("unlock", true);
                        editor.commit();
                        // Rebuilds the menu so onCreateOptionsMenu hides Upgrade. A loaded ad
                        // stays in memory but MenuAction won't show it once unlocked.
                        invalidateOptionsMenu();
                    }
                })
                .show();

    }

    /**
     * Nothing is released here. Ad and network callbacks keep their own references.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Ctrl shortcuts go through MenuAction, so each one autosaves first, the same as its menu
     * item. Key presses without Ctrl, or with an unmapped key, go to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode,KeyEvent event)
    {
        // keyboard shortcuts with Ctrl
        boolean ctrlPressed = event.isCtrlPressed();
        if (ctrlPressed) {
            // Handled on key release, so each shortcut fires once per release and not on key
            // repeat.
            switch (keyCode) {
                case KeyEvent.KEYCODE_O: // Ctrl + O
                    MenuAction(R.id.action_open);
                    return true;
                case KeyEvent.KEYCODE_S: // Ctrl + S
                    MenuAction(R.id.action_save);
                    return true;
                case KeyEvent.KEYCODE_R: // Ctrl + R
                    MenuAction(R.id.action_run);
                    return true;
                case KeyEvent.KEYCODE_N: // Ctrl + N
                    // Shift changes Ctrl+N from creating a file to clearing the editor, which
                    // still asks for confirmation.
                    if (event.isShiftPressed()) { // Ctrl + Shift + N
                        MenuAction(R.id.action_clear);
                    } else {
                        MenuAction(R.id.action_new);
                    }
                    return true;
                case KeyEvent.KEYCODE_I: // Ctrl + I
                    MenuAction(R.id.action_input);
                    return true;
            }
        }
        // Unhandled keys return whatever the default handling returns.
        return super.onKeyUp(keyCode, event);
    }
}
