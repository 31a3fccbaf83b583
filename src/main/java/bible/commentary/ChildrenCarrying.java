/*
 * Shows one verse as text over a background image, lets the user share a picture of it, and fills
 * an ad slot below it. onCreate takes the verse from the launch extras, then from saved state,
 * then from the verse database, and starts the ad loader that the helper's provider setting
 * selects. The loaders hand off to each other on failure and share the adAttempts counter; once it
 * passes 6, the web view page is loaded. Share buttons capture verseImageLayout as a bitmap. When
 * storage permission is missing, they ask for it and finish the share in the EasyPermissions
 * callbacks, using request codes 12 to 15. onPause and onDestroy cancel the posted ad-height check
 * and release the ad views.
 */
package bible.commentary;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.facebook.ads.Ad;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class ChildrenCarrying extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
    private final AppHelper appHelper = AppHelper.INSTANCE;

    /**
     * The view whose pixels become the shared image, so everything drawn inside it (background,
     * quote and reference) ends up in the picture.
     */
    private RelativeLayout verseImageLayout;
    private String verseText;
    private int verseNumber;
    private int chapterNumber;
    private int chapterCount;
    private int bookId;
    private int backgroundImage;
    /**
     * Read from the "ref" extra or saved state. onBackPressed treats null or empty as "no caller
     * screen" and opens HomeActivity before finishing.
     */
    private String referrer;

    //string
    private String bookName;
    private String reference;
    /**
     * Built in onCreate from the package name, "_" and the book, chapter and verse numbers joined
     * as text, then handed to saveBitmap with every share.
     */
    private String shareKey;

    private Context context;

    //default verse
    private boolean usingDefaultVerse;

    private AdView admobBannerView;
    private UnifiedNativeAdView unifiedNativeAdView;
    private WebView webView;

    //facebook
    private com.facebook.ads.NativeAd facebookNativeAd;
    private NativeAdListener facebookAdListener;
    private NativeAdLayout facebookAdContainer;
    private LinearLayout facebookAdView;
    private com.facebook.ads.MediaView facebookIconView;
    private com.facebook.ads.MediaView facebookMediaView;

    private MediaView mediaView;

    //adsattempts
    private int adAttempts = 1;

    @Override
    public boolean onSupportNavigateUp() {
        // Routes the toolbar up arrow through the same referrer check as the system back key.
        onBackPressed();
        return true;
    }

    /**
     * Dispatches on the id of the tapped view. Navigation cases break so the shared
     * overridePendingTransition at the end applies their animation. Share cases and unknown ids
     * return early, because they start no screen of their own here.
     */
    public void afterClick(View view) {
        Intent intent;
        int enterAnim = 0;
        int exitAnim = 0;

        switch (view.getId()) {
            case R.id.imgVerse:
            case R.id.bibleName:
                intent = new Intent(this, HomeActivity.class);
                startActivity(intent);
                enterAnim = R.anim.slide_in_left;
                exitAnim = R.anim.slide_out_right;
                break;
            case R.id.btn_share:
                // With permission already held, sharing runs at once with managePermissions true.
                // Otherwise the matching request code is sent, and onPermissionsGranted or
                // onPermissionsDenied later shares the same target with managePermissions false.
                if (EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareImage(verseImageLayout, true, "all");
                } else {
                    // Request code 12 stands for the general chooser; 13, 14 and 15 map to "fb",
                    // "wp" and "ig" in both permission callbacks, so the three switches must stay
                    // in step.
                    EasyPermissions.requestPermissions(buildPermissionRationale(12, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
                return;
            case R.id.btn_whats:
                if (EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareImage(verseImageLayout, true, "wp");
                } else {
                    EasyPermissions.requestPermissions(buildPermissionRationale(14, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
                return;
            case R.id.btn_face:
                if (EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareImage(verseImageLayout, true, "fb");
                } else {
                    EasyPermissions.requestPermissions(buildPermissionRationale(13, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
                return;
            case R.id.btn_ig:
                if (EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareImage(verseImageLayout, true, "ig");
                } else {
                    EasyPermissions.requestPermissions(buildPermissionRationale(15, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
                return;
            case R.id.btn_reload:
                // Reload restarts this activity. CLEAR_TOP together with the finish() below leaves
                // a single fresh instance, which repeats onCreate and so a new ad request.
                intent = new Intent(this, ChildrenCarrying.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Extras are passed only for a verse that arrived from outside, so the same verse
                // is shown again. A database verse is sent without extras so onCreate reads the
                // database anew.
                if (!usingDefaultVerse) {
                    intent.putExtra("ChapQuant", chapterCount);
                    intent.putExtra("v_text", this.verseText);
                    intent.putExtra("b_name", bookName);
                    intent.putExtra("v_number", verseNumber);
                    intent.putExtra("c_number", chapterNumber);
                    intent.putExtra("b_id", bookId);
                    // The background id is taken from the helper at this moment, not from the
                    // backgroundImage field, so the reloaded screen can show a different image.
                    intent.putExtra("imgBg", appHelper.getBackgroundImage(context));
                    intent.putExtra("ref", referrer);
                }
                startActivity(intent);
                enterAnim = android.R.anim.fade_in;
                exitAnim = android.R.anim.fade_out;
                finish();
                break;
            default:
                return;
        }

        // Reached only by the cases that break. With both values 0, the platform uses no custom
        // transition.
        overridePendingTransition(enterAnim, exitAnim);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> permissionNames) {
        // Even on denial the share goes ahead, with managePermissions false passed to saveBitmap;
        // how it stores the image without the permission is up to that helper.
        analytics.logEvent(context, "Permission", "Write external", "Denied");
        switch (requestCode) {
            case 12:
                shareImage(verseImageLayout, false, "all");
                break;
            case 13:
                shareImage(verseImageLayout, false, "fb");
                break;
            case 14:
                shareImage(verseImageLayout, false, "wp");
                break;
            case 15:
                shareImage(verseImageLayout, false, "ig");
                break;
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> permissionNames) {
        // Both callbacks use the same code-to-target mapping as afterClick; a code outside 12 to
        // 15 is logged but shares nothing.
        analytics.logEvent(context, "Permission", "Write external", "Granted");
        switch (requestCode) {
            case 12:
                shareImage(verseImageLayout, false, "all");
                break;
            case 13:
                shareImage(verseImageLayout, false, "fb");
                break;
            case 14:
                shareImage(verseImageLayout, false, "wp");
                break;
            case 15:
                shareImage(verseImageLayout, false, "ig");
                break;
        }
    }

    @Override
    public void onBackPressed() {
        boolean noRef = false;
        // A null or empty referrer means this screen was not opened from inside the app flow, so
        // going back opens HomeActivity instead of only closing.
        if (referrer == null || referrer.equals("")) {
            noRef = true;
        }
        if (noRef) {
            Intent intent = new Intent(this, HomeActivity.class);
            // CLEAR_TOP reuses an existing HomeActivity and removes anything above
            // it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK lets HomeActivity start even when this screen was opened as the root of a
            // task, for instance from outside the app.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        // The screen closes in both cases; the only difference is whether HomeActivity is opened
        // first.
        finish();

    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner. For example, 1080 px at
     * density 2.625 gives 411.43, and the int cast truncates it to 411 dp.
     */
    private AdSize buildAdaptiveBannerSize() {
        Display currentDisplay = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        currentDisplay.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void incrementAdAttempts() {
        adAttempts += 1;
    }

    /**
     * Binds the loaded native ad's assets to the child views of the inflated layout, and registers
     * the ad with its view last, after every asset view is set and filled.
     */
    private void populateUnifiedAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView nativeAdView) {

        mediaView = nativeAdView.findViewById(R.id.admobnativead_media);
        // Set other ad assets.
        nativeAdView.setMediaView(mediaView);
        nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.appinstall_headline));
        nativeAdView.setBodyView(nativeAdView.findViewById(R.id.appinstall_body));
        nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.appinstall_call_to_action));
        nativeAdView.setIconView(nativeAdView.findViewById(R.id.appinstall_app_icon));

        // With no icon asset, the first image of the ad stands in as the icon. With neither, the
        // icon view keeps whatever the layout gives it.
        if (nativeAd.getIcon() == null) {
            List<com.google.android.gms.ads.formats.NativeAd.Image> images = nativeAd.getImages();
            if (images.size() > 0) {
                ((ImageView) nativeAdView.getIconView()).setImageDrawable(images.get(0).getDrawable());
            }
        } else {
            ((ImageView) nativeAdView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
        }

        ((TextView) nativeAdView.getHeadlineView()).setText(nativeAd.getHeadline());

        // Body and call to action may be missing, so check before trying to display them.
        if (nativeAd.getBody() == null) {
            // INVISIBLE rather than GONE keeps the body's space in the layout, so the other views
            // don't shift when an ad lacks a body.
            nativeAdView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            nativeAdView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) nativeAdView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            nativeAdView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            nativeAdView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) nativeAdView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        // Assign native ad object to the native view.
        mediaView.setMediaContent(nativeAd.getMediaContent());
        // FIT_CENTER scales the main image to fit inside the media view without cropping.
        mediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
        nativeAdView.setNativeAd(nativeAd);
    }

    /**
     * Builds the rationale dialog shown before the system permission prompt. The request code
     * travels through to the EasyPermissions callbacks and decides the share target there.
     */
    private PermissionRequest buildPermissionRationale(int requestCode, String permissionName) {
        PermissionRequest.Builder builder = new PermissionRequest.Builder(this, requestCode, permissionName);
        builder.setRationale(context.getString(R.string.no_permission));
        builder.setPositiveButtonText(context.getString(R.string.exit_yes));
        builder.setNegativeButtonText(context.getString(R.string.exit_no));
        builder.setTheme(R.style.popupRationaleStyle);
        return builder.build();
    }


    /**
     * Measures the ad container once it has been laid out and picks the ad layouts and text size
     * for its height. It is posted at the end of onCreate and removed in onPause and onDestroy.
     */
    private Runnable adHeightCheckRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features can't be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Separate layouts are chosen by API level; both must provide every id looked up
            // below, since those lookups are not checked for null.
            setContentView(R.layout.hundred_water);
        } else {
            setContentView(R.layout.onesiphorus_whomsoever);
        }

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        appHelper.setupWindow(context, getWindow());

        verseImageLayout = findViewById(R.id.verseImg);
        TextView packageNameText = findViewById(R.id.pkgName);
        adContainer = findViewById(R.id.afterAds);
        final TextView verseTitle = findViewById(R.id.verseTitle);
        final TextView verseNumberText = findViewById(R.id.verseNumber);
        packageNameText.setText(context.getPackageName());

        // Defaults for a medium ad slot. The posted height check replaces them once the container
        // has a size, so an ad that loads before that check runs is inflated with these values.
        nativeAdLayoutId = R.layout.brought_covenant;
        facebookAdLayoutId = R.layout.stranger_generation;
        // The verse title size below is computed from this default of 15, because the posted
        // height check only runs after onCreate returns.
        textSize = 15;

        if (actionBar != null) {
            actionBar.hide();
        }

        // Analytics
        if (analytics != null) {
            analytics.logScreenView(ChildrenCarrying.this, "After");
        }

        SharedPreferences prefSettings = appHelper.getPreferences(context);

        boolean isPurchased = prefSettings.getBoolean("isPurchased", false);
        boolean noBanner = prefSettings.getBoolean("noBanner", false);

        // Ads are requested only with a network connection, when no purchase has been recorded and
        // the "noBanner" preference is off. Otherwise the ad slot stays empty for the whole life
        // of the screen.
        if (appHelper.isNetworkAvailable(context) && !noBanner && !isPurchased) {
            // Each provider value starts a different loader. Values 0 and 1 both start with the
            // Facebook native ad, but 0 clears the container first. Any other value starts
            // nothing.
            switch (appHelper.getAdProvider(this)) {
                case 2:
                    loadAdmobNativeAd();
                    break;
                case 1:
                    loadFacebookNativeAd();
                    break;
                case 3:
                    loadWebView();
                    break;
                case 0:
                    if (adContainer != null) {
                        adContainer.removeAllViews();
                    }
                    loadFacebookNativeAd();
                    break;
            }
        }

        Bundle bundler = getIntent().getExtras();
        // Intent extras win over saved state: an activity recreated from an intent that carried
        // extras reads them again, and saved state is used only when the intent had none.
        if (bundler != null) {
            this.verseText = bundler.getString("v_text");
            this.bookName = bundler.getString("b_name");
            this.verseNumber = bundler.getInt("v_number");
            this.chapterNumber = bundler.getInt("c_number");
            this.bookId = bundler.getInt("b_id");
            this.chapterCount = bundler.getInt("ChapQuant");
            this.backgroundImage = bundler.getInt("imgBg");
            this.referrer = bundler.getString("ref");
            bundler.getString("from");
        } else if (savedInstanceState != null) {
            this.verseText = savedInstanceState.getString("v_text");
            this.bookName = savedInstanceState.getString("b_name");
            this.verseNumber = savedInstanceState.getInt("v_number");
            this.chapterNumber = savedInstanceState.getInt("c_number");
            this.bookId = savedInstanceState.getInt("b_id");
            this.chapterCount = savedInstanceState.getInt("ChapQuant");
            this.backgroundImage = savedInstanceState.getInt("imgBg");
            this.referrer = savedInstanceState.getString("ref");
        } else {
            usingDefaultVerse = true;
            BibleDatabase database = new BibleDatabase(context);
            database.open();

            // The list positions used below are 0 verse number, 1 book id, 2 chapter, 3 book name
            // and 4 verse text, parsed from strings where numbers are needed. parseInt throws if
            // one of those entries is not a number.
            ArrayList<String> verseData = database.getVerse();
            // On an empty list every verse field keeps its default, so the title shows "null" in
            // quotes and the reference reads "null 0:0".
            if (verseData.size() > 0) {

                this.verseText = verseData.get(4);
                this.bookName = verseData.get(3);
                this.verseNumber = Integer.parseInt(verseData.get(0));
                this.chapterNumber = Integer.parseInt(verseData.get(2));
                this.bookId = Integer.parseInt(verseData.get(1));
                this.chapterCount = database.getChapterCount(this.bookId);
                this.backgroundImage = appHelper.getBackgroundImage(context);

            }
            database.close();
        }

        // Joins the parts as text with no separator. For example, book 43, chapter 3, verse 16
        // gives the package name followed by "_43316".
        this.shareKey = getPackageName() + "_" + this.bookId + this.chapterNumber + this.verseNumber;

        verseImageLayout.setBackground(appHelper.getBackgroundDrawable(context, backgroundImage));
        Animation fadeInAnimation = AnimationUtils.loadAnimation(ChildrenCarrying.this, R.anim.fade_in);
        verseImageLayout.startAnimation(fadeInAnimation);

        final String verse_text = "\"" + this.verseText + "\"";
        // For example, book "Genesis", chapter 1, verse 1 gives "Genesis 1:1". The same string is
        // also used as the text saved with the shared image.
        reference = this.bookName + " " + this.chapterNumber + ":" + this.verseNumber;
        int size = appHelper.getTextSize(textSize, verse_text);
        verseTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        verseTitle.setText(verse_text);
        verseNumberText.setText(reference);

        // The title and the reference open the verse's chapter with the same arguments, so either
        // can be tapped.
        verseTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appHelper.openChapter(context, bookName, chapterNumber, bookId, verseNumber, chapterCount, 1);
            }
        });

        verseNumberText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appHelper.openChapter(context, bookName, chapterNumber, bookId, verseNumber, chapterCount, 1);
            }
        });

        // Run one-time runnable
        adHeightCheckRunnable = new Runnable() {
            @Override
            public void run() {
                // Heights are compared in dp so the bands below mean the same on every screen
                // density.
                int heightDp = appHelper.pxToDp(context, adContainer.getHeight());
                // Four bands. Up to 150 dp uses the smallest layouts and size 9; 151 to 190 uses
                // the defaults with 12; 191 to 200 uses 13; anything taller uses the largest
                // layouts with 17. For example, a 160 dp container falls in the second band and
                // gets size 12.
                if (heightDp <= 150) {
                    nativeAdLayoutId = R.layout.balances_sink;
                    facebookAdLayoutId = R.layout.heifer_pharisees;
                    textSize = 9;
                } else if (heightDp > 150 && heightDp <= 190) {
                    nativeAdLayoutId = R.layout.brought_covenant;
                    facebookAdLayoutId = R.layout.stranger_generation;
                    textSize = 12;
                } else if (heightDp > 190 && heightDp <= 200) {
                    nativeAdLayoutId = R.layout.morning_offering;
                    facebookAdLayoutId = R.layout.inhabitants_prophets;
                    textSize = 13;
                } else {
                    textSize = 17;
                    nativeAdLayoutId = R.layout.sheminith_wall;
                    facebookAdLayoutId = R.layout.euphrates_their;
                }
            }
        };
        // Post one-time runnable
        adContainer.post(adHeightCheckRunnable);
    }

    /**
     * Draws the given view into a bitmap, lets the helper save it and return a content Uri, then
     * opens a chooser. intentPack limits the share to one app when that app is found; otherwise
     * the chooser lists every app that takes the image.
     */
    private void shareImage(View view, boolean managePermissions, String intentPack) {
        Bitmap bitmap = appHelper.getBitmapFromView(view);
        Uri uriImage = appHelper.saveBitmap(context, bitmap, managePermissions, this.reference, this.verseText,
                this.shareKey, "", true);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        // A null Uri means saving failed, and no share screen is opened.
        if (uriImage != null) {
            share.putExtra(Intent.EXTRA_STREAM, uriImage);
            share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_text));
            share.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name));

            switch (intentPack) {
                case "wp":
                    if (appHelper.isWhatsAppInstalled(context)) {
                        try {
                            if (analytics != null) {
                                analytics.logEvent(context, "After", "Share image", "Whatsapp");
                            }
                            share.setPackage("com.whatsapp");
                        } catch (android.content.ActivityNotFoundException ex) {
                        }
                    }
                    break;
                case "fb":
                    if (appHelper.isFacebookAvailable(context)) {
                        if (analytics != null) {
                            analytics.logEvent(context, "After", "Share image", "Facebook");
                        }
                        // The package names are checked in order and the first one installed
                        // becomes the target. If none is installed, no package is set and the
                        // chooser stays open to all apps.
                        String[] facebookPacks = {"com.facebook.katana", "com.facebook.orca", "com.facebook.android", "com.facebook.lite"};
                        boolean isInstalled = false;
                        for (String pack : facebookPacks) {
                            if (appHelper.isPackageInstalled(context, pack)) {
                                isInstalled = true;
                                share.setPackage(pack);
                                break;
                            }
                        }
                        if (!isInstalled) {
                            break;
                        }
                    }
                    break;
                case "ig":
                    if (appHelper.isInstagramAvailable(context)) {
                        try {
                            if (analytics != null) {
                                analytics.logEvent(context, "After", "Share image", "Instagram");
                            }
                            share.setPackage("com.instagram.android");
                        } catch (android.content.ActivityNotFoundException ex) {
                        }
                    }
                    break;
            }

            // The chooser is used even when a package is set; with one matching app the system may
            // hand the share straight to it.
            startActivity(Intent.createChooser(share, getResources().getString(R.string.share)));
        }
    }

    /**
     * First step of the failover chain. With the Google ads SDK disabled or no container, it
     * counts an attempt and tries the Facebook native ad. Each provider then hands off to the
     * other on failure. For example, with both disabled the calls run fb(1), admob(2), fb(3),
     * admob(4), fb(5), admob(6), then fb at 7 falls through to loadWebView.
     */
    private void loadAdmobNativeAd() {
        if (adAttempts <= 6) {
            if (!AppState.admobEnabled || adContainer == null) {
                incrementAdAttempts();
                loadFacebookNativeAd();
            } else {

                // An ad type of 1 requests a native ad; any other value skips straight to the
                // adaptive banner of the same SDK.
                if (appHelper.getAdmobAdType(context) == 1) {
                    AdLoader adLoader = new AdLoader.Builder(getApplicationContext(), context.getString(R.string.admob_native))
                            .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                @Override
                                public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                                    // Inflated with the layout id chosen by the height check at
                                    // the time the ad arrives, not when the request was made.
                                    unifiedNativeAdView = (UnifiedNativeAdView) getLayoutInflater()
                                            .inflate(nativeAdLayoutId, null);
                                    ChildrenCarrying.this.populateUnifiedAdView(nativeAd, unifiedNativeAdView);
                                    adContainer.addView(unifiedNativeAdView);
                                }
                            })
                            .withAdListener(new com.google.android.gms.ads.AdListener() {
                                @Override
                                public void onAdFailedToLoad(LoadAdError errorCode) {
                                    // Removes any native view from an earlier load before falling
                                    // back to the banner, after counting the failed attempt.
                                    adContainer.removeView(unifiedNativeAdView);
                                    analytics.logEvent(context, "Admob", "Native", "Error: " + errorCode.toString());
                                    incrementAdAttempts();
                                    loadAdmobBanner();
                                }

                                @Override
                                public void onAdClicked() {
                                    analytics.logEvent(context, "Admob", "Native", "Click");
                                }

                                @Override
                                public void onAdClosed() {
                                    analytics.logEvent(context, "Admob", "Native", "Closed");
                                }
                            })
                            .withNativeAdOptions(new NativeAdOptions.Builder()
                                    // Methods in the NativeAdOptions.Builder class can be
                                    // used here to specify individual options settings.
                                    .setImageOrientation(NativeAdOptions.ORIENTATION_PORTRAIT)
                                    .build())
                            .build();

                    AdRequest.Builder builder = new AdRequest.Builder();
                    // The last known location, when there is one, is attached to the request.
                    if (AppState.lastLocation != null) {
                        builder.setLocation(AppState.lastLocation);
                    }

                    adLoader.loadAd(builder.build());
                } else {
                    loadAdmobBanner();
                }
            }
        } else {
            loadWebView();
        }

    }

    /**
     * Banner step of the chain, reached after a native failure or when native ads are not
     * selected. A banner load error counts an attempt and moves on to the Facebook native ad.
     */
    private void loadAdmobBanner() {
        if (adAttempts <= 6) {
            if (!AppState.admobEnabled || adContainer == null) {
                loadFacebookNativeAd();
            } else {
                admobBannerView = new AdView(getApplicationContext());
                AdSize adSize = buildAdaptiveBannerSize();
                admobBannerView.setAdSize(adSize);
                admobBannerView.setAdUnitId(context.getString(R.string.admob_banner));
                AdRequest.Builder builder = new AdRequest.Builder();
                if (AppState.lastLocation != null) {
                    builder.setLocation(AppState.lastLocation);
                }
                // Centres the banner, which is sized to the screen width and may be narrower than
                // the container.
                adContainer.setGravity(Gravity.CENTER);
                adContainer.addView(admobBannerView);
                admobBannerView.loadAd(builder.build());
                admobBannerView.setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Takes the failed banner out of the container so the next provider's view
                        // doesn't stack under an empty slot.
                        adContainer.removeView(admobBannerView);
                        analytics.logEvent(context, "Admob", "Banner", "Error: " + loadAdError.toString());
                        incrementAdAttempts();
                        loadFacebookNativeAd();
                    }

                    @Override
                    public void onAdOpened() {

                    }

                    @Override
                    public void onAdClicked() {
                        analytics.logEvent(context, "Admob", "Banner", "Click");
                    }

                    @Override
                    public void onAdLeftApplication() {

                    }

                    @Override
                    public void onAdClosed() {
                        analytics.logEvent(context, "Admob", "Banner", "Closed");
                    }
                });
            }
        } else {
            loadWebView();
        }
    }

    /**
     * Facebook step of the chain. If the SDK's app is unavailable, the provider is disabled or
     * there is no container, it counts an attempt and goes back to the Google native ad; otherwise
     * it requests a native ad and fills it in from the listener.
     */
    private void loadFacebookNativeAd() {
        if (adAttempts <= 6) {
            if (!appHelper.isFacebookAvailable(this) || !AppState.facebookEnabled || adContainer == null) {
                incrementAdAttempts();
                loadAdmobNativeAd();
            } else {

                facebookNativeAd = new com.facebook.ads.NativeAd(this, getString(R.string.fb_native));
                // Set a listener to get notified on changes or when the user interact with the ad.
                facebookAdListener = new NativeAdListener() {
                    @Override
                    public void onMediaDownloaded(Ad ad) {
                        // Native ad finished downloading all assets
                    }

                    @Override
                    public void onError(Ad ad, com.facebook.ads.AdError adError) {
                        analytics.logEvent(context, "Facebook", "Native", "Error: " + adError.getErrorMessage());
                        adContainer.removeView(facebookAdView);
                        incrementAdAttempts();
                        loadAdmobNativeAd();
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        if (facebookNativeAd != null) {
                            // Clears any earlier registration before new views are bound to the
                            // same ad object.
                            facebookNativeAd.unregisterView();

                            // Add the Ad view into the ad container.
                            facebookAdContainer = findViewById(R.id.native_banner_ad_container);
                            facebookAdContainer.setVisibility(View.VISIBLE);
                            LayoutInflater inflater = LayoutInflater.from(ChildrenCarrying.this);
                            // Inflate the Ad view.
                            facebookAdView = (LinearLayout) inflater.inflate(facebookAdLayoutId, facebookAdContainer, false);

                            if (facebookAdView == null || facebookAdContainer == null) {
                                return;
                            }

                            facebookAdContainer.addView(facebookAdView);

                            facebookIconView = facebookAdView.findViewById(R.id.native_ad_icon);
                            TextView title = facebookAdView.findViewById(R.id.native_ad_title);
                            TextView body = facebookAdView.findViewById(R.id.native_ad_body);
                            facebookMediaView = facebookAdView.findViewById(R.id.native_ad_media);
                            Button actionButton = facebookAdView.findViewById(R.id.native_ad_call_to_action);

                            // Set the Text.
                            title.setText(facebookNativeAd.getAdvertiserName());
                            body.setText(facebookNativeAd.getAdBodyText());
                            actionButton.setText(facebookNativeAd.getAdCallToAction());

                            LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
                            // The ad choices icon is built for this ad and placed first in its own
                            // container after earlier icons are cleared, so a second load doesn't
                            // leave two icons.
                            AdOptionsView adOptionsView = new AdOptionsView(ChildrenCarrying.this, facebookNativeAd, facebookAdContainer);
                            adOptionsView.setIconColor(ContextCompat.getColor(context, R.color.colorPrimary));
                            adOptionsView.setSingleIcon(true);
                            adOptionsView.setIconSizeDp(15);
                            adChoicesContainer.removeAllViews();
                            adChoicesContainer.addView(adOptionsView, 0);

                            // Create a list of clickable views
                            List<View> clickableViews = new ArrayList<>();
                            clickableViews.add(facebookIconView);
                            clickableViews.add(title);
                            clickableViews.add(body);
                            clickableViews.add(actionButton);

                            // Only the icon, title, body and action button are registered as
                            // clickable; other parts of the inflated layout do not open the ad.
                            facebookNativeAd.registerViewForInteraction(
                                    facebookAdView,
                                    facebookMediaView,
                                    facebookIconView,
                                    clickableViews);
                        } else {
                            // A callback with no stored ad falls back to the Google native ad
                            // without counting an attempt.
                            analytics.logEvent(context, "Facebook", "Native", "Error: null onAdLoaded");
                            adContainer.removeView(facebookAdView);
                            loadAdmobNativeAd();
                        }
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        analytics.logEvent(context, "Facebook", "Native", "Click");
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        // Native ad impression
                    }
                };

                // Request an ad
                facebookNativeAd.loadAd(facebookNativeAd.buildLoadAdConfig().withAdListener(facebookAdListener).build());
            }
        } else {
            loadWebView();
        }
    }

    /**
     * Last step of the chain, also chosen directly by provider value 3. It shows the app's hosted
     * page in the iframe_view web view, and only while a network connection is present.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebView() {
        if (appHelper.isNetworkAvailable(this)) {
            webView = findViewById(R.id.iframe_view);
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Hardware layers on KitKat and later, software layers below; the layer type
                    // decides how the web view's content is rendered.
                    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                WebSettings webSettings = webView.getSettings();
                // Enables the third-party cookies in Android WebView
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Third-party cookies have a per-WebView switch only from Lollipop on, so
                    // older versions keep the platform default.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                }
                // enable javascript
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setAppCacheEnabled(true);

                webSettings.setDomStorageEnabled(true);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);


                webSettings.setSupportMultipleWindows(true);
                webView.setWebViewClient(new WebViewClient() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Web and market links are handed off instead of loading inside the banner
                        if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://"))) {
                            appHelper.openUrl(context, url);
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                // The page address is the server_url string, then "a/", the package name and
                // ".banner.html", so each app package gets its own page.
                webView.loadUrl(getResources().getString(R.string.server_url) + "a/" + getPackageName() + ".banner.html");
            }
        }
    }

    /**
     * Releases every ad and web view this screen may have created; each step checks for null
     * because only the views of the providers that ran exist.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (unifiedNativeAdView != null) {
            unifiedNativeAdView.destroy();
        }
        if (admobBannerView != null) {
            admobBannerView.destroy();
        }
        if (webView != null) {
            webView.destroy();
        }
        if (mediaView != null) {
            mediaView.removeAllViews();
        }
        if (adContainer != null) {
            // Removing the posted check stops it from touching the container after the screen is
            // gone.
            adContainer.removeCallbacks(adHeightCheckRunnable);
        }

        if (adContainer != null) {
            adContainer.removeAllViews();
        }
        if (facebookNativeAd != null) {
            facebookNativeAd.destroy();
            facebookNativeAd.unregisterView();
            // Clearing the fields after release keeps onAdLoaded's null check from binding a
            // destroyed ad.
            facebookNativeAd = null;
        }
        if (facebookAdContainer != null) {
            facebookAdContainer.removeAllViews();
            facebookAdContainer = null;
        }
        if (facebookAdListener != null) {
            facebookAdListener = null;
        }
        if (facebookIconView != null) {
            facebookIconView.destroy();
        }
        if (facebookMediaView != null) {
            facebookMediaView.destroy();
        }
    }

    @Override
    public void onPause() {
        // The web view is paused only while a network connection exists, in the same way as
        // onResume, so the pause and resume calls pair up when connectivity doesn't change.
        if (appHelper.isNetworkAvailable(this)) {
            if (webView != null) {
                webView.onPause();
            }
        }
        if (admobBannerView != null) {
            admobBannerView.pause();
        }
        if (adContainer != null) {
            // If the screen pauses before the height check has run, the check is dropped and
            // onResume doesn't post it again, so the default layouts and size 15 stay in use.
            adContainer.removeCallbacks(adHeightCheckRunnable);
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // EasyPermissions receives the raw result here and turns it into onPermissionsGranted or
        // onPermissionsDenied with the original request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onResume() {
        // Resumes what onPause paused, before the superclass call, which mirrors onPause's order.
        if (admobBannerView != null) {
            admobBannerView.resume();
        }
        if (appHelper.isNetworkAvailable(this)) {
            if (webView != null) {
                webView.onResume();
            }
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ChapQuant", this.chapterCount);
        outState.putString("v_text", this.verseText);
        outState.putString("b_name", this.bookName);
        outState.putInt("v_number", this.verseNumber);
        outState.putInt("c_number", this.chapterNumber);
        outState.putInt("b_id", this.bookId);
        outState.putInt("imgBg", this.backgroundImage);
        outState.putString("ref", this.referrer);
    }

    /**
     * Layout used for Google native ads, chosen by the height check; read when the ad arrives.
     */
    private int nativeAdLayoutId;
    /**
     * Holds whichever ad view or banner is loaded; it is also the view measured by the height
     * check, and every loader treats null as a reason to skip.
     */
    private LinearLayout adContainer;
    private int facebookAdLayoutId;
    /**
     * Starts at 15 in onCreate and is set to 9, 12, 13 or 17 by the height check.
     */
    private int textSize;

}
