/*
 * Drives ChapterActivity end to end under Robolectric against the bundled database. Each test
 * opens a chapter through AppHelper.openChapter, catches the started intent and builds the screen
 * from it. It then taps rows, icons, menus and dialogs, checking rows, preferences, database
 * marks, the clipboard and the intents started. The helpers share state in controller, activity,
 * list and items. attach must run after every recreate so that list points at the new screen, and
 * idle pumps the main looper while waiting for loaders that run in the background.
 */
package bible.commentary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.graphics.*;
import android.graphics.drawable.ColorDrawable;
import android.os.*;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.*;
import java.util.concurrent.locks.LockSupport;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp") // room for the verses the tests tap above the ad footer
public class ChapterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened in setUp; it seeds notes, marks and favourites and reads back what the screen wrote.
     */
    private final BibleDatabase db = new BibleDatabase(app);
    private ActivityController<ChapterActivity> controller;
    /**
     * controller, activity and list always refer to the newest screen; attach refreshes them after
     * a start or a recreate.
     */
    private ChapterActivity activity;
    private ListView list;
    /**
     * The list of the last context menu opened by find, read by title and pick.
     */
    private ListView items;

    /** A real engine is speaking until it is stopped; Robolectric's never is. */
    @Implements(TextToSpeech.class)
    public static class SpeakingTts extends ShadowTextToSpeech {
        @Implementation
        protected boolean isSpeaking() {
            // Speaking means text was queued and stop has not been called since, which lets the
            // sound icon's second tap see running speech and stop it.
            return !getSpokenTextList().isEmpty() && !isStopped();
        }
    }

    @Before
    public void setUp() {
        db.open();
        prefs().edit().putInt("bookTotal", 66).apply(); // as SplashActivity stores it
    }

    private SharedPreferences prefs() { return AppHelper.INSTANCE.getPreferences(app); }
    /**
     * Pops one started intent per call and gives null once none are left, so each assertion
     * consumes what the step before it started.
     */
    private Intent next() { return shadowOf(app).getNextStartedActivity(); }
    private String screen(Intent intent) { return intent.getComponent().getClassName(); }
    private Dialog dialog() { return ShadowDialog.getLatestDialog(); }
    /**
     * Position 0 holds a row before the first verse, so verse n sits at list position n.
     * Subtracting the first visible position gives the child index, e.g. verse 21 is child 1 when
     * position 20 is at the top.
     */
    private View row(int verse) { return list.getChildAt(verse - list.getFirstVisiblePosition()); }
    private TextView view(int verse, int id) { return row(verse).findViewById(id); }
    private String text(int verse, int id) { return view(verse, id).getText().toString(); }
    private int vis(int verse, int id) { return view(verse, id).getVisibility(); }
    /**
     * Row backgrounds are plain colour drawables, so a mark or highlight reads back as its colour
     * int.
     */
    private int background(int verse) { return ((ColorDrawable) row(verse).getBackground()).getColor(); }
    private int color(int id) { return app.getColor(id); }
    /**
     * String.valueOf lets menu titles, which are CharSequences, compare equal to the resource
     * string.
     */
    private void assertText(int stringId, Object text) { assertEquals(app.getString(stringId), String.valueOf(text)); }
    private void idle() { idle(activity); }

    /** Runs the main looper until the screen's loaders have delivered their background loads. */
    private void idle(FragmentActivity screen) {
        // At most 1000 rounds with a 2 ms pause each gives loaders about two seconds. With no
        // screen, or no loader running, it returns after one idle.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (screen == null || !LoaderManager.getInstance(screen).hasRunningLoaders()) return;
            LockSupport.parkNanos(2_000_000);
        }
    }

    /**
     * Goes through the app's own openChapter so the intent carries the same extras as a real
     * launch; daily 1 is the daily-verse launch and 0 a plain one.
     */
    private void open(int book, int chap, int ver, int daily) {
        AppHelper.INSTANCE.openChapter(app, db.getBookName(book), chap, book, ver, db.getChapterCount(book), daily);
        start(next());
    }

    private void start(Intent intent) {
        // setup runs the screen through create, start and resume and makes it visible, so its rows
        // get laid out.
        controller = Robolectric.buildActivity(ChapterActivity.class, intent).setup();
        attach();
    }

    /** Also picks up the screen after a recreate. */
    private void attach() {
        // Idles before reading controller.get() so that a recreate queued by the last click has
        // happened. It idles again afterwards so the new screen's loader has filled the list
        // before the list is looked up.
        idle();
        activity = controller.get();
        idle();
        list = activity.findViewById(android.R.id.list);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void tap(int verse) {
        // Position and id are both the verse number, matching the row mapping in row.
        list.performItemClick(row(verse), verse, verse);
        idle();
    }

    private void sheet(int id) {
        // The tap must have opened the bottom sheet; its buttons and swatches are looked up in
        // that dialog.
        assertTrue(dialog() instanceof BottomSheetDialog);
        dialog().findViewById(id).performClick();
        idle();
    }

    private MenuItem option(int id) {
        // Menu items live on the toolbar that serves as the action bar, so they are found through
        // that toolbar's menu.
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().findItem(id);
    }

    /** Opens the verse's context menu from its menu icon; the item's position, -1 when hidden. */
    private int find(int verse, int id) {
        row(verse).findViewById(R.id.ver_menu).performClick();
        idle();
        // The context menu shows as a platform AlertDialog whose list holds the MenuItems
        // themselves.
        items = ((android.app.AlertDialog) dialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == id) return i;
        }
        return -1;
    }

    private CharSequence title(int verse, int id) {
        int i = find(verse, id);
        return ((MenuItem) items.getItemAtPosition(i)).getTitle();
    }

    private void pick(int verse, int id) {
        int i = find(verse, id);
        // A null view is enough because the menu dispatches by position.
        items.performItemClick(null, i, i);
        idle();
    }

    /** Swipes across the second verse's text, which has no clickable parts, or the empty list. */
    private void swipe(float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // Child 2 is verse 2 when the list starts at the top, and 20 px below its top lands inside
        // the verse text. With fewer than three children, y 200 falls in the empty list.
        float x = 100, y = list.getChildCount() > 2 ? list.getChildAt(2).getTop() + 20 : 200;
        // Down, a midway move and up, 10 ms apart: 200 px over 20 ms is far above
        // SwipeTouchListener's 100 px per second, and the travel is above its 100 px.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }

    private void assertTint(int colorId, int iconId) {
        // Icon state is shown as a SRC_ATOP colour filter. Per the tests below: colorPrimary when
        // active, colorBlack when toggled or speaking, colorGray when unavailable.
        assertEquals(new PorterDuffColorFilter(color(colorId), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) activity.findViewById(iconId)).getColorFilter());
    }

    private void assertChapter(Intent intent, int book, int chap, int count, String name) {
        assertEquals(ChapterActivity.class.getName(), screen(intent));
        // Comparing all four extras as one list shows them together on failure; absent int extras
        // read 0.
        assertEquals(Arrays.asList(book, chap, count, name), Arrays.asList(intent.getIntExtra("Book", 0),
                intent.getIntExtra("Chap", 0), intent.getIntExtra("ChapQuant", 0), intent.getStringExtra("BookName")));
    }

    @Test
    public void readingFromHomeShowsVersesHeadersCommentsNotesInSavedSize() {
        // The saved size 18 must reach the verse text, and the note's text after '|' must stay off
        // the row.
        prefs().edit().putInt("fontSize", 18).apply();
        db.saveNote(1, "Light first|more");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(home);
        GridView grid = home.findViewById(R.id.librosList);
        // Home, then book, then chapter: each grid click passes id 1, picking the first book and
        // then its first chapter.
        grid.performItemClick(grid.getChildAt(0), 0, 1);
        BookActivity book = Robolectric.buildActivity(BookActivity.class, next()).setup().get();
        idle(book);
        grid = (GridView) ((ViewGroup) book.findViewById(android.R.id.content)).getChildAt(0);
        grid.performItemClick(grid.getChildAt(0), 0, 1);
        start(next());
        assertEquals("Genesis 1", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(32, list.getCount());
        assertEquals("1", text(1, R.id.ver_numero));
        assertTrue(text(1, R.id.ver_texto).startsWith("In the beginning God"));
        assertEquals("The Creation", text(1, R.id.ver_head));
        assertTrue(text(1, R.id.ver_com).startsWith("The Bible opens"));
        assertEquals("Light first", text(1, R.id.ver_nota));
        assertEquals(18f, view(1, R.id.ver_texto).getTextSize(), 0);
        assertNull(view(1, R.id.ver_texto).getTypeface());
        // Verse 2 has no header, comment or note, so all three views are removed, not just
        // emptied.
        for (int id : new int[]{R.id.ver_head, R.id.ver_com, R.id.ver_nota}) assertEquals(View.GONE, vis(2, id));
        ViewGroup top = activity.findViewById(R.id.menuTop);
        List<View> icons = new ArrayList<>(Arrays.asList(row(1).findViewById(R.id.ver_menu), row(1).findViewById(R.id.share_fb)));
        for (int i = 0; i < top.getChildCount(); i++) icons.add(top.getChildAt(i));
        for (View icon : icons) { // each icon's word shows whole, not shrunk, on the 320dp-wide screen
            android.graphics.drawable.Drawable art = ((ImageView) icon).getDrawable();
            assertTrue(art instanceof android.graphics.drawable.BitmapDrawable);
            assertTrue(art.getIntrinsicWidth() <= icon.getWidth() - icon.getPaddingLeft() - icon.getPaddingRight());
        }
        open(19, 23, 0, 0);
        // Unlike Genesis 1:1, which has no typeface, verse 1 of book 19 chapter 23 is shown in
        // italic.
        assertEquals(Typeface.ITALIC, view(1, R.id.ver_texto).getTypeface().getStyle());
    }

    @Test
    public void togglesHideCommentsNotesNumbersWithIconsAndTitles() {
        db.saveNote(1, "Light first");
        open(1, 1, 0, 0);
        assertText(R.string.menu_hide_com, option(R.id.comen).getTitle());
        int[] icons = {R.id.comments, R.id.notes, R.id.numbers};
        for (int id : icons) {
            // Each toggle recreates the screen, so attach must pick up the new one before the tint
            // is read.
            click(id);
            attach();
            assertTint(R.color.colorBlack, id);
        }
        assertEquals(View.GONE, vis(1, R.id.ver_com));
        assertEquals(View.GONE, vis(1, R.id.ver_nota));
        // Numbers are hidden as INVISIBLE, keeping their space, while comments and notes become
        // GONE.
        assertEquals(View.INVISIBLE, vis(1, R.id.ver_numero));
        pick(2, R.id.copy); // hidden numbers still reach the verse actions
        assertEquals(share("Other", "2", text(2, R.id.ver_texto)), clip());
        tap(2);
        sheet(R.id.btn_img);
        // The image screen still gets verse 2 while numbers are hidden.
        assertEquals(2, next().getExtras().get("v_number"));
        assertText(R.string.menu_show_com, option(R.id.comen).getTitle());
        assertText(R.string.menu_show_note, option(R.id.note).getTitle());
        assertText(R.string.show_num, option(R.id.numbers).getTitle());
        // The options menu item turns comments back on, and it also recreates the screen.
        shadowOf(activity).clickMenuItem(R.id.comen);
        attach();
        assertEquals(View.VISIBLE, vis(1, R.id.ver_com));
        assertTint(R.color.colorPrimary, R.id.comments);
    }

    @Test
    public void dailyLaunchHighlightsVerseStoresChapterCancelsNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification under ProsperDaughters' id 3010 so the daily launch can be seen
        // cancelling it.
        nm.notify(3010, new Notification.Builder(app, "daily").build());
        db.setMark("21", 1);
        // Daily launch at verse 20 with verse 21 marked: the list starts at 20, the daily verse
        // takes colorPrimary and the marked verse keeps colorMark.
        open(1, 1, 20, 1);
        assertEquals(20, list.getFirstVisiblePosition());
        assertEquals(color(R.color.colorPrimary), background(20));
        assertEquals(color(R.color.colorMark), background(21));
        // The chapter is stored under a key made from the book's name, here "lastGenesis", and the
        // book number under "lastBook".
        assertEquals("1", prefs().getString("lastGenesis", null));
        assertEquals(1, prefs().getInt("lastBook", 0));
        assertNull(shadowOf(nm).getNotification(3010));
        tap(20);
        sheet(R.id.green);
        tap(20); // clearing the mark fades the row, then it takes the daily highlight again
        // One second lets the fade finish before the colours are read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(color(R.color.colorPrimary), background(20));
        // The daily highlight also turns the verse text white.
        assertEquals(color(R.color.colorWhite), view(20, R.id.ver_texto).getCurrentTextColor());
    }

    @Test
    public void arrowsAndSwipesMoveAChapterAcrossBooksAndStopAtTheEnds() {
        open(2, 1, 0, 0);
        // Previous from Exodus 1 crosses into the last chapter of Genesis and stores 50 as that
        // book's last chapter.
        click(R.id.prev);
        Intent prev = next();
        assertChapter(prev, 1, 50, 50, "Genesis");
        assertEquals("50", prefs().getString("lastGenesis", null));
        start(prev);
        click(R.id.next);
        assertChapter(next(), 2, 1, 40, "Exodus");
        // In the Genesis 50 screen a left swipe goes to the next chapter and a right swipe to the
        // previous one, like the arrows.
        swipe(-200, 0);
        assertChapter(next(), 2, 1, 40, "Exodus");
        swipe(200, 0);
        assertChapter(next(), 1, 49, 50, "Genesis");
        open(1, 1, 0, 0);
        // At the first chapter the previous arrow is gray and does nothing; at the last chapter,
        // the next arrow and a left swipe do nothing.
        assertTint(R.color.colorGray, R.id.prev);
        assertTint(R.color.colorPrimary, R.id.next);
        click(R.id.prev);
        assertNull(next());
        click(R.id.next);
        assertChapter(next(), 1, 2, 50, "Genesis");
        open(66, 22, 0, 0);
        assertTint(R.color.colorPrimary, R.id.prev);
        assertTint(R.color.colorGray, R.id.next);
        click(R.id.next);
        swipe(-200, 0);
        // next() is null only if neither the arrow nor the swipe started a screen, since each
        // would have queued an intent.
        assertNull(next());
    }

    @Test
    public void homeIconChapterPickerAndTopMenuSwipes() {
        open(1, 1, 0, 0);
        click(R.id.home);
        assertEquals(HomeActivity.class.getName(), screen(next()));
        ((ViewGroup) list.getChildAt(0)).getChildAt(0).performClick();
        // Clicking the first view of the row at position 0 must leave a dialog showing.
        assertTrue(dialog().isShowing());
        dialog().dismiss();
        click(R.id.toolbar_title);
        // The title opens a chapter grid inside the dialog's custom panel; position 2, with id 3,
        // opens chapter 3 and stores it.
        GridView grid = (GridView) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        grid.performItemClick(null, 2, 3);
        assertChapter(next(), 1, 3, 50, "Genesis");
        assertEquals("3", prefs().getString("lastGenesis", null));
        // An upward swipe hides the top menu and a downward one shows it again.
        swipe(0, -200);
        assertEquals(View.GONE, activity.findViewById(R.id.menuTop).getVisibility());
        swipe(0, 200);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menuTop).getVisibility());
    }

    private long mark(int id) {
        // Reads the stored mark straight from the versiculos table. In Genesis 1 a verse's _id
        // equals its number, and the mark holds the chosen colour itself.
        return DatabaseUtils.longForQuery(db.getReadableDatabase(), "SELECT mark FROM versiculos WHERE _id = " + id, null);
    }

    @Test
    public void verseTapOrMenuMarksWithTheSheetsColourClearsAndFailsBack() {
        open(1, 1, 0, 0);
        // Tapping an unmarked verse offers the sheet; tapping it again once marked clears the
        // mark.
        tap(1);
        sheet(R.id.green);
        assertEquals(color(R.color.ujudahMayest), mark(1));
        assertEquals(color(R.color.ujudahMayest), background(1));
        tap(1);
        assertEquals(0, mark(1));
        assertEquals(color(R.color.colorWhite), background(1));
        // The context menu's mark title switches between mark and mark_del with the verse's state,
        // and picking it on a marked verse clears the mark.
        assertText(R.string.mark, title(2, R.id.mark));
        pick(2, R.id.mark);
        sheet(R.id.blue);
        assertEquals(color(R.color.qenemiesDwelleth), mark(2));
        assertText(R.string.mark_del, title(2, R.id.mark));
        pick(2, R.id.mark);
        assertEquals(0, mark(2));
        int[][] swatches = {{R.id.brown, R.color.dvineyardRighteousness}, {R.id.violet, R.color.zobscurityThee}};
        // Each swatch colours the row at once, even when the stored id matches no verse.
        for (int[] swatch : swatches) {
            tap(2);
            prefs().edit().putString("ver_id_color", "999").apply(); // no such verse: the row fades back
            dialog().findViewById(swatch[0]).performClick();
            assertEquals(color(swatch[1]), background(2));
            idle();
        }
    }

    private String share(String type, String verse, String text) {
        // Builds the expected text with the app's own formatter; the type "Other", "FB" or "WA"
        // picks the variant.
        return AppHelper.INSTANCE.buildShareText(app, type, "Genesis", "1", verse, text);
    }

    private String clip() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
    }

    private String chooserText() {
        // Sharing goes through a chooser whose EXTRA_INTENT holds the actual send intent.
        return next().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void contextMenuFavouritesCopiesSharesTheVerse() {
        open(1, 1, 0, 0);
        String verse = text(1, R.id.ver_texto);
        // The title flips from fav_add to fav_del once the verse is a favourite.
        assertText(R.string.fav_add, title(1, R.id.fav));
        pick(1, R.id.fav);
        assertTrue(db.isFavorite("1"));
        assertText(R.string.fav_del, title(1, R.id.fav));
        pick(1, R.id.copy);
        assertEquals(share("Other", "1", verse), clip());
        pick(1, R.id.share);
        assertEquals(share("Other", "1", verse), chooserText());
        pick(1, R.id.face);
        // The FB share adds two line breaks and a store link after the shared text.
        assertTrue(chooserText().startsWith(share("FB", "1", verse) + "\n\nhttps://play.google.com/"));
        // The WhatsApp item is hidden until a package with that name is installed; after that, it
        // sends the WA text straight to that package.
        assertEquals(-1, find(1, R.id.whats));
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        pick(1, R.id.whats);
        Intent wa = next();
        assertEquals("com.whatsapp", wa.getPackage());
        assertEquals(share("WA", "1", verse), wa.getStringExtra(Intent.EXTRA_TEXT));
        pick(1, R.id.share_as_img);
        // Share as image opens ChildrenCarrying with the verse number.
        Intent image = next();
        assertEquals(ChildrenCarrying.class.getName(), screen(image));
        assertEquals(1, image.getExtras().get("v_number"));
    }

    @Test
    public void colourSheetCopiesTheBareVerseSharesFavouritesNotes() {
        open(1, 1, 0, 0);
        String verse = text(3, R.id.ver_texto);
        tap(3);
        sheet(R.id.btn_copy);
        // Unlike the context menu's copy, the sheet copies the bare verse text without the share
        // format.
        assertEquals(verse, clip());
        tap(3);
        sheet(R.id.btn_share);
        assertEquals(share("Other", "3", verse), chooserText());
        tap(3);
        sheet(R.id.btn_favorites);
        assertTrue(db.isFavorite("3"));
        tap(3);
        sheet(R.id.btn_img);
        assertEquals(3, next().getExtras().get("v_number"));
        tap(3);
        sheet(R.id.btn_note);
        // The sheet's note button opens the same note dialog as the menu.
        assertTrue(dialog() instanceof AlertDialog);
    }

    private EditText noteInput() {
        // The EditText is the only child of the dialog's custom panel, because NoteDialogHelper
        // sets it as the dialog's view.
        return (EditText) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    /**
     * Types the text and presses Save, then idles so the reloaded chapter shows the change.
     */
    private void note(String text) {
        noteInput().setText(text);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void noteDialogSavesEditsAndEmptyDeletes() {
        open(1, 1, 0, 0);
        pick(1, R.id.note);
        note("Light first");
        assertEquals("Light first", text(1, R.id.ver_nota));
        // Clicking the note on the row reopens the dialog with the saved text.
        view(1, R.id.ver_nota).performClick();
        assertEquals("Light first", noteInput().getText().toString());
        note("Let there be light");
        assertEquals("Let there be light", db.getVerseNote(1));
        pick(1, R.id.note);
        // Spaces only: NoteDialogHelper trims them to empty and deletes the note, so the row's
        // note view is removed.
        note("  ");
        assertNull(db.getVerseNote(1));
        assertEquals(View.GONE, vis(1, R.id.ver_nota));
    }

    private ShadowTextToSpeech tts() {
        // Always the newest engine, so after a pause and resume it is the one the screen created
        // anew.
        return Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    @Config(shadows = SpeakingTts.class)
    public void soundIconSpeaksTitleAndVersesSecondTapStops() {
        open(19, 23, 0, 0);
        // Robolectric never calls onInit, so readiness is reported by hand.
        tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        activity.findViewById(R.id.sound).performClick();
        // Seven texts: the chapter title first, then one per verse, the last one starting with the
        // final verse.
        assertEquals(7, tts().getSpokenTextList().size());
        assertEquals("Psalms 23", tts().getSpokenTextList().get(0));
        assertTrue(tts().getLastSpokenText().startsWith("Surely goodness and mercy"));
        assertTint(R.color.colorBlack, R.id.sound);
        activity.findViewById(R.id.sound).performClick();
        // Stopping adds nothing and the icon returns to colorPrimary; the listen menu item then
        // speaks the chapter again, bringing the total to 14.
        assertTrue(tts().isStopped());
        assertEquals(7, tts().getSpokenTextList().size());
        assertTint(R.color.colorPrimary, R.id.sound);
        shadowOf(activity).clickMenuItem(R.id.listen);
        assertEquals(14, tts().getSpokenTextList().size());
    }

    @Test
    public void speechWaitsForEngineQuietInSearchUsesSettings() {
        // Speed 15 and voice 12 become the speech parameters rate 150 and pitch 120, and the
        // stored voice string gives the locale es_ES.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_audio_lang", "es")
                .putInt("pref_audio_speed", 15).putInt("pref_audio_voice", 12)
                .putString("pref_audio_voices", "es-x-f-female;es_ES;400;200;false;[net]").apply();
        open(19, 23, 0, 0);
        click(R.id.sound);
        // Before the engine is ready, a tap speaks nothing.
        assertTrue(tts().getSpokenTextList().isEmpty());
        tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        // The resulting voice carries the features net and female.
        assertEquals(Arrays.asList("es", new Locale("es", "ES"), new HashSet<>(Arrays.asList("net", "female")), 150, 120),
                Arrays.asList(tts().getCurrentLanguage().getLanguage(), tts().getCurrentVoice().getLocale(),
                        tts().getCurrentVoice().getFeatures(), params.getInt("rate"), params.getInt("pitch")));
        option(R.id.search).expandActionView();
        search("lead", 3);
        click(R.id.sound);
        // While searching, the sound icon is gray and speaks nothing.
        assertTrue(tts().getSpokenTextList().isEmpty());
        assertTint(R.color.colorGray, R.id.sound);
        option(R.id.search).collapseActionView();
        idle();
        pick(2, R.id.listen);
        // Listening from verse 2's menu speaks the title with the verse number first, then reads
        // on from that verse.
        assertEquals("Psalms 23 2", tts().getSpokenTextList().get(0));
        assertTrue(tts().getLastSpokenText().startsWith("He maketh me to lie down"));
        controller.pause().resume(); // back in the reader: a new engine, not ready yet
        click(R.id.sound);
        // The new engine is not ready yet, so the tap speaks nothing.
        assertTrue(tts().getSpokenTextList().isEmpty());
        PreferenceManager.getDefaultSharedPreferences(app).edit() // a voice whose locale has no country
                .putString("pref_audio_voices", "es-language;es;400;200;false;[net]").apply();
        controller.pause().resume();
        tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // A locale with no country part gives a language-only Locale.
        assertEquals(new Locale("es"), tts().getCurrentVoice().getLocale());
    }

    /** Types into the search view and waits for the filter's background thread. */
    private void search(String query, int expected) {
        ((SearchView) option(R.id.search).getActionView()).setQuery(query, false);
        // Polls up to 100 times at 20 ms each, about two seconds, until the filtered count
        // arrives.
        for (int i = 0; i < 100 && list.getCount() != expected; i++) {
            LockSupport.parkNanos(20_000_000);
            idle();
        }
        idle();
        assertEquals(expected, list.getCount());
    }

    @Test
    public void searchFiltersTheChapterAndClosingRestoresIt() {
        open(1, 1, 0, 0);
        option(R.id.search).expandActionView();
        // Counts include the row at position 0: "light" leaves 9 rows, the first verse among them
        // being 3, and "l" leaves all 32, the unfiltered count.
        search("light", 9);
        assertEquals("3", text(1, R.id.ver_numero));
        search("l", 32);
        search("firmament", 8);
        option(R.id.search).collapseActionView();
        idle();
        // Collapsing the search view restores the whole chapter.
        assertEquals(32, list.getCount());
    }

    @Test
    public void fontSizeDialogStoresTheSizeAndReopensAtTheVerse() {
        open(1, 1, 5, 0);
        // Item 3 of the size dialog stores 20, finishes the screen and restarts it at the verse it
        // was opened at.
        click(R.id.text);
        ((AlertDialog) dialog()).getListView().performItemClick(null, 3, 3);
        assertEquals(20, prefs().getInt("fontSize", 0));
        assertTrue(activity.isFinishing());
        Intent again = next();
        assertChapter(again, 1, 1, 50, "Genesis");
        assertEquals(5, again.getIntExtra("Ver", 0));
        shadowOf(activity).clickMenuItem(R.id.text_size);
        // Reopening the dialog checks the item for the stored size.
        assertEquals(3, ((AlertDialog) dialog()).getListView().getCheckedItemPosition());
    }

    @Test
    public void optionsMenuOpensTheScreensAndTheChapterPicker() {
        open(1, 1, 0, 0);
        Object[][] screens = {{R.id.init, HomeActivity.class}, {R.id.highlighted, HighlightedActivity.class},
                {R.id.favorites, GatheredSamaria.class}, {R.id.notes, NotesActivity.class},
                {R.id.menu_settings, SettingsActivity.class}, {R.id.menu_ads, RemoveAdsActivity.class}};
        // Each listed item must be handled, with clickMenuItem returning true, and must start its
        // screen.
        for (Object[] item : screens) {
            assertTrue(shadowOf(activity).clickMenuItem((Integer) item[0]));
            assertEquals(((Class<?>) item[1]).getName(), screen(next()));
        }
        shadowOf(activity).clickMenuItem(R.id.chapters);
        // The chapters item opens the picker titled with the book's name.
        assertEquals("Genesis", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }
}
