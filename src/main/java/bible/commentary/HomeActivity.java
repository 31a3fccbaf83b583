/*
 * Shows the books from a content provider in a grid with three tabs (all, old, new), and reopens
 * the tab and book last used, as saved in preferences. onCreate reads the saved state, counts
 * qualifying launches to schedule a notification and show interstitials, then wires up tab clicks,
 * book clicks and swipes. Each tab change sets currentUri in selectTab and then restarts loader
 * 112, so onCreateLoader queries the new URI and onLoadFinished hands the cursor to the adapter.
 * onResume sends a pending ExtraData command on to another screen. Back shows an exit dialog, and
 * menu items log an event before acting.
 */
package bible.commentary;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.InterstitialAd;

import pub.devrel.easypermissions.EasyPermissions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class HomeActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private TextView allBooksTab, oldBooksTab, newBooksTab, toolbarTitle;
    /**
     * Set only by selectTab and read by onCreateLoader and clickPrevOrNext, so it must be assigned
     * before loader 112 is first created or restarted.
     */
    private Uri currentUri;
    private GridView booksGrid;
    private TextView bookNumberView, bookNameView;
    private Context context;
    private Runnable delayedRunnable;
    private String extraData;
    private InterstitialAd adHandle;
    /**
     * exitCount comes from the "exits" preference, with the exit_inter resource as its default;
     * isAlarm is a 0/1 flag; numRun counts qualifying launches; lastBook is the book number last
     * opened from the grid.
     */
    int exitCount, modType, isAlarm, numRun, lastBook;
    private boolean isPurchased;
    /**
     * Parsed from a string resource in onCreate and used by selectTab as the boundary that splits
     * lastBook between the old and new tabs.
     */
    public static int lastNtBook;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private SimpleCursorAdapter adapter;

    /**
     * Replaced by the "Ref" intent extra when present; reset to "nulo" whenever the extra is
     * missing or empty, so later equals calls never see null.
     */
    private String referrer = "nulo";
    private final AnalyticsTracker tracker = AnalyticsTracker.INSTANCE;
    private final AppHelper appHelper = AppHelper.INSTANCE;
    private AppCompatActivity loaderContext;
    private final WeakHandler handler = new WeakHandler(this);

    /**
     * Paired by index with idViews: column _id is bound into bcaphtorimsOffering and nombre into
     * libro_name. The item click handler parses the first view's text as the book number, so this
     * order has to hold.
     */
    private final String[] fromColumns = {
            "_id", "nombre",
    };

    private final int[] idViews = {
            R.id.bcaphtorimsOffering, R.id.libro_name,
    };

    /**
     * Swiping moves through the tabs in a loop: all -> old -> new -> all for "next", and the
     * reverse for "prev". The == checks only work because currentUri is always set from these same
     * BibleProvider constants. Any other direction string, or an unset currentUri, does nothing.
     */
    public void clickPrevOrNext(String direction) {
        switch (direction) {
            case "prev":
                if (currentUri == BibleProvider.booksUri) {
                    newBooksTab.performClick();
                } else if (currentUri == BibleProvider.booksOldUri) {
                    allBooksTab.performClick();
                } else if (currentUri == BibleProvider.booksNewUri) {
                    oldBooksTab.performClick();
                }
                break;
            case "next":
                if (currentUri == BibleProvider.booksUri) {
                    oldBooksTab.performClick();
                } else if (currentUri == BibleProvider.booksOldUri) {
                    newBooksTab.performClick();
                } else if (currentUri == BibleProvider.booksNewUri) {
                    allBooksTab.performClick();
                }
                break;
        }
    }

    @Override
    public void onLoadFinished (Loader<Cursor> loader, Cursor cursor) {
        // swapCursor hands back the old cursor without closing it, which suits CursorLoader,
        // because the loader manages and closes the cursors it delivers.
        if (!cursor.isClosed()) {
            // Si el cursor sigue abierto, cambia el cursor que está utilizando el adaptador.
            adapter.swapCursor(cursor);
        }
    }

    /**
     * Styles the chosen tab, sets currentUri and scrolls to lastBook's place in that list, but it
     * does not restart the loader, so callers must do that themselves. An unknown tab string
     * changes nothing and leaves currentUri as it was, which is null on the first call from
     * onCreate.
     */
    public void selectTab(String tab) {

        switch (tab) {

            case "allBooks":

                allBooksTab.setBackgroundResource(R.drawable.top_border_bottom_selected);
                newBooksTab.setBackgroundResource(0);
                oldBooksTab.setBackgroundResource(0);

                allBooksTab.setTextColor(getResources().getColor(R.color.colorYellow));
                newBooksTab.setTextColor(Color.WHITE);
                oldBooksTab.setTextColor(Color.WHITE);

                currentUri = BibleProvider.booksUri;

                scrollToBook(booksGrid, lastBook);
                break;

            case "newBooks":

                newBooksTab.setBackgroundResource(R.drawable.top_border_bottom_selected);
                allBooksTab.setBackgroundResource(0);
                oldBooksTab.setBackgroundResource(0);

                allBooksTab.setTextColor(Color.WHITE);
                newBooksTab.setTextColor(getResources().getColor(R.color.colorYellow));
                oldBooksTab.setTextColor(Color.WHITE);

                currentUri = BibleProvider.booksNewUri;

                // scrollToBook takes a 1-based position. With lastNtBook 39 and lastBook 41 it
                // gets 41 - 39 = 2 and selects index 1, the second book in this list. A lastBook
                // below the boundary gives 0, so nothing is selected.
                if (lastBook >= lastNtBook) {
                    scrollToBook(booksGrid, lastBook - lastNtBook);
                } else {
                    scrollToBook(booksGrid, 0);
                }
                break;

            case "oldBooks":

                oldBooksTab.setBackgroundResource(R.drawable.top_border_bottom_selected);
                newBooksTab.setBackgroundResource(0);
                allBooksTab.setBackgroundResource(0);

                allBooksTab.setTextColor(Color.WHITE);
                newBooksTab.setTextColor(Color.WHITE);
                oldBooksTab.setTextColor(getResources().getColor(R.color.colorYellow));

                currentUri = BibleProvider.booksOldUri;

                // In the old list, book numbers up to and including the boundary keep their
                // absolute position, so lastBook 12 selects index 11. Anything past the boundary
                // falls back to 0.
                if (lastBook <= lastNtBook) {
                    scrollToBook(booksGrid, lastBook);
                } else {
                    scrollToBook(booksGrid, 0);
                }
                break;
        }
    }

    /**
     * Runs 200 ms later, so when called from onCreate it runs after the adapter, which onCreate
     * attaches after selectTab, is in place. position is 1-based, and 0 means select nothing.
     */
    public void scrollToBook(GridView grid, int position) {
        grid.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (position > 0) {
                    grid.setSelection(position - 1);
                    grid.setItemChecked(position -1,true);
                }
                // Aims three rows above the target so the chosen book lands below the top of the
                // grid. For example, position 10 selects index 9 and scrolls index 7 to the top
                // over 120 ms.
                grid.smoothScrollToPositionFromTop(position - 3, 0, 120);
            }
        }, 200);
    }

    /**
     * Replaces the default back behaviour with a cancelable dialog: Yes exits, possibly after an
     * ad; More opens exit_url and exits; No just closes the dialog.
     */
    @Override
    public void onBackPressed() {

        final Dialog dialog = new Dialog(this, R.style.popupRationaleStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        LayoutInflater layoutInflater = LayoutInflater.from(HomeActivity.this);
        LinearLayout dialogLayout;
        dialogLayout = (LinearLayout) layoutInflater.inflate(R.layout.brought_lord, null);
        final Button YesButton = dialogLayout.findViewById(R.id.yes);
        final Button MoreButton = dialogLayout.findViewById(R.id.more);
        final Button NoButton = dialogLayout.findViewById(R.id.no);

        dialog.setContentView(dialogLayout);

        dialog.show();

        YesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The ad runs only when all four conditions hold: the exit counter is above zero,
                // ads are allowed, ads haven't been purchased, and this isn't the first session.
                // This branch neither saves the exit state nor finishes the activity itself.
                // Otherwise the exit state is stored as false and finishAffinity closes every
                // activity of this task.
                if (exitCount > 0 && appHelper.canShowAds(context) && !isPurchased && ((BibleApplication) getApplication()).getSessionCount() > 1) {
                    appHelper.showExitAd(exitCount, context);
                } else {
                    appHelper.saveExitState(getApplicationContext(), false);
                    finishAffinity();
                }
            }
        });

        MoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (tracker != null) {
                    tracker.logEvent(context, "Exit menu", "Button", "More");
                }
                // The VIEW intent is started before finishAffinity, so the link opens as the app's
                // activities close.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(getString(R.string.exit_url)));
                startActivity(i);
                appHelper.saveExitState(getApplicationContext(), false);
                finishAffinity();
            }
        });

        NoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters below: the tab views are looked up before selectTab uses them, and
        // selectTab runs before initLoader so currentUri is set when onCreateLoader is called.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rather_cannot);

        context = this;
        loaderContext = this;
        appHelper.setupWindow(this, getWindow());

        allBooksTab = findViewById(R.id.allBooks);
        oldBooksTab = findViewById(R.id.oldBooks);
        newBooksTab = findViewById(R.id.newBooks);
        // The resource must hold a plain integer, or parseInt throws NumberFormatException and
        // creation fails.
        lastNtBook = Integer.parseInt(context.getString(R.string.last_nt_book));
        LinearLayout topMenu = findViewById(R.id.topMenu);

        // Below 30 the tab row is hidden, but swipes on the grid still call clickPrevOrNext.
        if (lastNtBook < 30) {
            topMenu.setVisibility(View.GONE);
        }

        // Two stores are used: the default shared preferences hold verTime and the pref_perm_*
        // flags, while appHelper.getPreferences holds app state such as lastBook, lastTab, numRun
        // and ExtraData.
        SharedPreferences globalPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences = appHelper.getPreferences(context);

        preferences.getInt("fontSize", 0);
        lastBook = preferences.getInt("lastBook", 0);
        String lastTab = preferences.getString("lastTab", "allBooks");
        numRun = preferences.getInt("numRun", 0);
        isAlarm = preferences.getInt("isAlarm", 0);
        modType = preferences.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
        String verTime = globalPreferences.getString("verTime", appHelper.defaultVerTime());
        exitCount = preferences.getInt("exits", Integer.parseInt(getString(R.string.exit_inter)));
        isPurchased = preferences.getBoolean("isPurchased", false);
        extraData = preferences.getString("ExtraData", "");

        // Permission states are checked on every creation and written back, so the stored flags
        // follow grants or revocations made outside the app.
        boolean hasLocationPermission = EasyPermissions.hasPermissions(loaderContext.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean hasStatePermission = EasyPermissions.hasPermissions(loaderContext.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        // canDrawOverlays exists only from API 23, so older devices always record false without
        // calling it.
        boolean hasOverlayPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(context);

        globalPreferences.edit().putBoolean("pref_perm_location", hasLocationPermission).apply();
        globalPreferences.edit().putBoolean("pref_perm_state", hasStatePermission).apply();
        globalPreferences.edit().putBoolean("pref_perm_overlay", hasOverlayPermission).apply();

        // With readAgain false, defaults from R.xml.pref are written only when they haven't been
        // applied before, so user changes survive.
        PreferenceManager.setDefaultValues(this,R.xml.pref,false);
        editor = preferences.edit();
        // Sets the saved night mode as the process-wide default for every AppCompat activity.
        AppCompatDelegate.setDefaultNightMode(modType);

        Bundle extras = getIntent().getExtras();
        if (extras != null && !extras.isEmpty()) {
            referrer = extras.getString("Ref");
        }

        if (referrer == null || referrer.isEmpty()) {
            referrer = "nulo";
        }

        if (tracker != null) {
            tracker.logScreenView(this, "Home");
        }

        // Run counting, the one-time alarm and launch ads happen only for launches that come
        // through Splash or IntroActivity. Returning here from inner screens, or a recreation after
        // rotation or a night-mode change, does not count as a run.
        if (savedInstanceState == null && (referrer.equals("Splash") || referrer.equals("IntroActivity"))) {

            appHelper.trackLaunch(context, tracker, "tool");

            numRun += 1;
            preferences.edit().putInt("numRun", numRun).apply();

            // The notification is scheduled at most once: isAlarm is saved as 1 right after, and
            // scheduling also needs the notification resource to equal "1". verTime must be "H:M",
            // so "07:05" becomes "7:5" with leading zeros dropped. A value without a colon throws
            // ArrayIndexOutOfBoundsException.
            if (isAlarm == 0 && getResources().getString(R.string.notification).equals("1")) {
                String[] vt = verTime.split(":");
                int min = Integer.parseInt(vt[1]);
                int hour = Integer.parseInt(vt[0]);
                String time = hour + ":" + min;
                appHelper.scheduleNotification(1, time, context, "day", "ProsperDaughters", 1, "verTime");
                preferences.edit().putInt("isAlarm", 1).apply();
            }

            // Interstitials appear only on these eleven run counts, from 3 up to 38. From run 39
            // on, this path never shows one.
            if (((numRun == 3 || numRun == 5 || numRun == 7 || numRun == 9 || numRun == 12 || numRun == 15 || numRun == 18 || numRun == 22 || numRun == 27 || numRun == 33 || numRun == 38))
                    && appHelper.canShowAds(context)) {
                if (referrer != null && tracker != null) {
                    appHelper.showInterstitialAd(tracker, context, this);
                }
            }
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            // toolbarTitle is assigned only inside this block, yet its click listener is set later
            // without a check.
            View customView = LayoutInflater.from(this).inflate(R.layout.israel_beautiful,null);
            toolbarTitle = customView.findViewById(R.id.toolbar_title);

            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(customView);
            actionBar.setDisplayShowCustomEnabled(true);

            actionBar.setElevation(0.0f);
            toolbarTitle.setText(getResources().getString(R.string.app_name));
        }

        booksGrid = findViewById(R.id.librosList);
        booksGrid.setTextFilterEnabled(true);

        selectTab(lastTab);

        // Loader id 112 is shared by every restartLoader call below. The loader's cursor is
        // delivered later to onLoadFinished, which swaps it into the adapter.
        LoaderManager.getInstance(loaderContext).initLoader(112, null, this);

        // Starts with no cursor, and rows appear once onLoadFinished swaps one in. After the
        // default binding fills libro_name, getView reformats that text using the current language
        // index, on every bind.
        adapter = new  SimpleCursorAdapter(this, R.layout.worshipers_presence, null, fromColumns, idViews, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView bookNameText = v.findViewById(R.id.libro_name);
                bookNameText.setText(appHelper.formatBookName(bookNameText.getText().toString(), appHelper.getLanguageIndex(context)));
                return v;
            }
        };

        booksGrid.setAdapter(adapter);

        // Every tab click follows the same steps: smooth scroll, save lastTab, selectTab to
        // restyle and set currentUri, then restartLoader, which discards the old loader and
        // queries the new URI. clickPrevOrNext reuses these steps through performClick.
        allBooksTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                appHelper.smoothScrollGrid(booksGrid, 1000);
                editor.putString("lastTab", "allBooks").apply();
                selectTab("allBooks");
                LoaderManager.getInstance(loaderContext).restartLoader(112, null, HomeActivity.this);
            }
        });

        oldBooksTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                appHelper.smoothScrollGrid(booksGrid, 1000);
                editor.putString("lastTab", "oldBooks").apply();
                selectTab("oldBooks");
                LoaderManager.getInstance(loaderContext).restartLoader(112, null, HomeActivity.this);
            }
        });

        newBooksTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                appHelper.smoothScrollGrid(booksGrid, 1000);
                editor.putString("lastTab", "newBooks").apply();
                selectTab("newBooks");
                LoaderManager.getInstance(loaderContext).restartLoader(112, null, HomeActivity.this);
            }
        });

        booksGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The book number is read back from the displayed text of the _id column, not from
                // the id argument. It is saved as lastBook for selectTab's next scroll and passed
                // to BookActivity as "Book".
                bookNumberView = view.findViewById(R.id.bcaphtorimsOffering);
                int bookNumber = Integer.parseInt(bookNumberView.getText().toString());
                bookNameView = view.findViewById(R.id.libro_name);
                String bookName = bookNameView.getText().toString();
                editor.putInt("lastBook", bookNumber);
                editor.apply();
                view.setSelected(true);

                Intent bookIntent = new Intent(HomeActivity.this, BookActivity.class);
                bookIntent.putExtra("Book", bookNumber);
                bookIntent.putExtra("BookName", bookName);
                startActivity(bookIntent);
            }
        });

        toolbarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The interstitial is requested only when the tracker reference is present, since
                // it is passed to showInterstitialAd.
                if (tracker != null) {
                    tracker.logEvent(context, "Home title", "Click", "Play");
                    appHelper.showInterstitialAd(tracker, context, HomeActivity.this);
                }
            }
        });

        // A swipe right moves to the previous tab and a swipe left to the next, wrapping at both
        // ends.
        booksGrid.setOnTouchListener(new SwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                clickPrevOrNext("prev");
            }

            @Override
            public void onSwipeLeft() {
                clickPrevOrNext("next");
            }
        });

        // Loads the ad 7 s after creation. The runnable is kept in delayedRunnable so onPause and
        // onDestroy can cancel it. If the activity pauses within those 7 s, the load is dropped
        // and onResume does not post it again.
        handler.postDelayed(delayedRunnable = new Runnable() {
            @Override
            public void run() {
                adHandle = appHelper.loadAd(context);
            }
        }, 7000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The store and video items are hidden when their products are unavailable. When night
        // mode is on, the night item's title becomes the menu_day string so it names the mode it
        // will switch to.
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.earth_guard, menu);

        MenuItem night = menu.findItem(R.id.menu_night);
        menu.findItem(R.id.notes);
        MenuItem store = menu.findItem(R.id.menu_store);
        MenuItem video = menu.findItem(R.id.menu_video);

        if (!appHelper.isProductAvailable(context, "str")) {
            store.setVisible(false);
        }

        if (!appHelper.isProductAvailable(context, "vid")) {
            video.setVisible(false);
        }

        if (modType == AppCompatDelegate.MODE_NIGHT_YES) {
            night.setTitle(getResources().getString(R.string.menu_day));
        }

        return true;
    }

    @Override
    public void onDestroy() {
        // Ends the session, frees the loaded ad, cancels a pending ad load, and clears ExtraData
        // so a stale command is not replayed on the next launch.
        super.onDestroy();

        appHelper.updateSession(false, this);

        extraData = null;

        if (adHandle != null) {
            adHandle.destroy();
        }

        handler.removeCallbacks(delayedRunnable);

        // Writes to the "BiblePreferences" file with MODE_MULTI_PROCESS, independent of the
        // preferences object held in the field.
        getApplicationContext().getSharedPreferences("BiblePreferences", Context.MODE_MULTI_PROCESS)
                .edit().putString("ExtraData", "").apply();
    }

    /**
     * Cases that act on their own return true at once; the rest set act and reach the single
     * startActivity at the end. The default branch also returns true, so no item is passed on to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent act = null;

        switch (item.getItemId()) {

            case R.id.menu_fav:

                if (tracker != null) {
                    tracker.logEvent(context, "Home menu", "Click", "Favorites");
                }

                act = new Intent(this, GatheredSamaria.class);

                break;

            case R.id.menu_video:

                if (tracker != null) {
                    tracker.logEvent(context, "Home menu", "Click", "Video");
                }

                appHelper.openStore(context, "vid");
                return true;

            case R.id.menu_high:

                if (tracker != null) {
                    tracker.logEvent(context, "Home menu", "Click", "Marked");
                }

                act = new Intent(this, HighlightedActivity.class);

                break;

            case R.id.menu_store:

                if (tracker != null) {
                    tracker.logEvent(context, "Home menu", "Click", "Store");
                }

                appHelper.openStore(context, "str");
                return true;

            case R.id.menu_ads:

                if (tracker != null) {
                    tracker.logEvent(context, "Home menu", "Click", "Remove ads");
                }

                // Without both a product id and a merchant id the item does nothing, and
                // RemoveAdsActivity is never opened.
                if (getResources().getString(R.string.product_id).equals("") || getResources().getString(R.string.merchant_id).equals("")) {
                    return true;
                }
                act = new Intent(this, RemoveAdsActivity.class);
                break;

            case R.id.menu_notes:

                if (tracker != null) {
                    tracker.logEvent(context, "Home menu", "Click", "Notes");
                }

                act = new Intent(this, NotesActivity.class);
                break;

            case R.id.menu_settings:

                if (tracker != null) {
                    tracker.logEvent(context, "Home menu", "Click", "Settings");
                }

                act = new Intent(this, SettingsActivity.class);
                break;

            case R.id.menu_rateus:

                if (tracker != null) {
                    tracker.logEvent(context, "Home menu", "Click", "Rate Us");
                }

                appHelper.rateApp(context);
                return true;

            case R.id.menu_share:

                if (tracker != null) {
                    tracker.logEvent(context, "Home menu", "Click", "Share app");
                }

                act = new Intent();
                act.setAction(Intent.ACTION_SEND);
                act.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_title));
                // The share body ends with the store link built from this app's package name.
                act.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_app_body) + "\n " + "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
                act.setType("text/plain");
                act = Intent.createChooser(act, getResources().getString(R.string.menu_share));
                break;

            case R.id.menu_more:

                if (tracker != null) {
                    tracker.logEvent(context, "Home menu", "Click", "More apps");
                }

                act = new Intent(Intent.ACTION_VIEW);
                act.setData(Uri.parse(getResources().getString(R.string.exit_url)));
                break;

            case R.id.menu_feedback:
                if (tracker != null) {
                    tracker.logEvent(context, "Home menu", "Click", "Feedback");
                }

                act = new Intent(Intent.ACTION_SEND);
                act.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.email)});
                act.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_title) + ": " + getPackageName());
                // The message/rfc822 type limits the chooser to email apps. The subject gets the
                // package name appended.
                act.setType("message/rfc822");
                act = Intent.createChooser(act, getResources().getString(R.string.feedback_client));
                break;

            case R.id.menu_night:

                if (tracker != null) {
                    tracker.logEvent(context, "Home menu", "Click", "Night");
                }

                // Any mode other than MODE_NIGHT_NO, including follow-system, switches to day;
                // only day switches to night. The choice is saved before recreate, so the new
                // instance reads it back in onCreate.
                if (modType != AppCompatDelegate.MODE_NIGHT_NO) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    modType = AppCompatDelegate.MODE_NIGHT_NO;
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    modType = AppCompatDelegate.MODE_NIGHT_YES;
                }

                preferences.edit().putInt("modType", modType).apply();
                recreate();
                return true;

            default:
                return true;
        }

        startActivity(act);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the delayed ad load so it cannot run while the activity is in the background.
        handler.removeCallbacks(delayedRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();

        // finish does not return from this method, so a blocked app still runs the ExtraData
        // handling below.
        if (appHelper.isAppBlocked(this)) {
            finish();
        }

        // ExtraData is read once in onCreate. It is cleared in memory and in preferences only when
        // it names a known screen, so an unknown value stays and is checked again on every resume.
        if (extraData != null && !extraData.equals("")) {

            Intent comando = null;

            switch (extraData) {

                case "Notes":
                    comando = new Intent(context, NotesActivity.class);
                    break;
                case "Settings":
                    comando = new Intent(context, SettingsActivity.class);
                    break;
                case "Daily":

                    comando = new Intent(context, ChildrenCarrying.class);
                    // getDailyVerse must return at least 8 entries in this order: chapter count,
                    // text, book id, book name, verse number, chapter number, an unused value, and
                    // a background resource id. An empty list opens ChildrenCarrying with no extras.
                    ArrayList<String> result = appHelper.getDailyVerse(context);
                    if (result.size() > 0) {
                        int chapters = Integer.parseInt(result.get(0));
                        String verse = result.get(1);
                        int book = Integer.parseInt(result.get(2));
                        String bookName = result.get(3);
                        int verseNumb = Integer.parseInt(result.get(4));
                        int chapNumb = Integer.parseInt(result.get(5));
                        Integer.parseInt(result.get(6));
                        int bgResId = Integer.parseInt(result.get(7));

                        comando.putExtra("ChapQuant", chapters);
                        comando.putExtra("v_text", verse);
                        comando.putExtra("b_name", bookName);
                        comando.putExtra("v_number", verseNumb);
                        comando.putExtra("c_number", chapNumb);
                        comando.putExtra("b_id", book);
                        comando.putExtra("imgBg", bgResId);
                        comando.putExtra("from", "daily");
                    }
                    break;
                case "Random":
                    comando = new Intent(context, ChildrenCarrying.class);
                    break;
                case "Favorites":
                    comando = new Intent(context, GatheredSamaria.class);
                    break;
            }

            if (comando != null) {
                extraData = null;
                preferences.edit().putString("ExtraData", "").apply();
                // NEW_TASK lets these screens start whatever the caller's context is.
                comando.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;
                startActivity(comando);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Checked again here as well as in onResume, so a blocked app finishes as soon as it
        // becomes visible.
        if (appHelper.isAppBlocked(this)) {
            finish();
        }
    }

    /**
     * Ignores the id and the arguments. It queries all of currentUri with the default projection
     * and sort order, so currentUri must already be set by selectTab.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {

        return new CursorLoader(loaderContext, currentUri, null, null, null, null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // Drops the adapter's cursor before the loader closes it, so the grid never reads a closed
        // cursor.
        adapter.swapCursor(null);
    }

    /**
     * Created during field initialization on the main thread, so its default constructor binds to
     * that thread's looper and posted runnables run there. The activity uses it only for
     * postDelayed and removeCallbacks.
     */
    private static class WeakHandler extends Handler {

        public WeakHandler(HomeActivity act) {
            WeakReference<HomeActivity> weakRef = new WeakReference<>(act);
        }
    }
}
