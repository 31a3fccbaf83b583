/*
 * Collects the helpers the screens share as methods on a single enum instance, so its one field,
 * the loaded interstitial, is shared by every caller. Preferences live in one private file, which
 * the session, exit, purchase and shortcut-version values read and write. The ad path is loadAd,
 * then showInterstitialAd or showExitAd, whose exit flag isAppBlocked reports. Text helpers pick
 * per-version variants, colour repeated blocks and build share messages, while getDailyVerse
 * derives a day number and uses it through BibleDatabase to pick both a verse and a background.
 */
package bible.commentary;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Shared behaviour of the screens: preferences, window and list helpers, text formatting,
 * sharing, scheduling, shortcuts and ads.
 */
public enum AppHelper {
    /**
     * The only instance; as an enum constant it is created once per class loader, which makes
     * interstitialAd process-wide state.
     */
    INSTANCE;

    private static final String STORE_LINK = "https://play.google.com/store/apps/details?id=";
    /**
     * Set only by loadAd and null until then; both show methods check it before use.
     */
    private InterstitialAd interstitialAd;

    /**
     * Same file name BibleApplication.getSessionCount reads, so the "sessions" count written here
     * is what it sees.
     */
    public SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
    }

    public void setupWindow(Context context, Window window) {
        window.setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    public void initActivity(Activity activity) {
        // Makes the hardware volume keys adjust the music stream while this activity is in front,
        // the same stream isVolumeLow checks.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel: at density 2.0, 10 dp gives 20 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public int pxToDp(Context context, int px) {
        // Inverse of dpToPx: at density 1.5, 45 px gives 30 dp; because of rounding a round trip
        // can drift by one.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public void showMessage(Context context, View view, String text, String length) {
        // Only the exact string "LONG" selects the long duration; any other value, including
        // "long", gives the short one.
        Snackbar.make(view, text, length.equals("LONG") ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
    }

    /**
     * A non-zero daily (ChapterActivity's Daily flag: its list paints the daily verse's highlight
     * itself) has the list that holds the row bind its rows again when the fade ends, so the fade
     * does not leave its colour over what the list painted meanwhile.
     */
    public void animateBackgroundColor(Context context, View view, int from, int to, int duration, int daily) {
        // ArgbEvaluator blends each colour channel separately, so the fade passes through mixes of
        // the two colours rather than through arbitrary integers between them.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        animator.setDuration(duration);
        animator.addUpdateListener(animation -> view.setBackgroundColor((int) animation.getAnimatedValue()));
        if (daily != 0) animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The instanceof test also skips views whose parent is null or not a list, so the
                // cast here cannot fail.
                if (view.getParent() instanceof AbsListView) ((AbsListView) view.getParent()).invalidateViews();
            }
        });
        animator.start();
    }

    /**
     * The row view at a list position (headers included): the one on screen, or a new one bound
     * for that position when it is scrolled away.
     */
    public View getListItemView(int position, ListView listView) {
        int first = listView.getFirstVisiblePosition();
        // Positions outside the attached children have no child view: with first visible 10 and 6
        // children the window is 10 to 15, so 16 lands here.
        if (position < first || position >= first + listView.getChildCount()) {
            // A null convertView makes the adapter build a fresh view that is not one of the
            // list's children, so changes made to it do not appear on screen.
            return listView.getAdapter().getView(position, null, listView);
        }
        // Child indexes count from the first visible row: position 12 with first 10 is child 2.
        return listView.getChildAt(position - first);
    }

    public CharSequence colorizeBlock(String text, String block, int color) {
        SpannableString spannable = new SpannableString(text);
        // The search resumes after each match, so matches never overlap: in "aaaa" the block "aa"
        // is coloured at 0–2 and 2–4, and in "aaa" only at 0–2.
        for (int i = text.indexOf(block); i >= 0; i = text.indexOf(block, i + block.length())) {
            // Each match gets its own span object, since setting one span object twice would only
            // move it.
            spannable.setSpan(new ForegroundColorSpan(color), i, i + block.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    public String extractNumber(String text) {
        // Removes every non-digit, so "12:3a" becomes "123".
        return text.replaceAll("\\D", "");
    }

    public String getBibleVersion(Context context) {
        return context.getString(R.string.version);
    }

    public int getLanguageIndex(Context context) {
        // Position of the current version in the versions array, the same index formatBookName
        // uses to pick a variant; -1 when it is not listed.
        return Arrays.asList(context.getResources().getStringArray(R.array.versions)).indexOf(getBibleVersion(context));
    }

    /**
     * Stored texts may hold one variant per version, separated by "|".
     */
    public String formatText(String text, String version) {
        // Uses the stored application context so no context has to be passed in;
        // BibleApplication.onCreate must have run first.
        String[] versions = BibleApplication.getAppContext().getResources().getStringArray(R.array.versions);
        return formatBookName(text, Arrays.asList(versions).indexOf(version));
    }

    public String formatBookName(String text, int index) {
        // Splits on a literal bar: "A|B" with index 1 gives "B", with index 2 the whole "A|B", and
        // text without a bar gives itself for index 0.
        String[] variants = text.split("\\|");
        return index < variants.length ? variants[index] : text;
    }

    public void openChapter(Context context, String bookName, int chapter, int bookId, int verse, int chapterCount, int daily) {
        Intent intent = new Intent(context, ChapterActivity.class);
        intent.putExtra("BookName", bookName);
        intent.putExtra("Chap", chapter);
        intent.putExtra("Book", bookId);
        intent.putExtra("Ver", verse);
        intent.putExtra("ChapQuant", chapterCount);
        intent.putExtra("Daily", daily);
        // Starting an activity from a context that is not an Activity, such as the application
        // context, requires a new task.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * "✝ Book c:v" and the quoted verse; "WA" sets the reference in bold, and "WA" and "Other"
     * add the app name and its store link.
     */
    public String buildShareText(Context context, String type, String book, String chapter, String verse, String text) {
        // For type "FB", book "John", chapter "3" and verse "16" the result is ✝ John 3:16, a
        // blank line and the quoted text, with nothing after it.
        String reference = "✝ " + book + " " + chapter + ":" + verse;
        if (type.equals("WA")) reference = "*" + reference + "*";
        String body = reference + "\n\n\"" + text + "\"";
        if (type.equals("FB")) return body;
        // Any type other than "FB", unknown ones included, gets the app name and the store link
        // built from this package's name.
        return body + "\n\n" + context.getString(R.string.app_name) + "\n\n" + STORE_LINK + context.getPackageName();
    }

    public boolean isPackageInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed or
            // not visible to this app, which is reported as false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isWhatsAppInstalled(Context context) {
        return isPackageInstalled(context, "com.whatsapp");
    }

    public boolean isFacebookAvailable(Context context) {
        return isPackageInstalled(context, "com.facebook.katana");
    }

    public boolean isInstagramAvailable(Context context) {
        return isPackageInstalled(context, "com.instagram.android");
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline; a network that is still connecting also gives false.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public boolean isVolumeLow(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only a volume of exactly zero counts as low.
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }

    public void openUrl(Context context, String url) {
        // The new-task flag lets callers pass any context; with no app able to handle the URL,
        // startActivity throws ActivityNotFoundException.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void rateApp(Context context) {
        openUrl(context, STORE_LINK + context.getPackageName());
    }

    private String productUrl(Context context, String product) {
        // Only "str" selects the store URL resource; every other product name selects the video
        // URL.
        return context.getString(product.equals("str") ? R.string.store_url : R.string.video_url);
    }

    public boolean isProductAvailable(Context context, String product) {
        return !productUrl(context, product).isEmpty();
    }

    public void openStore(Context context, String product) {
        openUrl(context, productUrl(context, product));
    }

    public int getBackgroundImage(Context context) {
        // nextInt(Integer.MAX_VALUE) is never negative, so the modulo in getBackgroundAt always
        // yields a valid index.
        return getBackgroundAt(context, new Random().nextInt(Integer.MAX_VALUE));
    }

    /**
     * The background drawable at position seed, counted round the backgrounds array.
     */
    private int getBackgroundAt(Context context, int seed) {
        TypedArray backgrounds = context.getResources().obtainTypedArray(R.array.backgrounds);
        // With five backgrounds, seed 12 picks index 2; an entry that is not a resource gives 0.
        int id = backgrounds.getResourceId(seed % backgrounds.length(), 0);
        // A TypedArray must be recycled after use, so the id is read first.
        backgrounds.recycle();
        return id;
    }

    public Drawable getBackgroundDrawable(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }

    /**
     * Short verses are drawn larger: up to 80 characters at base + 8, up to 160 at base + 4.
     */
    public int getTextSize(int base, String text) {
        // With base 16, a 60-character verse gets 24, a 120-character one 20 and a 200-character
        // one 16.
        if (text.length() <= 80) return base + 8;
        if (text.length() <= 160) return base + 4;
        return base;
    }

    public Bitmap getBitmapFromView(View view) {
        // createBitmap throws for a zero width or height, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Writes the bitmap as a JPEG in the app's cache, named by shareKey, and returns its
     * FileProvider Uri, or null when it cannot be written.
     */
    public Uri saveBitmap(Context context, Bitmap bitmap, boolean managePermissions, String title, String description,
                          String shareKey, String folder, boolean overwrite) {
        // One fixed name per shareKey, so a later save with the same key replaces the earlier
        // file.
        File file = new File(context.getCacheDir(), shareKey + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return null;
        }
        // The authority must match the FileProvider declared for this package, with the cache
        // directory among its shared paths, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * The verse of the day, the same all day: chapter count, text, book id, book name, verse
     * number, chapter number, day number and background drawable id.
     */
    public ArrayList<String> getDailyVerse(Context context) {
        Calendar today = Calendar.getInstance();
        // 366 is at least the length of any year, so each date gets its own number: day 45 of year
        // y gives 366y + 45 and the next day 366y + 46, constant all day long.
        int day = today.get(Calendar.YEAR) * 366 + today.get(Calendar.DAY_OF_YEAR);
        BibleDatabase database = new BibleDatabase(context);
        database.open();
        // The same day number seeds the verse here and the background below, so both stay fixed
        // for the day.
        ArrayList<String> verse = database.getVerse(day);
        ArrayList<String> daily = new ArrayList<>();
        // With no verses stored the list stays empty, so callers must check its size before
        // indexing.
        if (verse.size() > 0) {
            String version = getBibleVersion(context);
            int book = Integer.parseInt(verse.get(1));
            // Reorders getVerse's fields (verse number, book id, chapter, book name, text) into
            // the documented order; text and book name go through formatText to pick the current
            // version's variant.
            daily.addAll(Arrays.asList(String.valueOf(database.getChapterCount(book)), formatText(verse.get(4), version),
                    verse.get(1), formatText(verse.get(3), version), verse.get(0), verse.get(2), String.valueOf(day),
                    String.valueOf(getBackgroundAt(context, day))));
        }
        // Each call opens its own BibleDatabase, so it is closed before returning.
        database.close();
        return daily;
    }

    /**
     * A daily repeating alarm at "hour:minute" that broadcasts to the receiver class of that
     * simple name in this package.
     */
    public void scheduleNotification(int id, String time, Context context, String period, String receiverName,
                                     int requestCode, String prefKey) {
        // time must be "H:MM" or "HH:MM": "7:30" sets 07:30:00 today, and a missing part or a
        // non-digit throws.
        String[] hourMinute = time.split(":");
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourMinute[0]));
        at.set(Calendar.MINUTE, Integer.parseInt(hourMinute[1]));
        at.set(Calendar.SECOND, 0);
        // A time already past today moves to tomorrow, so the first alarm does not fire at once:
        // at 09:00, "8:00" starts tomorrow at 08:00.
        if (at.getTimeInMillis() <= System.currentTimeMillis()) at.add(Calendar.DAY_OF_YEAR, 1);
        // The receiver is found by package name plus receiverName, so receiverName must be the
        // simple name of a receiver class in this package.
        Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + receiverName);
        // requestCode and the intent identify the PendingIntent, so scheduling again with the same
        // pair replaces the earlier alarm; FLAG_IMMUTABLE is required from Android 12 on.
        PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Since API 19 repeating alarms are inexact and may be batched by the system, so the daily
        // time is approximate.
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pending);
    }

    public String defaultVerTime() {
        // Given in the "H:MM" form scheduleNotification parses.
        return "8:00";
    }

    public void trackLaunch(Context context, AnalyticsTracker tracker, String type) {
        if (tracker != null) tracker.logEvent(context, "Launch", "Type", type);
    }

    public void closeScreen(Context context, String name) {
        // context must be an Activity, since it is cast in order to finish it.
        context.startActivity(new Intent(context, HomeActivity.class).putExtra("Ref", name));
        ((Activity) context).finish();
    }

    public void smoothScrollGrid(GridView grid, int duration) {
        // Returns to the first cell with its top at the grid's top, animated over duration
        // milliseconds.
        grid.smoothScrollToPositionFromTop(0, 0, duration);
    }

    /**
     * Ending a session (starting false) counts it under "sessions".
     */
    public void updateSession(boolean starting, Activity activity) {
        // Starts are ignored; only ends are counted, which is what
        // BibleApplication.getSessionCount reports.
        if (starting) return;
        SharedPreferences preferences = getPreferences(activity);
        // apply updates the in-memory value at once and writes in the background, so back-to-back
        // calls still each add one.
        preferences.edit().putInt("sessions", preferences.getInt("sessions", 0) + 1).apply();
    }

    public void saveExitState(Context context, boolean exiting) {
        // The flag persists in preferences, so it stays set until saved again as false.
        getPreferences(context).edit().putBoolean("exiting", exiting).apply();
    }

    /**
     * True while an exit ad is closing the app.
     */
    public boolean isAppBlocked(Activity activity) {
        return getPreferences(activity).getBoolean("exiting", false);
    }

    public boolean canShowAds(Context context) {
        // Needs both a connection and no "isPurchased" flag; loadAd checks this before creating an
        // ad.
        return isNetworkAvailable(context) && !getPreferences(context).getBoolean("isPurchased", false);
    }

    public int getAdProvider(Activity activity) {
        // The resource string must hold an integer, or parseInt throws NumberFormatException; the
        // same holds for getAdmobAdType.
        return Integer.parseInt(activity.getString(R.string.ad_provider));
    }

    public int getAdmobAdType(Context context) {
        return Integer.parseInt(context.getString(R.string.admob_type));
    }

    /**
     * Creates and loads the interstitial and keeps it for showInterstitialAd and showExitAd.
     */
    public InterstitialAd loadAd(Context context) {
        // Without network or after a purchase, null is returned and the field keeps whatever ad it
        // already held.
        if (!canShowAds(context)) return null;
        // A new ad object per call replaces the shared one, so the latest load is the one the show
        // methods use.
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.admob_inter));
        // Loading runs asynchronously; isLoaded stays false until it completes.
        interstitialAd.loadAd(new AdRequest.Builder().build());
        return interstitialAd;
    }

    public void showInterstitialAd(AnalyticsTracker tracker, Context context, Activity activity) {
        // An ad that is still loading or was never requested is skipped without error.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            if (tracker != null) tracker.logEvent(context, "Admob", "Interstitial", activity.getClass().getSimpleName());
            interstitialAd.show();
        }
    }

    /**
     * Spends one exit ad and shows it; the exit flag makes the screens close when it is dismissed.
     * With none loaded the app closes at once.
     */
    public void showExitAd(int exits, Context context) {
        // The counter is lowered before anything is shown, so exits 3 stores 2 whether or not an
        // ad is ready.
        getPreferences(context).edit().putInt("exits", exits - 1).apply();
        // Set before show, so screens resumed after the ad is dismissed see it through
        // isAppBlocked.
        saveExitState(context, true);
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            // With no ad nothing will be dismissed, so the flag is cleared again; finishAffinity
            // then closes this activity and those below it in the task with the same affinity,
            // which requires context to be an Activity.
            saveExitState(context, false);
            ((Activity) context).finishAffinity();
        }
    }

    public int getShortcutVersion(Context context) {
        try {
            // getLongVersionCode joins the major and minor version codes; the int cast keeps the
            // low 32 bits, the plain versionCode.
            return (int) PackageInfoCompat.getLongVersionCode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public boolean shouldInstallShortcut(Context context) {
        // API 25 (N_MR1) is the first level where the platform offers launcher shortcuts.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }

    /**
     * Publishes the Daily, Random, Favorites, Notes and Settings shortcuts, each opening the start
     * with that "ExtraData".
     */
    public void installShortcut(Context context, AnalyticsTracker tracker) {
        String[] commands = {"Daily", "Random", "Favorites", "Notes", "Settings"};
        // Must stay in the same order as commands, since index i pairs a command with its label.
        int[] labels = {R.string.shortcut_daily, R.string.shortcut_random, R.string.shortcut_favorites,
                R.string.shortcut_notes, R.string.shortcut_settings};
        List<ShortcutInfoCompat> shortcuts = new ArrayList<>();
        for (int i = 0; i < commands.length; i++) {
            // Shortcut intents must carry an action, hence ACTION_VIEW; the command reaches
            // SplashActivity in the "ExtraData" extra.
            Intent intent = new Intent(Intent.ACTION_VIEW, null, context, SplashActivity.class).putExtra("ExtraData", commands[i]);
            // Each shortcut's id is its command, so installing again updates the same five rather
            // than adding copies.
            shortcuts.add(new ShortcutInfoCompat.Builder(context, commands[i]).setShortLabel(context.getString(labels[i]))
                    .setIntent(intent).build());
        }
        ShortcutManagerCompat.addDynamicShortcuts(context, shortcuts);
        // The key is spelt "ShorcutInstalled", and anything reading it must use the same spelling.
        getPreferences(context).edit().putInt("ShorcutInstalled", getShortcutVersion(context)).apply();
        if (tracker != null) tracker.logEvent(context, "Shortcut", "Install", String.valueOf(shortcuts.size()));
    }
}
