/*
 * Shows one chapter as a list of verses and lets the reader mark, favourite, annotate, share, copy
 * and listen to them. onCreate reads the book, chapter and optional verse from the launching
 * intent and starts loader 112, whose cursor feeds a SimpleCursorAdapter. Every action that
 * changes a verse restarts that same loader, so rows are redrawn from the database. Text-to-speech
 * is built fresh in each onResume and released in onPause, onStop, onBackPressed and onDestroy. A
 * footer ad is chosen once in onCreate and passes along a chain of ad networks on failure.
 * Preferences carry the display switches across recreate() and hold the verse picked for the mark
 * sheet.
 */
package bible.commentary;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ChapterActivity extends BaseActivity implements SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Speaker icon whose tint shows speech state: primary when idle or stopped, black once speech
     * is queued, gray while the search view is expanded.
     */
    private ImageView soundIcon;
    /**
     * Null from releaseTts until the next onResume builds a new engine; speech paths are gated by
     * ttsReady, which is cleared alongside it.
     */
    private TextToSpeech textToSpeech;
    private Context context;
    private MediaView mediaView;
    private LinearLayout adLayout;
    private LinearLayout nativeAdView;
    private LinearLayout menuTop;
    private NativeBannerAd fbNativeBanner;
    private NativeAdLayout fbNativeAdLayout;
    private UnifiedNativeAdView admobNativeAdView;
    private AdView admobBanner;
    private WebView iframeBanner;
    private TextView titleView;
    /**
     * Zero means the layout's default sizes; a positive value drives the header, number, text,
     * comment and note sizes as fixed offsets from it.
     */
    private int fontSize;
    private BibleDatabase verseDatabase;
    private BottomSheetDialog bottomSheet;
    /**
     * Boxed values filled from the intent extras. Two of them must be compared with equals,
     * because == between two Integer objects compares references rather than numbers.
     */
    private Integer bookId;
    private Integer bookIndex;
    private Integer verseNumber;
    private Integer chapterNumber;
    private Integer chapterCount;
    /**
     * 1 when the chapter was opened for the daily verse, which turns on that verse's highlight;
     * any non-zero value also makes chapter navigation finish this instance.
     */
    private Integer isDailyVerse;
    private SharedPreferences prefs;
    private String translationCode;
    private SimpleCursorAdapter adapter;
    private ListView listView;
    private RelativeLayout loadingLayout;
    private int imageBackground;
    /**
     * Read from preferences with default 0; it is the upper bound that next-chapter navigation
     * checks before moving to the following book.
     */
    private int bookTotal;
    private boolean showComments;
    private boolean showNotes;
    private boolean showNumbers;
    /**
     * Set only by a successful onInit and cleared by releaseTts; speakChapter and speakVerse do
     * nothing while it is false.
     */
    private boolean ttsReady;
    /**
     * True between expanding and collapsing the search action view; speech is refused while it is
     * set, because the adapter may then hold a filtered cursor.
     */
    private boolean searchActive;
    private String bookName;
    private String audioLanguage;
    private String audioVoices;
    /**
     * Hold the rate and pitch factors computed in onResume from the preference values, stored here
     * for onInit to apply.
     */
    private double audioSpeed;
    private double audioPitch;
    private AppCompatActivity activity;
    private SpeechProgressListener speechListener;
    private ImageView commentsIcon;
    private ImageView notesIcon;
    private ImageView numbersIcon;
    private int colorWhite;
    private int colorBlack;
    private int colorMark;
    private int colorHighlight;
    private int colorYellow;
    /**
     * Counts ad attempts along the fallback chain, starting at 1. Each network method serves only
     * while the count is at most 6 and otherwise ends in the iframe banner.
     */
    private int adAttempts = 1;
    /**
     * These helpers are built at field-initialisation time with this activity, before onCreate
     * runs, so their constructors receive an activity whose views do not exist yet.
     */
    private final FontSizeDialog fontHelper = new FontSizeDialog(this);
    private final ChapterPickerDialog chapterHelper = new ChapterPickerDialog(this);
    private final NoteDialogHelper notesHelper = new NoteDialogHelper(this);
    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
    private final AppHelper helper = AppHelper.INSTANCE;
    /**
     * The five cursor columns are bound in order to the five view ids below: _id to ver_id, numero
     * to ver_numero and so on. Reordering one array without the other binds the wrong values.
     * getView and the click handlers read the ids, marks and numbers back from these TextViews.
     */
    private final String[] projection = {"_id", "numero", "texto", "mark", "bis"};
    private final int[] viewIds = {R.id.ver_id, R.id.ver_numero, R.id.ver_texto, R.id.ver_mark, R.id.ver_bis};

    /**
     * Binds a loaded AdMob unified native ad into the given inflated view. Each asset view is
     * registered with the ad view, and its content is filled or hidden before the ad itself is
     * attached.
     */
    private void fillNativeAdView(UnifiedNativeAd ad, UnifiedNativeAdView adView) {
        mediaView = adView.findViewById(R.id.admobnativead_media);
        adView.setMediaView(mediaView);
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        // With no icon asset, the first image of the ad stands in as the icon; with no images
        // either, the icon view keeps whatever the layout gives it.
        if (ad.getIcon() == null) {
            List<NativeAd.Image> images = ad.getImages();
            if (images.size() > 0) {
                ((ImageView) adView.getIconView()).setImageDrawable(images.get(0).getDrawable());
            }
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());
        }
        ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
        if (ad.getBody() == null) {
            // Invisible keeps the space, so the layout does not shift.
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(ad.getBody());
        }
        // As with the body, a missing call-to-action is made INVISIBLE, not GONE, so the row keeps
        // its height.
        if (ad.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(ad.getCallToAction());
        }
        // setNativeAd comes last, after every asset view is assigned and filled, so the views the
        // ad registers already hold its content.
        adView.setNativeAd(ad);
    }

    /**
     * The only place the fallback counter is raised; the failure callbacks call it before handing
     * over to the next network.
     */
    private void incrementAdAttempts() {
        adAttempts++;
    }

    // Each ad network falls back to another one on failure; after six attempts the iframe banner is used.
    private void loadAdmobBanner() {
        // Trace from a count of 1: each counted failure adds 1, and once the count reaches 7 this
        // branch goes straight to the iframe banner instead of asking another network.
        if (adAttempts <= 6) {
            if (AppState.admobEnabled && adLayout != null) {
                // The banner is built on the application context, not the activity, and is
                // destroyed in onDestroy.
                admobBanner = new AdView(context.getApplicationContext());
                // Width comes from getBannerAdSize, so the adaptive banner matches the current
                // screen width in dp.
                admobBanner.setAdSize(getBannerAdSize());
                admobBanner.setAdUnitId(getString(R.string.admob_banner));
                adLayout.setGravity(Gravity.CENTER);
                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                // The last known location, when present, is attached to the request; a null
                // location simply leaves the request without one.
                if (AppState.lastLocation != null)
                    adRequestBuilder.setLocation(AppState.lastLocation);
                // The banner view is added to the footer before the load begins, so a failed load
                // must remove it again, which onAdFailedToLoad does.
                adLayout.addView(admobBanner);
                admobBanner.loadAd(adRequestBuilder.build());
                admobBanner.setAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        analytics.logEvent(context, "Admob", "Banner", "Click");
                    }

                    @Override
                    public void onAdClosed() {
                        analytics.logEvent(context, "Admob", "Banner", "Closed");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        // On failure the empty banner is taken out, the error is logged, the
                        // counter rises and Facebook native is tried next.
                        adLayout.removeView(admobBanner);
                        analytics.logEvent(context, "Admob", "Banner", "Error: " + error.toString());
                        incrementAdAttempts();
                        loadFacebookNative();
                    }

                    @Override
                    public void onAdLeftApplication() {
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdLoaded() {
                    }
                });
            } else {
                // With AdMob disabled or no footer layout, this hands straight to Facebook native
                // without raising the counter.
                loadFacebookNative();
            }
        } else {
            loadIframeBanner();
        }
    }

    /**
     * Turns the screen width from pixels into dp for an adaptive anchored banner. For example,
     * 1080 px at density 2.625 gives 411 dp, since the int cast drops the fraction.
     */
    private AdSize getBannerAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int widthPixels = outMetrics.widthPixels;
        float widthDpi = outMetrics.density;
        int adWidth = (int) (widthPixels / widthDpi);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @SuppressLint("InflateParams")
    private void loadAdmobNative() {
        if (adAttempts <= 6) {
            if (AppState.admobEnabled && adLayout != null) {
                // Ad type 1 asks for a native ad; any other type goes to the banner without
                // counting an attempt.
                if (helper.getAdmobAdType(context) == 1) {
                    AdLoader adLoader = new AdLoader.Builder(context.getApplicationContext(), getString(R.string.admob_native))
                            .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                @Override
                                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                    // The native layout is inflated only when an ad arrives, with
                                    // no parent, and is then appended to the footer.
                                    admobNativeAdView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.sight_israel, null);
                                    fillNativeAdView(unifiedNativeAd, admobNativeAdView);
                                    adLayout.addView(admobNativeAdView);
                                }
                            })
                            .withAdListener(new AdListener() {
                                @Override
                                public void onAdClicked() {
                                    analytics.logEvent(context, "Admob", "Native", "Click");
                                }

                                @Override
                                public void onAdClosed() {
                                    analytics.logEvent(context, "Admob", "Native", "Closed");
                                }

                                @Override
                                public void onAdFailedToLoad(LoadAdError adError) {
                                    // A failed native load removes the native view, counts the
                                    // attempt and falls back to the AdMob banner.
                                    adLayout.removeView(admobNativeAdView);
                                    analytics.logEvent(context, "Admob", "Native", "Error: " + adError.toString());
                                    incrementAdAttempts();
                                    loadAdmobBanner();
                                }
                            })
                            .withNativeAdOptions(new NativeAdOptions.Builder().setImageOrientation(NativeAdOptions.ORIENTATION_PORTRAIT).build())
                            .build();
                    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                    if (AppState.lastLocation != null) adRequestBuilder.setLocation(AppState.lastLocation);
                    adLoader.loadAd(adRequestBuilder.build());
                } else {
                    loadAdmobBanner();
                }
            } else {
                // With AdMob off, this counts an attempt and moves on to Facebook, so the chain
                // cannot loop without the counter rising.
                incrementAdAttempts();
                loadFacebookNative();
            }
        } else {
            loadIframeBanner();
        }
    }

    private void loadFacebookNative() {
        if (adAttempts <= 6) {
            // Facebook is tried only when the helper reports it available, the app-wide switch is
            // on and the footer layout exists; otherwise the attempt is counted and AdMob native
            // is next.
            if (helper.isFacebookAvailable(this) && AppState.facebookEnabled && adLayout != null) {
                fbNativeBanner = new NativeBannerAd(context.getApplicationContext(), getString(R.string.fb_native));
                NativeAdListener fbNativeAdListener = new NativeAdListener() {
                    @Override
                    public void onMediaDownloaded(Ad ad) {
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        analytics.logEvent(context, "Facebook", "Native", "Error: " + adError.getErrorMessage());
                        // On error the inflated Facebook view, if any, is removed before counting
                        // the attempt and trying AdMob native.
                        adLayout.removeView(nativeAdView);
                        incrementAdAttempts();
                        loadAdmobNative();
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        if (fbNativeBanner != null) {
                            // Any earlier view registration is dropped before the new ad view is
                            // built and registered at the end of this block.
                            fbNativeBanner.unregisterView();
                            fbNativeAdLayout = findViewById(R.id.native_banner_ad_container);
                            fbNativeAdLayout.setVisibility(View.VISIBLE);
                            LayoutInflater inflater = LayoutInflater.from(ChapterActivity.this);
                            // Inflated with attachToRoot false, so the container receives the view
                            // only through the explicit addView below.
                            nativeAdView = (LinearLayout) inflater.inflate(R.layout.nazareth_hasted, fbNativeAdLayout, false);
                            if (nativeAdView != null && fbNativeAdLayout != null) {
                                fbNativeAdLayout.addView(nativeAdView);
                                com.facebook.ads.MediaView nativeAdIcon = nativeAdView.findViewById(R.id.native_ad_icon);
                                TextView nativeAdTitle = nativeAdView.findViewById(R.id.native_ad_title);
                                TextView nativeAdBody = nativeAdView.findViewById(R.id.native_ad_body);
                                Button nativeAdCallToAction = nativeAdView.findViewById(R.id.native_ad_call_to_action);
                                nativeAdTitle.setText(fbNativeBanner.getAdvertiserName());
                                nativeAdBody.setText(fbNativeBanner.getAdBodyText());
                                nativeAdCallToAction.setText(fbNativeBanner.getAdCallToAction());
                                LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
                                AdOptionsView adOptionsView = new AdOptionsView(ChapterActivity.this, fbNativeBanner, fbNativeAdLayout);
                                adOptionsView.setIconColor(ContextCompat.getColor(context, R.color.colorPrimary));
                                adOptionsView.setSingleIcon(true);
                                adOptionsView.setIconSizeDp(14);
                                // The ad-choices container is emptied first, so repeated loads
                                // leave exactly one options icon at index 0.
                                adChoicesContainer.removeAllViews();
                                adChoicesContainer.addView(adOptionsView, 0);
                                List<View> clickableViews = new ArrayList<>();
                                clickableViews.add(nativeAdIcon);
                                clickableViews.add(nativeAdTitle);
                                clickableViews.add(nativeAdBody);
                                clickableViews.add(nativeAdCallToAction);
                                // Only these four views respond to clicks as ad interactions; the
                                // icon MediaView is also passed as the ad's icon view.
                                fbNativeBanner.registerViewForInteraction(nativeAdView, nativeAdIcon, clickableViews);
                            }
                        } else {
                            // Reached when the banner field is null at load time. It logs, removes
                            // the view and tries AdMob native without raising the counter.
                            analytics.logEvent(context, "Facebook", "Native", "Error: null onAdLoaded");
                            adLayout.removeView(nativeAdView);
                            loadAdmobNative();
                        }
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        analytics.logEvent(context, "Facebook", "Native", "Click");
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }
                };
                // The listener is attached through the load configuration, so it must be fully
                // built before this call.
                fbNativeBanner.loadAd(fbNativeBanner.buildLoadAdConfig().withAdListener(fbNativeAdListener).build());
            } else {
                incrementAdAttempts();
                loadAdmobNative();
            }
        } else {
            loadIframeBanner();
        }
    }

    /**
     * Shows a server-hosted HTML banner in a WebView. It is used for provider 3 and as the end of
     * the fallback chain.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadIframeBanner() {
        // The iframe runs only when helper.canShowAds agrees, even when it is reached as the end of
        // the fallback chain.
        if (helper.canShowAds(this)) {
            iframeBanner = findViewById(R.id.iframe_banner);
            if (iframeBanner != null) {
                iframeBanner.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Hardware layers from KitKat on, software layers below it.
                    iframeBanner.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    iframeBanner.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                WebSettings webSettings = iframeBanner.getSettings();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Third-party cookies need a per-WebView opt-in from Lollipop on; older
                    // versions have no such call.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(iframeBanner, true);
                }
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setAppCacheEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setSupportMultipleWindows(true);
                iframeBanner.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // http, https and market links are handed to helper.openUrl and true stops
                        // the WebView from loading them itself. Any other scheme, or a null URL,
                        // returns false and loads inside the banner.
                        if (url != null
                                && (url.startsWith("http://")
                                || url.startsWith("https://")
                                || url.startsWith("market://"))) {
                            helper.openUrl(context, url);
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                // The page address is server_url, then "a/", then the package name, then
                // ".banner.html".
                iframeBanner.loadUrl(getResources().getString(R.string.server_url) + "a/" + getPackageName() + ".banner.html");
            }
        }
    }

    /**
     * The engine is stopped, then shut down, then set to null, so later calls see null instead of
     * a shut-down engine, and speech waits until the next engine's onInit reports ready. This runs
     * from onPause, onStop, onBackPressed and onDestroy, and the null checks make repeat calls no-ops.
     */
    private void releaseTts() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        ttsReady = false;
        if (speechListener != null) {
            speechListener = null;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * The selected verse is parked in the preferences because the sheet buttons reach
     * onColorClick with only the clicked view. The id, list position, prior background colour,
     * number and text are all read back there.
     */
    public void showMarkSheet(String verId, int position, int color, String verNum, String verText) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ver_id_color", verId);
        editor.putInt("ver_position_color", position);
        editor.putInt("ver_prior_color", color);
        editor.putString("ver_number", verNum);
        editor.putString("ver_text", verText);
        editor.apply();
        int layoutId;
        // The sheet layout depends on the platform version: one layout from Lollipop on, another
        // below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutId = R.layout.covenant_tears;
        } else {
            layoutId = R.layout.brethren_hosts;
        }
        View sheetContent = getLayoutInflater().inflate(layoutId, null);
        // A fresh dialog is built on every call; the field keeps the newest one so onColorClick
        // can dismiss it.
        bottomSheet = new BottomSheetDialog(this);
        bottomSheet.setContentView(sheetContent);
        bottomSheet.show();
    }

    /**
     * Flips the stored showNotes switch and recreates the activity, so onCreate reads the new
     * value and getView shows or hides notes. For example, with showNotes true it stores false.
     */
    public void toggleNotes() {
        boolean show = true;
        if (showNotes) {
            show = false;
            // The tint is set only when turning notes off, just before recreate rebuilds the
            // screen from the stored switch.
            notesIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
        }
        prefs.edit().putBoolean("showNotes", show).apply();
        recreate();
    }

    /**
     * Opens the neighbouring chapter as a new ChapterActivity, crossing into the adjacent book at
     * either end. It also saves the target chapter under "last" plus the book name. Directions
     * other than "prev" and "next" do nothing.
     */
    public void navigateChapter(String direction) {
        int targetBook;
        String targetBookName;
        int maxChapters;
        Intent chapIntent;
        switch (direction) {
            case "prev":
                // Speech is stopped first, so the old chapter does not keep playing over the new
                // one.
                if (textToSpeech != null) {
                    if (textToSpeech.isSpeaking()) {
                        textToSpeech.stop();
                    }
                }
                // At chapter 1, "prev" moves to the previous book's last chapter. For example,
                // book 5 chapter 1 goes to book 4 with Chap and ChapQuant both set to book 4's
                // chapter count.
                if (chapterNumber == 1) {
                    targetBook = bookId - 1;
                    // Book 1 chapter 1 has no predecessor: the computed book 0 ends the method
                    // with nothing saved or started.
                    if (targetBook == 0) {
                        return;
                    }
                    // The target book's name is read from the database and passed through
                    // helper.formatText, and the result is both the preference key suffix and the
                    // title shown.
                    targetBookName = helper.formatText(verseDatabase.getBookName(targetBook), translationCode);
                    maxChapters = verseDatabase.getChapterCount(targetBook);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("last" + targetBookName, String.valueOf(maxChapters));
                    editor.apply();
                    chapIntent = new Intent(this, ChapterActivity.class);
                    chapIntent.putExtra("Book", targetBook);
                    chapIntent.putExtra("Chap", maxChapters);
                    chapIntent.putExtra("ChapQuant", maxChapters);
                    chapIntent.putExtra("BookName", targetBookName);
                    // A daily-verse instance finishes itself before starting the next, so it is
                    // not left on the back stack; a normal instance stays underneath.
                    if (isDailyVerse != 0) finish();
                    startActivity(chapIntent);
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("last" + bookName, String.valueOf(chapterNumber - 1));
                    editor.apply();
                    chapIntent = new Intent(this, ChapterActivity.class);
                    chapIntent.putExtra("Book", bookId);
                    chapIntent.putExtra("Chap", chapterNumber - 1);
                    chapIntent.putExtra("ChapQuant", chapterCount);
                    chapIntent.putExtra("BookName", bookName);
                    if (isDailyVerse != 0) finish();
                    startActivity(chapIntent);
                }
                // The slide animation is applied after startActivity so it governs that
                // transition: left-to-right for "prev", the mirror for "next".
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            case "next":
                if (textToSpeech != null) {
                    if (textToSpeech.isSpeaking()) {
                        textToSpeech.stop();
                    }
                }
                // equals compares the boxed values. On the last chapter, "next" goes to chapter 1
                // of the following book.
                if (chapterNumber.equals(chapterCount)) {
                    targetBook = bookId + 1;
                    // Past bookTotal there is no following book, so nothing happens.
                    if (targetBook > bookTotal) {
                        return;
                    }
                    targetBookName = helper.formatText(verseDatabase.getBookName(targetBook), translationCode);
                    maxChapters = verseDatabase.getChapterCount(targetBook);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("last" + targetBookName, String.valueOf(1));
                    editor.apply();
                    chapIntent = new Intent(this, ChapterActivity.class);
                    chapIntent.putExtra("Book", targetBook);
                    chapIntent.putExtra("Chap", 1);
                    chapIntent.putExtra("ChapQuant", maxChapters);
                    chapIntent.putExtra("BookName", targetBookName);
                    if (isDailyVerse != 0) finish();
                    startActivity(chapIntent);
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("last" + bookName, String.valueOf(chapterNumber + 1));
                    editor.apply();
                    chapIntent = new Intent(this, ChapterActivity.class);
                    chapIntent.putExtra("Book", bookId);
                    chapIntent.putExtra("Chap", chapterNumber + 1);
                    chapIntent.putExtra("ChapQuant", chapterCount);
                    chapIntent.putExtra("BookName", bookName);
                    if (isDailyVerse != 0) finish();
                    startActivity(chapIntent);
                }
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
        }
    }

    /**
     * Toggles whole-chapter speech. If the engine is speaking it stops; otherwise it queues the
     * "book chapter" title, then every verse text of the given cursor.
     */
    public void speakChapter(Cursor cursor) {
        if (analytics != null)
            analytics.logEvent(context, "Chapter", "TTS", bookName + " " + chapterNumber);
        // A low-volume hint is shown before the gate, so it appears even when speech is then
        // refused.
        if (helper.isVolumeLow(context)) {
            helper.showMessage(context, findViewById(android.R.id.content),
                    String.valueOf(getResources().getText(R.string.volume_up)), "SHORT");
        }
        // Nothing is spoken before the engine reports ready or while a search filter is active.
        if (ttsReady && !searchActive) {
            HashMap<String, String> params = new HashMap<>();
            // Only the verse utterances carry this id; the title is queued with null params.
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id");
            if (textToSpeech != null && textToSpeech.isSpeaking()) {
                textToSpeech.stop();
                soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
            } else {
                soundIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
                // QUEUE_ADD appends rather than replacing. The order is the title, 1000 ms of
                // silence, then each verse followed by 800 ms of silence.
                textToSpeech.speak(bookName + " " + chapterNumber, TextToSpeech.QUEUE_ADD, null);
                textToSpeech.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
                // A null or closed cursor still lets the title play, with no verses after it.
                if (cursor != null && !cursor.isClosed()) {
                    if (cursor.moveToFirst()) {
                        do {
                            // Verses are read by the "texto" column name, so the loader's cursor
                            // must expose that column.
                            String newString = cursor.getString(cursor.getColumnIndex("texto"));
                            textToSpeech.speak(newString, TextToSpeech.QUEUE_ADD, params);
                            textToSpeech.playSilence(800, TextToSpeech.QUEUE_ADD, null);
                        } while (cursor.moveToNext());
                    }
                }
            }
        }
    }

    /**
     * Hides the loading overlay and shows the new rows. swapCursor hands back the old cursor
     * without closing it, leaving the loader that owns it to manage it.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        loadingLayout.setVisibility(View.INVISIBLE);
        adapter.swapCursor(cursor);
    }

    /**
     * Same pattern as toggleNotes for the commentaries switch: store the flipped value, then
     * recreate so onCreate and getView pick it up.
     */
    public void toggleComments() {
        boolean show = true;
        if (showComments) {
            show = false;
            commentsIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
        }
        prefs.edit().putBoolean("showComments", show).apply();
        recreate();
    }

    /**
     * Same pattern for verse numbers. getView hides numbers with INVISIBLE, so the row layout does
     * not change width.
     */
    public void toggleNumbers() {
        boolean show = true;
        if (showNumbers) {
            show = false;
            numbersIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
        }
        prefs.edit().putBoolean("showNumbers", show).apply();
        recreate();
    }

    /**
     * Toggles speech for one verse. A running utterance is stopped; otherwise it queues "book
     * chapter verse", a 1000 ms pause and the verse text, for example "John 3 16".
     */
    public void speakVerse(String verText, String verNum) {
        if (helper.isVolumeLow(context)) {
            helper.showMessage(context, findViewById(android.R.id.content),
                    String.valueOf(getResources().getText(R.string.volume_up)), "SHORT");
        }
        if (ttsReady && !searchActive) {
            HashMap<String, String> params = new HashMap<>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id");
            // Unlike speakChapter, this checks the engine for null before using it, so a tap
            // during the window between release and recreation does nothing.
            if (textToSpeech != null) {
                if (textToSpeech.isSpeaking()) {
                    textToSpeech.stop();
                    soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
                } else {
                    if (textToSpeech != null) {
                        textToSpeech.speak(bookName + " " + chapterNumber + " " + verNum, TextToSpeech.QUEUE_ADD, null);
                        textToSpeech.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
                        textToSpeech.speak(verText, TextToSpeech.QUEUE_ADD, params);
                        soundIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
                    }
                }
            }
        }
    }

    // Handles the colour and action buttons of the mark bottom sheet for the verse saved in the preferences.
    public void onColorClick(View view) {
        // The defaults apply only if the keys were never written. showMarkSheet writes all five
        // before the sheet can be shown.
        String verId = prefs.getString("ver_id_color", "1");
        String verNum = prefs.getString("ver_number", "1");
        String verText = prefs.getString("ver_text", "");
        int position = prefs.getInt("ver_position_color", 0);
        int oldColor = prefs.getInt("ver_prior_color", colorWhite);
        // The row is looked up by the saved list position, which counts the header row, just as
        // the item-click and context-menu positions do.
        View viewAtPos = helper.getListItemView(position, listView);
        // Built once up front in the "Other" share format; only the share button uses it.
        String otherShareVerseRow = helper.buildShareText(context, "Other", bookName, String.valueOf(chapterNumber), verNum, verText);
        // The palette comes from colour resources. These values are what setMark stores and what
        // getView later paints as row backgrounds.
        int colorGray = getResources().getColor(R.color.ogibeonDidst);
        int colorBlue = getResources().getColor(R.color.qenemiesDwelleth);
        int colorGreen = getResources().getColor(R.color.ujudahMayest);
        int colorSkyBlue = getResources().getColor(R.color.isighingSeason);
        int colorMarineBlue = getResources().getColor(R.color.gjealousyShall);
        int colorPink = getResources().getColor(R.color.idestroyPurple);
        // This local hides the colorYellow field inside this method, so the yellow button uses the
        // dvoiceAbednego resource rather than the field's colour.
        int colorYellow = getResources().getColor(R.color.dvoiceAbednego);
        int colorOrange = getResources().getColor(R.color.oegyptiansHundred);
        int colorViolet = getResources().getColor(R.color.zobscurityThee);
        int colorBrown = getResources().getColor(R.color.dvineyardRighteousness);
        // Each colour button follows one pattern. If setMark returns true, the row animates from
        // its prior colour to the new one over 300 ms and a confirmation shows; if false, it
        // animates from the new colour back to the prior one.
        switch (view.getId()) {
            case R.id.brown:
                if (verseDatabase.setMark(verId, colorBrown)) {
                    helper.animateBackgroundColor(context, viewAtPos, oldColor, colorBrown, 300, isDailyVerse);
                    helper.showMessage(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    helper.animateBackgroundColor(context, viewAtPos, colorBrown, oldColor, 300, isDailyVerse);
                }
                break;
            case R.id.btn_img:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Share as img");
                }
                // The share-as-image screen gets the verse, book, chapter and background. The
                // time-based action string makes each launch intent distinct under
                // Intent.filterEquals.
                Intent btn_imgIntent = new Intent(context, ChildrenCarrying.class);
                btn_imgIntent.putExtra("ChapQuant", chapterCount);
                btn_imgIntent.putExtra("v_text", verText);
                btn_imgIntent.putExtra("b_name", bookName);
                // Integer.parseInt throws NumberFormatException if the saved verse number is not
                // plain digits.
                btn_imgIntent.putExtra("v_number", Integer.parseInt(verNum));
                btn_imgIntent.putExtra("c_number", chapterNumber);
                btn_imgIntent.putExtra("b_id", bookId);
                btn_imgIntent.putExtra("imgBg", imageBackground);
                btn_imgIntent.putExtra("ref", "Verses");
                btn_imgIntent.putExtra("from", "verse");
                btn_imgIntent.setAction(Long.toString(System.currentTimeMillis()));
                startActivity(btn_imgIntent);
                break;
            case R.id.yellow:
                if (verseDatabase.setMark(verId, colorYellow)) {
                    helper.animateBackgroundColor(context, viewAtPos, oldColor, colorYellow, 300, isDailyVerse);
                    helper.showMessage(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    helper.animateBackgroundColor(context, viewAtPos, colorYellow, oldColor, 300, isDailyVerse);
                }
                break;
            case R.id.green:
                if (verseDatabase.setMark(verId, colorGreen)) {
                    helper.animateBackgroundColor(context, viewAtPos, oldColor, colorGreen, 300, isDailyVerse);
                    helper.showMessage(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    helper.animateBackgroundColor(context, viewAtPos, colorGreen, oldColor, 300, isDailyVerse);
                }
                break;
            case R.id.orange:
                if (verseDatabase.setMark(verId, colorOrange)) {
                    helper.animateBackgroundColor(context, viewAtPos, oldColor, colorOrange, 300, isDailyVerse);
                    helper.showMessage(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    helper.animateBackgroundColor(context, viewAtPos, colorOrange, oldColor, 300, isDailyVerse);
                }
                break;
            case R.id.pink:
                if (verseDatabase.setMark(verId, colorPink)) {
                    helper.animateBackgroundColor(context, viewAtPos, oldColor, colorPink, 300, isDailyVerse);
                    helper.showMessage(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    helper.animateBackgroundColor(context, viewAtPos, colorPink, oldColor, 300, isDailyVerse);
                }
                break;
            case R.id.violet:
                if (verseDatabase.setMark(verId, colorViolet)) {
                    helper.animateBackgroundColor(context, viewAtPos, oldColor, colorViolet, 300, isDailyVerse);
                    helper.showMessage(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    helper.animateBackgroundColor(context, viewAtPos, colorViolet, oldColor, 300, isDailyVerse);
                }
                break;
            case R.id.gray:
                if (verseDatabase.setMark(verId, colorGray)) {
                    helper.animateBackgroundColor(context, viewAtPos, oldColor, colorGray, 300, isDailyVerse);
                    helper.showMessage(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    helper.animateBackgroundColor(context, viewAtPos, colorGray, oldColor, 300, isDailyVerse);
                }
                break;
            case R.id.skyblue:
                if (verseDatabase.setMark(verId, colorSkyBlue)) {
                    helper.animateBackgroundColor(context, viewAtPos, oldColor, colorSkyBlue, 300, isDailyVerse);
                    helper.showMessage(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    helper.animateBackgroundColor(context, viewAtPos, colorSkyBlue, oldColor, 300, isDailyVerse);
                }
                break;
            case R.id.btn_favorites:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Bottom menu", "Favorites");
                }
                // true means the verse is now a favourite, false means it was removed; only the
                // message differs.
                if (verseDatabase.toggleFavorite(verId)) {
                    helper.showMessage(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
                } else {
                    helper.showMessage(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
                }
                break;
            case R.id.btn_note:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Bottom menu", "Notes");
                }
                // The verse id is parsed back to an int for the notes dialog.
                notesHelper.show(Integer.parseInt(verId));
                break;
            case R.id.btn_share:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Share");
                }
                // A plain-text ACTION_SEND through a chooser, with the shared string as the
                // subject resource and the "Other"-format verse as the body.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
                sendIntent.putExtra(Intent.EXTRA_TEXT, otherShareVerseRow);
                sendIntent.setType("text/plain");
                Intent shareIntent = Intent.createChooser(sendIntent, getResources().getString(R.string.share));
                startActivity(shareIntent);
                break;
            case R.id.blue:
                if (verseDatabase.setMark(verId, colorBlue)) {
                    helper.animateBackgroundColor(context, viewAtPos, oldColor, colorBlue, 300, isDailyVerse);
                    helper.showMessage(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    helper.animateBackgroundColor(context, viewAtPos, colorBlue, oldColor, 300, isDailyVerse);
                }
                break;
            case R.id.marineblue:
                if (verseDatabase.setMark(verId, colorMarineBlue)) {
                    helper.animateBackgroundColor(context, viewAtPos, oldColor, colorMarineBlue, 300, isDailyVerse);
                    helper.showMessage(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    helper.animateBackgroundColor(context, viewAtPos, colorMarineBlue, oldColor, 300, isDailyVerse);
                }
                break;
            case R.id.btn_copy:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Copy");
                }
                // The sheet copies the bare verse text, while the context-menu copy puts the
                // reference-formatted share text on the clipboard.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setText(verText);
                    helper.showMessage(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
                }
                break;
            default:
                break;
        }
        // Runs for every button: the clicked view is marked selected, loader 112 restarts so the
        // rows redraw from the database, and the sheet closes.
        view.setSelected(true);
        LoaderManager.getInstance(activity).restartLoader(112, null, this);
        if (bottomSheet != null) {
            bottomSheet.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // The transition is set and speech released before super finishes the activity.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        releaseTts();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info comes from registerForContextMenu on the list. position counts the header
        // row, and targetView is the row root, cast here as a RelativeLayout.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int listPosition = info.position;
        RelativeLayout viewAtPos = (RelativeLayout) info.targetView;
        TextView ver_idTV = viewAtPos.findViewById(R.id.ver_id);
        TextView ver_numTV = viewAtPos.findViewById(R.id.ver_numero);
        TextView ver_txtTV = viewAtPos.findViewById(R.id.ver_texto);
        TextView ver_markTV = viewAtPos.findViewById(R.id.ver_mark);
        TextView ver_bisTV = viewAtPos.findViewById(R.id.ver_bis);
        // The values are read from the row's bound TextViews, which hold the projection columns
        // even when the number is INVISIBLE.
        String ver_mark = String.valueOf(ver_markTV.getText());
        String ver_id = String.valueOf(ver_idTV.getText());
        String vers_number = String.valueOf(ver_numTV.getText());
        String vers_text = String.valueOf(ver_txtTV.getText());
        // Three share strings are prepared for the three targets: Facebook quote, other apps and
        // WhatsApp.
        String facebookShareVerseRow = helper.buildShareText(context, "FB", bookName, String.valueOf(chapterNumber), vers_number, vers_text);
        String otherShareVerseRow = helper.buildShareText(context, "Other", bookName, String.valueOf(chapterNumber), vers_number, vers_text);
        String whatsShareVerseRow = helper.buildShareText(context, "WA", bookName, String.valueOf(chapterNumber), vers_number, vers_text);
        switch (item.getItemId()) {
            case R.id.note:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Notes");
                }
                notesHelper.show(Integer.parseInt(ver_id));
                return true;
            case R.id.whats:
                // setPackage limits the intent to WhatsApp. If it cannot be started, the exception
                // is swallowed, and the item is consumed either way.
                if (helper.isWhatsAppInstalled(context)) {
                    try {
                        if (analytics != null)
                            analytics.logEvent(context, "Chapter", "Menu", "Whatsapp");
                        Intent waIntent = new Intent();
                        waIntent.setAction(Intent.ACTION_SEND);
                        waIntent.setPackage("com.whatsapp");
                        waIntent.putExtra(Intent.EXTRA_TEXT, whatsShareVerseRow);
                        waIntent.setType("text/plain");
                        startActivity(waIntent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                return true;
            case R.id.share:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Share");
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
                sendIntent.putExtra(Intent.EXTRA_TEXT, otherShareVerseRow);
                sendIntent.setType("text/plain");
                Intent shareIntent = Intent.createChooser(sendIntent, getResources().getString(R.string.share));
                startActivity(shareIntent);
                return true;
            case R.id.copy:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Copy");
                }
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // Here the clipboard gets the "Other" share string with its reference, not the
                    // bare verse.
                    clipboard.setText(otherShareVerseRow);
                    helper.showMessage(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
                }
                return true;
            case R.id.listen:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Listen");
                }
                // Reads the text and number straight from the row views, so it speaks what the row
                // shows.
                speakVerse(ver_txtTV.getText().toString(), ver_numTV.getText().toString());
                return true;
            case R.id.fav:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Favorites");
                }
                if (verseDatabase.toggleFavorite(ver_id)) {
                    helper.showMessage(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
                } else {
                    helper.showMessage(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
                }
                // The favourite state is redrawn by restarting the loader.
                LoaderManager.getInstance(activity).restartLoader(112, null, this);
                return true;
            case R.id.mark:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Mark");
                }
                // The row's current background colour is read from its ColorDrawable; it becomes
                // the prior colour for the sheet or the start of the unmark animation.
                ColorDrawable cd = (ColorDrawable) viewAtPos.getBackground();
                int newColor = cd.getColor();
                // A mark of "0" means unmarked, so the sheet opens to pick a colour. Any other
                // value is cleared with setMark 0 and animated to white.
                if (ver_mark.equals("0")) {
                    showMarkSheet(ver_id, listPosition, newColor, vers_number, vers_text);
                } else {
                    verseDatabase.setMark(ver_id, 0);
                    // Zero is passed as the daily flag here, whereas the item-click path passes
                    // isDailyVerse.
                    helper.animateBackgroundColor(context, viewAtPos, newColor, colorWhite, 300, 0);
                    helper.showMessage(context, findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                }
                LoaderManager.getInstance(activity).restartLoader(112, null, this);
                return true;
            case R.id.share_as_img:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Share with img");
                }
                Intent btn_imgIntent = new Intent(context, ChildrenCarrying.class);
                btn_imgIntent.putExtra("ChapQuant", chapterCount);
                btn_imgIntent.putExtra("v_text", vers_text);
                btn_imgIntent.putExtra("b_name", bookName);
                // Integer.parseInt throws NumberFormatException if the row's number text is not
                // plain digits.
                btn_imgIntent.putExtra("v_number", Integer.parseInt(vers_number));
                btn_imgIntent.putExtra("c_number", chapterNumber);
                btn_imgIntent.putExtra("b_id", bookId);
                btn_imgIntent.putExtra("imgBg", imageBackground);
                btn_imgIntent.putExtra("ref", "Verses");
                btn_imgIntent.putExtra("from", "verse");
                btn_imgIntent.setAction(Long.toString(System.currentTimeMillis()));
                startActivity(btn_imgIntent);
                return true;
            case R.id.face:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Facebook");
                }
                ShareLinkContent.Builder facebookShareLink = new ShareLinkContent.Builder();
                facebookShareLink.setQuote(facebookShareVerseRow);
                // The link points at the app's store page with referrer parameters naming the
                // package; the quote carries the verse in the "FB" format.
                facebookShareLink.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()));
                ShareLinkContent content = facebookShareLink.build();
                ShareDialog shareDialog = new ShareDialog(this);
                shareDialog.show(content);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must precede every findViewById below, and the context and activity
        // fields must be set before any ad or helper call reads them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.elimelechs_according);
        context = this;
        activity = this;
        final ActionBar ab = getSupportActionBar();
        helper.setupWindow(context, getWindow());
        menuTop = findViewById(R.id.menuTop);
        adLayout = findViewById(R.id.adLayout);
        helper.initActivity(this);
        // The background image is read once here and passed on to the share-as-image screen.
        imageBackground = helper.getBackgroundImage(context);
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            LayoutInflater mInflater = LayoutInflater.from(this);
            View mCustomView = mInflater.inflate(R.layout.israel_beautiful, null);
            titleView = mCustomView.findViewById(R.id.toolbar_title);
            ab.setCustomView(mCustomView);
            ab.setDisplayShowCustomEnabled(true);
        }
        // Display switches come from the helper's preferences; onResume reads the audio settings
        // from the default shared preferences instead.
        prefs = helper.getPreferences(context);
        translationCode = helper.getBibleVersion(context);
        fontSize = prefs.getInt("fontSize", 0);
        bookTotal = prefs.getInt("bookTotal", 0);
        showComments = prefs.getBoolean("showComments", true);
        showNotes = prefs.getBoolean("showNotes", true);
        showNumbers = prefs.getBoolean("showNumbers", true);
        final boolean noBanner = prefs.getBoolean("noBanner", false);
        final int modType = prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
        final boolean isPurchased = prefs.getBoolean("isPurchased", false);
        final int shortcutInstalled = prefs.getInt("ShorcutInstalled", 0);
        // launchCount is a static counter that rises on each creation of this screen. From the
        // second on, the shortcut is installed when its stored version differs from the helper's
        // and the helper allows it.
        AppState.launchCount++;
        if (AppState.launchCount >= 2 && shortcutInstalled != helper.getShortcutVersion(context) && helper.shouldInstallShortcut(context)) {
            helper.installShortcut(context, analytics);
        }
        if (analytics != null) {
            analytics.logScreenView(this, "Verses");
        }
        final LinearLayout footer = findViewById(R.id.footer);
        final LinearLayout contenido = findViewById(R.id.contenido);
        // Ads start only when the helper allows them and the user has neither the noBanner flag
        // nor a purchase. Provider 1 is Facebook, 2 AdMob native, 3 the iframe; any other value
        // loads nothing.
        if (helper.canShowAds(context) && !noBanner && !isPurchased) {
            switch (helper.getAdProvider(this)) {
                case 1:
                    loadFacebookNative();
                    break;
                case 2:
                    loadAdmobNative();
                    break;
                case 3:
                    loadIframeBanner();
                    break;
                // Provider 0 collapses the footer and content padding, then still starts the
                // Facebook native chain.
                case 0:
                    if (adLayout != null) {
                        adLayout.removeAllViews();
                        footer.setVisibility(View.GONE);
                        contenido.setPadding(0, 0, 0, 0);
                    }
                    loadFacebookNative();
                    break;
            }
        }
        // Without ads the footer is removed and the content padding zeroed, so the list uses the
        // full height.
        if (noBanner || isPurchased) {
            footer.setVisibility(View.GONE);
            contenido.setPadding(0, 0, 0, 0);
        }
        colorWhite = getResources().getColor(R.color.colorWhite);
        colorBlack = getResources().getColor(R.color.colorBlack);
        colorMark = getResources().getColor(R.color.colorMark);
        colorHighlight = getResources().getColor(R.color.colorPrimary);
        colorYellow = getResources().getColor(R.color.colorYellow);
        // Night mode is applied from the stored mode, defaulting to MODE_NIGHT_NO.
        AppCompatDelegate.setDefaultNightMode(modType);
        Bundle extras = getIntent().getExtras();
        // The list, adapter and controls are built only when the intent carries extras; missing
        // ints read as 0 and a missing BookName as null.
        if (extras != null) {
            bookId = extras.getInt("Book");
            chapterNumber = extras.getInt("Chap");
            verseNumber = extras.getInt("Ver");
            chapterCount = extras.getInt("ChapQuant");
            bookName = extras.getString("BookName");
            isDailyVerse = extras.getInt("Daily");
            // For the daily verse, its chapter and book become the saved reading position, and
            // notification 3010 is cancelled.
            if (isDailyVerse == 1) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("last" + bookName, String.valueOf(chapterNumber));
                editor.putInt("lastBook", bookId);
                editor.apply();
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    mNotificationManager.cancel(3010);
                }
            }
            listView = findViewById(android.R.id.list);
            listView.setTextFilterEnabled(true);
            // A white overlay with a centred large spinner covers the content until onLoadFinished
            // hides it.
            loadingLayout = new RelativeLayout(this);
            loadingLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
            pb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            pb.setIndeterminate(true);
            listView.setEmptyView(pb);
            RelativeLayout.LayoutParams loadingLayoutParams = new RelativeLayout.LayoutParams(100, 100);
            loadingLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            loadingLayout.addView(pb, loadingLayoutParams);
            ((ViewGroup) findViewById(android.R.id.content)).addView(loadingLayout);
            // Id 112 is reused by every restartLoader call in this class, so each restart
            // requeries this same chapter.
            LoaderManager.getInstance(this).initLoader(112, null, this);
            // The database is opened after the loader starts. getView, which queries it, runs only
            // after a cursor has been delivered.
            verseDatabase = new BibleDatabase(this);
            verseDatabase.open();
            titleView.setText(bookName + " " + chapterNumber);
            // Headers, comments and notes are looked up by this index, not by bookId.
            bookIndex = verseDatabase.getBookIndex(bookId);
            LinearLayout headerLayout = new LinearLayout(this);
            headerLayout.setOrientation(LinearLayout.VERTICAL);
            TextView headerView = new TextView(this);
            headerView.setText(bookName + " " + chapterNumber);
            // With a chosen size the header is fontSize + 13, for example 18 gives 31; with the
            // default 0 it is 34.
            headerView.setTextSize(fontSize > 0 ? fontSize + 13 : 34);
            headerView.setTextColor(getResources().getColor(R.color.colorPrimary));
            headerView.setPadding(helper.dpToPx(context, 15), helper.dpToPx(context, 15), 0,
                    helper.dpToPx(context, 15));
            headerView.setGravity(Gravity.START);
            // A freshly created layout has no params yet, so the else branch normally supplies
            // full-width, wrap-height list params.
            AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) headerLayout.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = AbsListView.LayoutParams.MATCH_PARENT;
                layoutParams.height = AbsListView.LayoutParams.WRAP_CONTENT;
            } else {
                layoutParams = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT);
            }
            headerLayout.setPadding(0, helper.dpToPx(context, 10), 0, 0);
            headerLayout.setLayoutParams(layoutParams);
            headerLayout.addView(headerView);
            // The header is not selectable and takes list position 0, which shifts every verse row
            // down one position.
            listView.addHeaderView(headerLayout, null, false);
            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    chapterHelper.show(bookId, chapterCount, bookName);
                }
            });
            // The adapter starts with no cursor; onLoadFinished supplies one, and onLoaderReset
            // clears it.
            adapter = new SimpleCursorAdapter(this, R.layout.parable_jedaiah,
                    null, projection, viewIds, 0) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // The superclass binds the projection columns first; everything below adjusts
                    // the already-bound views.
                    View row = super.getView(position, convertView, parent);
                    TextView ver_id = row.findViewById(R.id.ver_id);
                    TextView ver_txt = row.findViewById(R.id.ver_texto);
                    TextView ver_num = row.findViewById(R.id.ver_numero);
                    TextView ver_mark = row.findViewById(R.id.ver_mark);
                    TextView ver_bis = row.findViewById(R.id.ver_bis);
                    TextView ver_com = row.findViewById(R.id.ver_com);
                    TextView ver_note = row.findViewById(R.id.ver_nota);
                    TextView ver_head = row.findViewById(R.id.ver_head);
                    ImageView shareView = row.findViewById(R.id.ver_menu);
                    ImageView ver_fb = row.findViewById(R.id.share_fb);
                    // The raw column text is kept before HTML rendering, and it is this raw text
                    // that goes into the Facebook share string.
                    String vtxt = String.valueOf(ver_txt.getText());
                    ver_txt.setText(Html.fromHtml(vtxt));
                    shareView.setColorFilter(getResources().getColor(R.color.colorPrimary));
                    ver_fb.setColorFilter(getResources().getColor(R.color.colorFB));
                    String vmark = String.valueOf(ver_mark.getText());
                    String vbis = String.valueOf(ver_bis.getText());
                    // Both values are parsed from bound text, so a row whose number or id is not
                    // plain digits throws here.
                    int vnum = Integer.parseInt(ver_num.getText().toString());
                    int vid = Integer.parseInt(ver_id.getText().toString());
                    String facebookShareVerseRow = helper.buildShareText(context, "FB", bookName,
                            String.valueOf(chapterNumber), String.valueOf(vnum), vtxt);
                    // Headers, commentaries and notes are each switched on only when their string
                    // resource equals "1"; otherwise the view is GONE.
                    if (getResources().getString(R.string.headers).equals("1")) {
                        String head = verseDatabase.getHeader(bookIndex, chapterNumber, vnum);
                        if (head != null) {
                            ver_head.setVisibility(View.VISIBLE);
                            ver_head.setText(head);
                            if (fontSize > 0) {
                                ver_head.setTextSize(fontSize + 3);
                            }
                        } else {
                            ver_head.setVisibility(View.GONE);
                        }
                    } else {
                        ver_head.setVisibility(View.GONE);
                    }
                    if (getResources().getString(R.string.commentaries).equals("1")) {
                        ver_com.setMovementMethod(LinkMovementMethod.getInstance());
                        String com = verseDatabase.getComment(bookIndex, chapterNumber, vnum);
                        // A commentary shows only when one exists and the showComments switch is
                        // on; the links inside are made clickable by LinkMovementMethod.
                        if (com != null && showComments) {
                            ver_com.setVisibility(View.VISIBLE);
                            ver_com.setText(Html.fromHtml(com));
                            if (fontSize > 0) {
                                ver_com.setTextSize(fontSize - 4);
                            }
                        } else {
                            ver_com.setVisibility(View.GONE);
                        }
                    } else {
                        ver_com.setVisibility(View.GONE);
                    }
                    if (getResources().getString(R.string.notary).equals("1")) {
                        String vNote = verseDatabase.getNote(bookIndex, chapterNumber, vnum);
                        if (vNote != null && showNotes) {
                            ver_note.setVisibility(View.VISIBLE);
                            // Only the text before the first "|" is shown, so "a|b" displays "a".
                            ver_note.setText(vNote.split("\\|")[0]);
                            if (fontSize > 0) {
                                ver_note.setTextSize(fontSize - 4);
                            }
                        } else {
                            ver_note.setVisibility(View.GONE);
                        }
                    } else {
                        ver_note.setVisibility(View.GONE);
                    }
                    // The daily-verse row is painted in the primary colour with white text, but
                    // only while it is unmarked; a marked daily verse keeps its mark colour.
                    if (isDailyVerse == 1 && vnum == verseNumber && vmark.equals("0")) {
                        row.setBackgroundColor(colorHighlight);
                        ver_txt.setTextColor(colorWhite);
                        ver_num.setTextColor(colorYellow);
                        shareView.setColorFilter(colorYellow);
                        ver_fb.setColorFilter(getResources().getColor(R.color.colorSoft));
                    } else {
                        // Every other row is reset to the defaults before the mark colour is
                        // applied, since recycled rows may still carry the daily highlight.
                        row.setBackgroundColor(colorWhite);
                        ver_txt.setTextColor(colorBlack);
                        ver_num.setTextColor(colorHighlight);
                        shareView.setColorFilter(colorHighlight);
                        ver_fb.setColorFilter(getResources().getColor(R.color.colorFB));
                        // A mark of "0" leaves the row white and "1" maps to colorMark. Any other
                        // value is used as the colour itself, which is the form onColorClick
                        // passes to setMark.
                        int tempColor = Integer.parseInt(vmark);
                        if (tempColor == 1) tempColor = colorMark;
                        row.setBackgroundColor(vmark.equals("0") ? colorWhite : tempColor);
                    }
                    // A bis value of "1" sets the verse italic; the else branch resets recycled
                    // rows to normal.
                    if (vbis.equals("1")) {
                        ver_txt.setTypeface(null, Typeface.ITALIC);
                    } else {
                        ver_txt.setTypeface(null, Typeface.NORMAL);
                    }
                    // With a chosen size, numbers are fontSize + 2 and text is fontSize; for
                    // example 18 gives 20 and 18.
                    if (fontSize > 0) {
                        ver_num.setTextSize(fontSize + 2);
                        ver_txt.setTextSize(fontSize);
                    }
                    if (!showNumbers) {
                        // Hidden numbers keep their space and their text because the view is
                        // INVISIBLE, so handlers that later read ver_numero get the real number.
                        ver_num.setVisibility(View.INVISIBLE);
                    }
                    // Listeners are attached on every bind and capture this row's id and share
                    // text, so a recycled view never acts on its previous verse.
                    ver_note.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            notesHelper.show(vid);
                        }
                    });
                    shareView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The share icon opens the same context menu a long press does, since
                            // the icon lies inside a list row.
                            openContextMenu(v);
                        }
                    });
                    ver_fb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (analytics != null) {
                                analytics.logEvent(context, "Verse", "Menu", "Facebook");
                            }
                            ShareLinkContent.Builder facebookShareLink = new ShareLinkContent.Builder();
                            facebookShareLink.setQuote(facebookShareVerseRow);
                            facebookShareLink.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()));
                            ShareLinkContent content = facebookShareLink.build();
                            ShareDialog shareDialog = new ShareDialog(ChapterActivity.this);
                            shareDialog.show(content);
                        }
                    });
                    return row;
                }
            };
            listView.setAdapter(adapter);
            // The jump waits for layout via post. Because the header holds position 0, position
            // verseNumber is that verse when rows run from verse 1 in order.
            if (verseNumber != 0) {
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(verseNumber);
                    }
                });
            }
            ImageView home = findViewById(R.id.home);
            home.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent homeIntent = new Intent(ChapterActivity.this, HomeActivity.class);
                    ChapterActivity.this.startActivity(homeIntent);
                }
            });
            ImageView prev = findViewById(R.id.prev);
            ImageView next = findViewById(R.id.next);
            // The arrows turn gray at the ends: "prev" at book 1 chapter 1, "next" at book
            // bookTotal on its last chapter. Their click handlers still run and stop inside
            // navigateChapter.
            prev.setColorFilter(bookId == 1 && chapterNumber.equals(1) ?
                    getResources().getColor(R.color.colorGray)
                    : getResources().getColor(R.color.colorPrimary));
            next.setColorFilter(bookId == bookTotal && chapterNumber.equals(chapterCount) ?
                    getResources().getColor(R.color.colorGray)
                    : getResources().getColor(R.color.colorPrimary));
            prev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateChapter("prev");
                }
            });
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateChapter("next");
                }
            });
            soundIcon = findViewById(R.id.sound);
            soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
            soundIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    speakChapter(adapter.getCursor());
                }
            });
            commentsIcon = findViewById(R.id.comments);
            // The commentaries icon is hidden when the resource switch is "0"; otherwise its tint
            // shows the current showComments state.
            if (getResources().getString(R.string.commentaries).equals("0")) {
                commentsIcon.setVisibility(View.GONE);
            } else {
                if (showComments) {
                    commentsIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
                } else {
                    commentsIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
                }
                commentsIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleComments();
                    }
                });
            }
            notesIcon = findViewById(R.id.notes);
            if (getResources().getString(R.string.notary).equals("0")) {
                notesIcon.setVisibility(View.GONE);
            } else {
                if (showNotes) {
                    notesIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
                } else {
                    notesIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
                }
                notesIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleNotes();
                    }
                });
            }
            numbersIcon = findViewById(R.id.numbers);
            if (showNumbers) {
                numbersIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
            } else {
                numbersIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
            }
            numbersIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleNumbers();
                }
            });
            ImageView size = findViewById(R.id.text);
            size.setColorFilter(getResources().getColor(R.color.colorPrimary));
            size.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (analytics != null) {
                        analytics.logEvent(context, "Chapter", "Click", "Font");
                    }
                    fontHelper.show(verseNumber, bookId, chapterNumber, chapterCount, bookName, isDailyVerse);
                }
            });
            // Long presses on rows open the context menu built in onCreateContextMenu.
            registerForContextMenu(listView);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> l, View v, final int position, long id) {
                    // Same logic as the context-menu "mark" item: an unmarked row opens the sheet,
                    // while a marked row is cleared, animated to white and announced.
                    RelativeLayout viewAtPos = v.findViewById(R.id.ver_holder);
                    String ver_id = String.valueOf(((TextView) viewAtPos.findViewById(R.id.ver_id)).getText());
                    String ver_mark = String.valueOf(((TextView) viewAtPos.findViewById(R.id.ver_mark)).getText());
                    String vers_text = String.valueOf(((TextView) viewAtPos.findViewById(R.id.ver_texto)).getText());
                    String vers_number = String.valueOf(((TextView) viewAtPos.findViewById(R.id.ver_numero)).getText());
                    // The colour is read from the clicked row itself.
                    ColorDrawable cd = (ColorDrawable) v.getBackground();
                    int newColor = cd.getColor();
                    if (ver_mark.equals("0")) {
                        showMarkSheet(ver_id, position, newColor, vers_number, vers_text);
                    } else {
                        verseDatabase.setMark(ver_id, 0);
                        helper.animateBackgroundColor(context, viewAtPos, newColor, colorWhite, 300, isDailyVerse);
                        helper.showMessage(context, findViewById(android.R.id.content),
                                String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                    }
                    v.setSelected(true);
                    LoaderManager.getInstance(activity).restartLoader(112, null, ChapterActivity.this);
                }
            });
        }
        // Empty text keeps the current cursor, one character reloads the whole chapter, and two or
        // more run a search within this chapter. For example "l" shows all verses and "lo"
        // searches.
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                Cursor result;
                if (constraint == null || constraint.length() == 0) {
                    result = adapter.getCursor();
                } else if (constraint.length() > 1) {
                    result = verseDatabase.searchVerses(bookId, chapterNumber, constraint.toString());
                } else {
                    result = verseDatabase.getVerses(bookId, chapterNumber);
                }
                return result;
            }
        });
        // Tapping the toolbar title opens the chapter picker, as the list header does.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chapterHelper.show(bookId, chapterCount, bookName);
            }
        });
        // Swipe left goes to the next chapter and swipe right to the previous one; down shows the
        // top menu bar and up hides it.
        listView.setOnTouchListener(new SwipeTouchListener(ChapterActivity.this) {
            @Override
            public void onSwipeDown() {
                menuTop.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSwipeLeft() {
                navigateChapter("next");
            }

            @Override
            public void onSwipeRight() {
                navigateChapter("prev");
            }

            @Override
            public void onSwipeUp() {
                menuTop.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds the long-press menu for one row, adjusting the items to that verse's state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.their_sacrifice, menu);
        MenuItem fav = menu.findItem(R.id.fav);
        MenuItem mark = menu.findItem(R.id.mark);
        MenuItem whats = menu.findItem(R.id.whats);
        MenuItem note = menu.findItem(R.id.note);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        RelativeLayout viewAtPos = (RelativeLayout) info.targetView;
        TextView ver_idTV = viewAtPos.findViewById(R.id.ver_id);
        String verId = String.valueOf(ver_idTV.getText());
        if (getResources().getString(R.string.notary).equals("0")) {
            note.setVisible(false);
        }
        // The WhatsApp item appears only when the helper finds the app installed.
        if (helper.isWhatsAppInstalled(context)) {
            whats.setVisible(true);
        } else {
            whats.setVisible(false);
        }
        // A favourite verse gets the "remove favourite" title; otherwise the menu's own title
        // stays.
        if (verseDatabase.isFavorite(verId)) {
            fav.setTitle(getResources().getText(R.string.fav_del));
        }
        ColorDrawable cd = (ColorDrawable) viewAtPos.getBackground();
        // Any non-white background, including the daily highlight, offers "remove mark".
        if (cd.getColor() == colorWhite) {
            mark.setTitle(getResources().getText(R.string.mark));
        } else {
            mark.setTitle(getResources().getText(R.string.mark_del));
        }
    }

    /**
     * Both menu resources are inflated into one menu, and group dividers are enabled between their
     * groups.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.thereof_indignation, menu);
        inflater.inflate(R.menu.keepeth_shalt, menu);
        SearchManager searchManager = (SearchManager)
                getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // The hint names the current book and chapter, since the search only covers this chapter.
        searchView.setQueryHint(getResources().getString(R.string.search_verse) + " "
                + bookName + " " + chapterNumber + "...");
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager
                    .getSearchableInfo(getComponentName()));
            searchView.setSubmitButtonEnabled(true);
            searchView.setOnQueryTextListener(this);
        }
        menu.findItem(R.id.notes);
        MenuItem comen = menu.findItem(R.id.comen);
        MenuItem note = menu.findItem(R.id.note);
        MenuItem numbers = menu.findItem(R.id.numbers);
        // Each toggle item's title switches to its "hide" wording while the matching switch is on.
        if (showComments) {
            comen.setTitle(getResources().getString(R.string.menu_hide_com));
        }
        if (showNotes) {
            note.setTitle(getResources().getString(R.string.menu_hide_note));
        }
        if (showNumbers) {
            numbers.setTitle(getResources().getString(R.string.hide_num));
        }
        // Expanding search blocks speech and grays the speaker icon. Collapsing clears the flag,
        // restores the icon and restarts the loader to bring back the full chapter.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchActive = false;
                soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
                LoaderManager.getInstance(activity).restartLoader(112, null, ChapterActivity.this);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (analytics != null)
                    analytics.logEvent(context, "Chapter", "Click", "Search");
                searchActive = true;
                soundIcon.setColorFilter(getResources().getColor(R.color.colorGray));
                return true;
            }
        });
        return true;
    }

    /**
     * Speech is released first, then each ad view that was created, then the footer and media
     * views are emptied, and the database is closed last before super.
     */
    @Override
    public void onDestroy() {
        releaseTts();
        if (fbNativeBanner != null) {
            fbNativeBanner.destroy();
        }
        if (admobNativeAdView != null) {
            admobNativeAdView.destroy();
        }
        if (admobBanner != null) {
            admobBanner.destroy();
        }
        if (iframeBanner != null) {
            iframeBanner.destroy();
        }
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
        if (mediaView != null) {
            mediaView.removeAllViews();
        }
        if (verseDatabase != null) {
            verseDatabase.close();
        }
        super.onDestroy();
    }

    /**
     * Top menu actions: most log an event and then open a screen or reuse the same toggle, speech
     * and dialog methods as the toolbar icons.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.init:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Home");
                }
                intent = new Intent(ChapterActivity.this, HomeActivity.class);
                startActivity(intent);
                return true;
            case R.id.highlighted:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Highlighted");
                }
                intent = new Intent(ChapterActivity.this, HighlightedActivity.class);
                startActivity(intent);
                return true;
            case R.id.favorites:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Favorites");
                }
                intent = new Intent(ChapterActivity.this, GatheredSamaria.class);
                startActivity(intent);
                return true;
            case R.id.notes:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Notes");
                }
                intent = new Intent(ChapterActivity.this, NotesActivity.class);
                startActivity(intent);
                return true;
            case R.id.listen:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Listen");
                }
                // Speaks from the adapter's current cursor, the same one the speaker icon uses.
                speakChapter(adapter.getCursor());
                return true;
            case R.id.comen:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Show comments");
                }
                toggleComments();
                return true;
            case R.id.note:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Show notes");
                }
                toggleNotes();
                return true;
            case R.id.numbers:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Show numbers");
                }
                toggleNumbers();
                return true;
            case R.id.text_size:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Text size");
                }
                fontHelper.show(verseNumber, bookId, chapterNumber, chapterCount, bookName, isDailyVerse);
                return true;
            case R.id.chapters:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Chap modal");
                }
                chapterHelper.show(bookId, chapterCount, bookName);
                return true;
            case R.id.menu_settings:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Settings");
                }
                intent = new Intent(ChapterActivity.this, SettingsActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_ads:
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Remove ads");
                }
                intent = new Intent(ChapterActivity.this, RemoveAdsActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // Speech stops and the engine is released on every pause; onResume builds a new one.
        releaseTts();
        // The iframe is paused only while ads are allowed, matching the condition under which
        // loadIframeBanner shows it.
        if (helper.canShowAds(this)) {
            if (iframeBanner != null) {
                iframeBanner.onPause();
            }
        }
        if (admobBanner != null) {
            admobBanner.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (admobBanner != null) {
            admobBanner.resume();
        }
        if (helper.canShowAds(this)) {
            if (iframeBanner != null) {
                iframeBanner.onResume();
            }
        }
        // This local hides the prefs field, so the audio settings come from the default shared
        // preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        audioLanguage = prefs.getString("pref_audio_lang", getString(R.string.tts_lang));
        audioVoices = prefs.getString("pref_audio_voices", null);
        audioSpeed = prefs.getInt("pref_audio_speed", 0);
        audioPitch = prefs.getInt("pref_audio_voice", 0);
        // A stored 0 means unset and gives rate 1.1 and pitch 0.8; otherwise the value is divided
        // by ten, so 15 gives 1.5.
        audioSpeed = (audioSpeed == 0) ? 1.1 : (float) audioSpeed / 10;
        audioPitch = (audioPitch == 0) ? 0.8 : (float) audioPitch / 10;
        // A new engine is bound to the com.google.android.tts package on the application context,
        // with the listener attached right after construction.
        textToSpeech = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // ttsReady is set before language, pitch, voice and rate are applied, and a
                    // failure in those steps leaves it true.
                    ttsReady = true;
                    try {
                        textToSpeech.setLanguage(new Locale(audioLanguage));
                        textToSpeech.setPitch((float) audioPitch);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (audioVoices != null && audioVoices.contains(";")) {
                                // Saved voice: name;locale;quality;latency;requiresNetwork;[features]
                                String[] myVoiceOptions = audioVoices.split(";");
                                // Field 1 holds a locale such as en_US, split into language and
                                // country. A locale such as en has no country.
                                String[] myVoiceLocaleArray = myVoiceOptions[1].split("_");
                                // The first and last characters of field 5 are stripped, so
                                // "[a,b]" becomes "a,b" and the feature set {"a","b"}.
                                String myVoiceRequiredFeaturesRaw = myVoiceOptions[5].substring(1, myVoiceOptions[5].length() - 1);
                                String[] myVoiceRequiredFeaturesArray = myVoiceRequiredFeaturesRaw.split(",");
                                Set<String> myVoiceRequiredFeatures = new HashSet<>(Arrays.asList(myVoiceRequiredFeaturesArray));
                                // "female" contains "male", so the name must contain "male" and
                                // lack "female" to count as male.
                                if (myVoiceOptions[0].contains("male") && !myVoiceOptions[0].contains("female")) {
                                    myVoiceRequiredFeatures.add("male");
                                } else if (myVoiceOptions[0].contains("female")) {
                                    myVoiceRequiredFeatures.add("female");
                                }
                                Voice myVoice = new Voice(
                                        myVoiceOptions[0],
                                        new Locale(myVoiceLocaleArray[0], myVoiceLocaleArray.length > 1 ? myVoiceLocaleArray[1] : ""),
                                        Integer.parseInt(myVoiceOptions[2]),
                                        Integer.parseInt(myVoiceOptions[3]),
                                        Boolean.parseBoolean(myVoiceOptions[4]),
                                        myVoiceRequiredFeatures
                                );
                                textToSpeech.setVoice(myVoice);
                            }
                        }
                        // The rate is applied only after the voice, so a saved voice does not
                        // reset it.
                        textToSpeech.setSpeechRate((float) audioSpeed);
                    } catch (NullPointerException ignored) {
                    }
                }
            }
        }, "com.google.android.tts");
        // The listener only retints the speaker icon when an utterance finishes.
        speechListener = new SpeechProgressListener();
        textToSpeech.setOnUtteranceProgressListener(speechListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Stopping the screen also releases speech, even if onPause already did; releaseTts
        // tolerates the repeat.
        releaseTts();
        super.onStop();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every text change runs the adapter filter with that text. searchActive is left to the
        // expand listener: collapsing clears the query after the collapse has cleared the flag.
        adapter.getFilter().filter(newText);
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The chapter number rides in the selection argument and the book id in the sort-order
        // argument, the two slots BibleProvider reads them from.
        return new CursorLoader(this, BibleProvider.versUri,
                null, String.valueOf(chapterNumber), null, String.valueOf(bookId));
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Returning false leaves the submit to the SearchView's default handling; filtering
        // already happens as the text changes.
        return false;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter drops its cursor when the loader resets, so no row reads a cursor the loader
        // no longer manages.
        adapter.swapCursor(null);
    }

    /**
     * Resets the speaker icon when an utterance completes; start and error events are ignored.
     */
    public class SpeechProgressListener extends UtteranceProgressListener {

        @Override
        public void onStart(String s) {
        }

        @Override
        public void onDone(String s) {
            // Progress callbacks arrive off the main thread, so the icon change is posted to the
            // UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
                }
            });
        }

        @Override
        public void onError(String s) {
        }
    }
}
