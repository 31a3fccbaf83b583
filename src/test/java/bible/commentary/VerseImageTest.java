/*
 * Drives ChildrenCarrying through the ways it is reached: a one-time ExtraData command read by
 * Home (Daily or Random), the chapter reader's share-as-image menu item, and direct intents with
 * v_text, b_name, c_number, v_number, b_id and imgBg extras. Shared images are checked by decoding
 * the JPEG behind the chooser's FileProvider URI and comparing its size with the verse view. The
 * ad tests set the static AppState flags and preferences, then check which URL each WebView
 * loaded; resetAdFlags stops the flags from carrying into later tests. Started intents are
 * consumed one at a time with next, so each check must read them in the order the screen started
 * them.
 */
package bible.commentary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The verse image screen (ChildrenCarrying) as Home and the chapter reader open it, its sharing,
 * the ads of that screen, the chapter reader and Home, and the remove-ads purchase.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VerseImageTest {

    /**
     * Address that the web banner fallback loads in both the verse image and chapter WebViews;
     * with ads off no URL is loaded.
     */
    private static final String BANNER = "http://localhost:8080/a/bible.commentary.banner.html";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearFileProviderRootsAndCreateTheDatabase() throws ReflectiveOperationException {
        // FileProvider keeps the roots it resolved in a static map; each test has a new data dir
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // SplashActivity creates the database before any screen's loader can read it
        BibleDatabase database = new BibleDatabase(app);
        database.open();
        database.close();
    }

    @After
    public void resetAdFlags() {
        // The AppState flags are static and outlive each test, so they are switched back off.
        AppState.admobEnabled = false;
        AppState.facebookEnabled = false;
    }

    private SharedPreferences prefs() {
        return AppHelper.INSTANCE.getPreferences(app);
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String loadedUrl(Activity a, int id) {
        return shadowOf((WebView) a.findViewById(id)).getLastLoadedUrl();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Home started with the given one-time command; returns the screen it opened. */
    private Intent homeCommand(String command) {
        // Home reads ExtraData on create and opens the verse image screen at once, which the
        // assert confirms.
        prefs().edit().putString("ExtraData", command).apply();
        Robolectric.buildActivity(HomeActivity.class).setup();
        Intent opened = next();
        assertEquals(ChildrenCarrying.class.getName(), opened.getComponent().getClassName());
        return opened;
    }

    private ActivityController<ChildrenCarrying> verseImage(Intent intent) {
        // setup followed by an idle, so posted layout and ad work has run before views are read.
        ActivityController<ChildrenCarrying> controller = Robolectric.buildActivity(ChildrenCarrying.class, intent).setup();
        idle();
        return controller;
    }

    private void install(String pack) {
        PackageInfo info = new PackageInfo();
        info.packageName = pack;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pack;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Saves the screen's state into a new Bundle so a test can read the background id under imgBg.
     */
    private static Bundle saved(ActivityController<ChildrenCarrying> controller) {
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        return state;
    }

    private ActivityController<ChapterActivity> chapter() {
        // John chapter 3: book 43, with 21 chapters.
        Intent intent = new Intent(app, ChapterActivity.class).putExtra("Book", 43).putExtra("Chap", 3)
                .putExtra("BookName", "John").putExtra("ChapQuant", 21);
        ActivityController<ChapterActivity> controller = Robolectric.buildActivity(ChapterActivity.class, intent).setup();
        idle();
        return controller;
    }

    private List<Integer> backgrounds() {
        // The backgrounds array holds drawable ids, and a reloaded or random image must use one of
        // them; recycle releases the TypedArray after reading.
        TypedArray array = app.getResources().obtainTypedArray(R.array.backgrounds);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) ids.add(array.getResourceId(i, 0));
        array.recycle();
        return ids;
    }

    /** Asserts the chooser just started shares a JPEG of the verse view, to the given package. */
    private void assertSharedImage(ChildrenCarrying a, String pack) throws IOException {
        // The chooser wraps a JPEG SEND intent; a null pack means the intent names no target
        // package.
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertEquals(pack, share.getPackage());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("bible.commentary.fileprovider", uri.getAuthority());
        View verse = a.findViewById(R.id.verseImg);
        assertTrue(verse.getWidth() > 0 && verse.getHeight() > 0);
        // The URI's last path segment names the file in the cache dir, which is read back and
        // decoded.
        byte[] bytes = Files.readAllBytes(new File(a.getCacheDir(), uri.getLastPathSegment()).toPath());
        Bitmap jpeg = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The JPEG has the verse view's size in pixels, so it is a capture of that view.
        assertEquals(verse.getWidth(), jpeg.getWidth());
        assertEquals(verse.getHeight(), jpeg.getHeight());
    }

    @Test
    public void dailyVerseFromHomeShowsOnItsBackgroundAndOpensItsChapter() {
        // Read before Home runs so the expected values come from the same call: index 1 is the
        // text, 2 the book id, 3 the book name, 4 the verse, 5 the chapter and 7 the background.
        ArrayList<String> daily = AppHelper.INSTANCE.getDailyVerse(app);
        ActivityController<ChildrenCarrying> controller = verseImage(homeCommand("Daily"));
        ChildrenCarrying a = controller.get();
        assertEquals("\"" + daily.get(1) + "\"", text(a, R.id.verseTitle));
        assertEquals(daily.get(3) + " " + daily.get(5) + ":" + daily.get(4), text(a, R.id.verseNumber));
        assertEquals(Integer.parseInt(daily.get(7)), saved(controller).getInt("imgBg"));

        // Tapping the verse text or its reference opens the chapter at that verse with Daily 1.
        for (int id : new int[]{R.id.verseTitle, R.id.verseNumber}) {
            click(a, id);
            Intent open = next();
            assertEquals(ChapterActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(daily.get(3), open.getStringExtra("BookName"));
            assertEquals(Integer.parseInt(daily.get(2)), open.getIntExtra("Book", 0));
            assertEquals(Integer.parseInt(daily.get(5)), open.getIntExtra("Chap", 0));
            assertEquals(Integer.parseInt(daily.get(4)), open.getIntExtra("Ver", 0));
            assertEquals(1, open.getIntExtra("Daily", 0));
        }

        // Back from the daily image starts Home with CLEAR_TOP and finishes this screen.
        a.onBackPressed();
        Intent home = next();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void onTheDefaultSmallScreenTheVerseItsReferenceAndThePackageLineDoNotOverlap() {
        BibleDatabase database = new BibleDatabase(app);
        database.open();
        Cursor verses = database.getVerses(43, 3);
        // Cursor position 20 is the 21st verse, and column 2 holds its text.
        verses.moveToPosition(20);
        ChildrenCarrying a = verseImage(new Intent(app, ChildrenCarrying.class).putExtra("v_text", verses.getString(2))
                .putExtra("b_name", "John").putExtra("c_number", 3).putExtra("v_number", 21).putExtra("b_id", 43).putExtra("imgBg", R.drawable.bg_1)).get();
        database.close();
        assertEquals("John 3:21", text(a, R.id.verseNumber));
        View image = a.findViewById(R.id.verseImg);
        int bottom = 0;
        // Each line must start at or below the previous line's bottom, and the last must end above
        // the image's bottom padding; the resource entry name labels a failing assertion.
        for (int id : new int[]{R.id.bibleName, R.id.verseTitle, R.id.verseNumber, R.id.pkgName}) {
            View line = a.findViewById(id);
            assertTrue(a.getResources().getResourceEntryName(id), line.getTop() >= bottom);
            bottom = line.getBottom();
        }
        assertTrue(bottom <= image.getHeight() - image.getPaddingBottom());
    }

    @Test
    public void chapterShareAsImageKeepsItsVerseThroughRecreationReloadAndBack() {
        ChapterActivity reader = chapter().get();
        ListView list = reader.findViewById(android.R.id.list);
        View row = AppHelper.INSTANCE.getListItemView(3, list);
        // Position 3 of the list with its row and item id, as a long press would supply them.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, 3, list.getItemIdAtPosition(3));
        // RoboMenuItem carries no menu info, so getMenuInfo is overridden to hand the handler that
        // row.
        reader.onContextItemSelected(new RoboMenuItem(R.id.share_as_img) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        Intent shared = next();
        assertEquals(3, shared.getIntExtra("v_number", 0));

        ActivityController<ChildrenCarrying> controller = verseImage(shared);
        // Recreation must keep the verse from the original intent.
        controller.recreate();
        idle();
        ChildrenCarrying a = controller.get();
        assertTrue(text(a, R.id.verseTitle).startsWith("\"Jesus answered and said unto him, Verily, verily"));
        assertEquals("John 3:3", text(a, R.id.verseNumber));

        // Reload finishes this screen and restarts it with the same verse extras and a background
        // taken from the backgrounds array.
        click(a, R.id.btn_reload);
        Intent reload = next();
        assertTrue(a.isFinishing());
        assertEquals(ChildrenCarrying.class.getName(), reload.getComponent().getClassName());
        assertEquals(shared.getStringExtra("v_text"), reload.getStringExtra("v_text"));
        assertEquals(3, reload.getIntExtra("v_number", 0));
        assertEquals(43, reload.getIntExtra("b_id", 0));
        assertTrue(backgrounds().contains(reload.getIntExtra("imgBg", 0)));

        ChildrenCarrying reloaded = verseImage(reload).get();
        assertEquals("John 3:3", text(reloaded, R.id.verseNumber));
        // Unlike the daily path, back from a shared verse starts nothing.
        reloaded.onBackPressed();
        assertNull(next());
        assertTrue(reloaded.isFinishing());
    }

    @Test
    public void randomVerseComesFromTheDatabaseSurvivesRecreationAndReloadDrawsAgain() {
        ActivityController<ChildrenCarrying> controller = verseImage(homeCommand("Random"));
        String title = text(controller.get(), R.id.verseTitle);
        String reference = text(controller.get(), R.id.verseNumber);
        // Splits a reference such as "John 3:16" into book name, chapter and number for the query.
        String[] parts = reference.split("[ :]");
        BibleDatabase database = new BibleDatabase(app);
        database.open();
        try (Cursor verse = database.getReadableDatabase().rawQuery("SELECT v.texto FROM versiculos v JOIN libros l"
                + " ON l._id = v.libro WHERE l.nombre = ? AND v.capitulo = ? AND v.numero = ?", parts)) {
            assertTrue(verse.moveToFirst());
            assertEquals("\"" + verse.getString(0) + "\"", title);
        }
        database.close();
        // A random image also draws its background from the backgrounds array.
        assertTrue(backgrounds().contains(saved(controller).getInt("imgBg")));

        controller.recreate();
        idle();
        assertEquals(title, text(controller.get(), R.id.verseTitle));
        assertEquals(reference, text(controller.get(), R.id.verseNumber));

        // A screen opened without extras draws a random verse; its reload intent also has no
        // extras, so the reloaded screen draws again.
        ChildrenCarrying fresh = verseImage(new Intent(app, ChildrenCarrying.class)).get();
        click(fresh, R.id.btn_reload);
        Intent reload = next();
        assertEquals(ChildrenCarrying.class.getName(), reload.getComponent().getClassName());
        assertNull(reload.getExtras());
    }

    @Test
    public void shareButtonsSendAJpegOfTheVerseToTheChooserOrTheInstalledApp() throws IOException {
        // Storage permission is granted, so the buttons share at once without a request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChildrenCarrying a = verseImage(homeCommand("Daily")).get();
        // No target package is installed yet, so this button falls back to a chooser whose intent
        // names no package.
        click(a, R.id.btn_whats);
        assertSharedImage(a, null);

        for (String pack : new String[]{"com.whatsapp", "com.facebook.katana", "com.instagram.android"}) {
            install(pack);
        }
        // btn_share always uses the plain chooser, while the other buttons target their installed
        // packages.
        int[] buttons = {R.id.btn_share, R.id.btn_whats, R.id.btn_face, R.id.btn_ig};
        String[] targets = {null, "com.whatsapp", "com.facebook.katana", "com.instagram.android"};
        for (int i = 0; i < buttons.length; i++) {
            click(a, buttons[i]);
            assertSharedImage(a, targets[i]);
        }
    }

    @Test
    public void withoutStoragePermissionShareAsksAndStillSharesAfterDenialOrGrant() throws IOException {
        Intent daily = homeCommand("Daily");
        // Two fresh screens: one denies the permission and one grants it, and both must still
        // share.
        int[] buttons = {R.id.btn_share, R.id.btn_face};
        int[] results = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
        for (int i = 0; i < buttons.length; i++) {
            ChildrenCarrying a = verseImage(daily).get();
            click(a, buttons[i]);
            ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
            // The permission request is recorded as a started intent, so it is consumed here
            // before assertSharedImage reads the chooser.
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next().getAction());
            a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{results[i]});
            assertSharedImage(a, null);
        }
    }

    @Test
    public void adsFallBackToTheWebBannerOnTheVerseImageAndTheChapter() {
        // With both ad flags off, the verse screen goes straight to the banner and shows it.
        ChildrenCarrying a = verseImage(new Intent(app, ChildrenCarrying.class)).get();
        assertEquals(BANNER, loadedUrl(a, R.id.iframe_view));
        assertEquals(View.VISIBLE, a.findViewById(R.id.iframe_view).getVisibility());
        ChapterActivity reader = chapter().get();
        assertEquals(BANNER, loadedUrl(reader, R.id.iframe_banner));
        // provider 1 keeps the chapter's footer, where the chain ends at the banner
        assertEquals(View.VISIBLE, reader.findViewById(R.id.footer).getVisibility());

        // with both networks on, each stand-in reports no ad until the chain ends at the banner
        AppState.admobEnabled = true;
        AppState.facebookEnabled = true;
        install("com.facebook.katana");
        a = verseImage(new Intent(app, ChildrenCarrying.class)).get();
        assertEquals(BANNER, loadedUrl(a, R.id.iframe_view));
        // No ad view was added to afterAds.
        assertEquals(0, ((LinearLayout) a.findViewById(R.id.afterAds)).getChildCount());
        assertEquals(BANNER, loadedUrl(chapter().get(), R.id.iframe_banner));
    }

    @Test
    public void purchaseNoBannerOrNoNetworkLoadsNoAd() {
        // Preferences are cleared on each pass so only one key is set; the offline case also
        // removes the active network.
        for (String key : new String[]{"isPurchased", "noBanner", "offline"}) {
            prefs().edit().clear().putBoolean(key, true).apply();
            if (key.equals("offline")) {
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            }
            ChildrenCarrying a = verseImage(new Intent(app, ChildrenCarrying.class)).get();
            assertNull(key, loadedUrl(a, R.id.iframe_view));
            assertEquals(View.GONE, a.findViewById(R.id.iframe_view).getVisibility());
            ChapterActivity reader = chapter().get();
            assertNull(key, loadedUrl(reader, R.id.iframe_banner));
            // The footer is checked only in the purchase and noBanner cases.
            if (!key.equals("offline")) assertEquals(key, View.GONE, reader.findViewById(R.id.footer).getVisibility());
        }
    }

    @Test
    public void homeInterstitialAndExitAdNeverShowAndExitStillClosesTheApp() {
        // numRun 2 becomes 3 when Home starts with Ref Splash.
        prefs().edit().putInt("numRun", 2).putInt("sessions", 2).apply();
        ShadowLog.clear();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).putExtra("Ref", "Splash")).setup().get();
        assertEquals(3, prefs().getInt("numRun", 0));
        // Seven seconds of looper time pass before the toolbar title is tapped; after that, no
        // Analytics log may mention an interstitial.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        idle();
        View title = home.getSupportActionBar().getCustomView().findViewById(R.id.toolbar_title);
        title.performClick();
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().noneMatch(l -> l.msg.contains("Interstitial")));

        home.onBackPressed();
        // The exit dialog's yes button closes Home, records exits as 2 and clears the exiting
        // flag.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertTrue(home.isFinishing());
        assertEquals(2, prefs().getInt("exits", 0));
        assertFalse(prefs().getBoolean("exiting", true));
    }

    @Test
    public void removeAdsReportsNoStoreAndOnlyTheBillingCallbackStoresThePurchase() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The menu's remove-ads item opens RemoveAdsActivity.
        shadowOf(home).clickMenuItem(R.id.menu_ads);
        Intent open = next();
        assertEquals(RemoveAdsActivity.class.getName(), open.getComponent().getClassName());
        RemoveAdsActivity screen = Robolectric.buildActivity(RemoveAdsActivity.class, open).setup().get();
        idle();
        // The content's first child holds the status text at index 0 and the buy button at index
        // 1.
        LinearLayout root = (LinearLayout) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        TextView status = (TextView) root.getChildAt(0);
        root.getChildAt(1).performClick();
        idle();
        // Without a store, the click reports purchase_unavailable and stores nothing.
        assertEquals(screen.getString(R.string.purchase_unavailable), status.getText().toString());
        assertFalse(prefs().getBoolean("isPurchased", false));

        // Only the billing callback with the product id stores isPurchased and shows purchase_ok.
        screen.onProductPurchased(screen.getString(R.string.product_id), null);
        assertTrue(prefs().getBoolean("isPurchased", false));
        assertEquals(screen.getString(R.string.purchase_ok), status.getText().toString());
    }
}
