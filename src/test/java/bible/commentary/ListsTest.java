/*
 * Robolectric tests that write favourites, marks and notes straight into BibleDatabase, then open
 * GatheredSamaria, HighlightedActivity or NotesActivity and check the rows, colours, menus,
 * snackbars and intents those screens produce. Each screen is opened through open, which waits for
 * its loaders with settle. rows lays the list out at a fixed size so its child views exist. The
 * menu helpers drive a row's AlertDialog menu by item id, and after any menu action the tests call
 * rows again because the list rebuilds its child views. Direct writes through db show up on the
 * screens and mark reads see what the screens stored, so both use the same data.
 */
package bible.commentary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

/**
 * The favourites, highlighted and notes lists as a user reaches them: verses favoured, marked or
 * noted through BibleDatabase (as the chapter screen stores them), then the list screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * Full text of the verse stored under id 109, which the lists show as John 3:16; it is checked
     * against the row text and inside the shared message.
     */
    private static final String JOHN_3_16 = "For God so loved the world, that he gave his only begotten Son,"
            + " that whosoever believeth in him should not perish, but have everlasting life.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened before each test so that seeding and mark reads work; the tests never close it.
     */
    private BibleDatabase db;

    @Before
    public void setUp() {
        db = new BibleDatabase(app);
        db.open();
    }

    /**
     * Runs only the tasks already queued on the main looper; it does not wait for background
     * threads.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the screen's loaders have delivered their background loads. */
    private static void settle(Context screen) {
        idle();
        // Loaders finish on background threads, so the loop sleeps 10 ms between idles and gives
        // up after 500 rounds, about five seconds, instead of failing here; a load that is still
        // running then shows up as a failed assertion later.
        for (int i = 0; i < 500 && LoaderManager.getInstance((FragmentActivity) screen).hasRunningLoaders(); i++) {
            LockSupport.parkNanos(10_000_000);
            idle();
        }
    }

    /**
     * Resolves a colour resource to the ARGB int that backgrounds, spans and the mark column are
     * compared with.
     */
    private int color(int res) {
        return app.getResources().getColor(res);
    }

    /**
     * Reads the mark column straight from versiculos for one verse id: 0 after a clear, the stored
     * colour int after a swatch tap.
     */
    private int mark(int verse) {
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT mark FROM versiculos WHERE _id = ?", new String[]{String.valueOf(verse)})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * setup runs create through resume and shows the window, so the list and its loader exist
     * before settle waits on them.
     */
    private <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        settle(activity);
        return activity;
    }

    /** The verse rows on screen after a fresh layout (the header row is left out). */
    private static List<View> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.versiculosList);
        // Robolectric does not lay out views by itself, so an exact 1080 by 1920 measure and
        // layout creates the child rows; only rows that fit in that height exist as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        // Index 0 is the header row, so collection starts at 1; a list with no verses gives an
        // empty result.
        for (int i = 1; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }

    /**
     * Joins book and chapter with a space and appends the number text directly, so the colon in
     * "John 3:16" comes from the row texts; in the highlighted list the book text also carries the
     * block prefix.
     */
    private static String reference(View row) {
        return text(row, R.id.ver_book) + " " + text(row, R.id.ver_chap) + text(row, R.id.ver_num);
    }

    private static int background(View row) {
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    /**
     * Converts the pixel text size back to sp by dividing by scaledDensity, so a font size
     * preference of 20 reads back as 20.
     */
    private static float sp(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getTextSize() / view.getResources().getDisplayMetrics().scaledDensity;
    }

    /** Opens the row's context menu by a long press, or by its menu icon, and returns its shown items. */
    private static List<MenuItem> menu(View row, boolean longPress) {
        if (longPress) row.performLongClick();
        else row.findViewById(R.id.ver_menu).performClick();
        // Both routes show an AlertDialog whose list adapter holds the MenuItem objects, and these
        // are read back from the latest dialog.
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<MenuItem> shown = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) shown.add((MenuItem) items.getItem(i));
        return shown;
    }

    private static List<Integer> ids(List<MenuItem> items) {
        List<Integer> ids = new ArrayList<>();
        for (MenuItem item : items) ids.add(item.getItemId());
        return ids;
    }

    private static String title(List<MenuItem> items, int id) {
        // Finds the item by the position of its id in the shown order.
        return items.get(ids(items).indexOf(id)).getTitle().toString();
    }

    /**
     * Always opens the menu by a long press, clicks the entry at the position of the wanted id,
     * then settles so that the list's reload after the change is delivered.
     */
    private static void choose(View row, int id) {
        List<MenuItem> items = menu(row, true);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(ids(items).indexOf(id));
        settle(row.getContext());
    }

    private static String snackbar(Activity activity) {
        // Looks up the Material snackbar text view in the activity; null means no snackbar is
        // showing.
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Checks every extra the list screens put on the chapter intent; Daily must be 0, unlike the
     * daily-verse path, and ChapQuant is the book's chapter count, 21 for John.
     */
    private static void assertOpensChapter(Intent intent, String book, int chapter, int bookId, int verse, int chapters) {
        assertEquals(ChapterActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(book, intent.getStringExtra("BookName"));
        assertEquals(chapter, intent.getIntExtra("Chap", -1));
        assertEquals(bookId, intent.getIntExtra("Book", -1));
        assertEquals(verse, intent.getIntExtra("Ver", -1));
        assertEquals(chapters, intent.getIntExtra("ChapQuant", -1));
        assertEquals(0, intent.getIntExtra("Daily", -1));
    }

    /** Writes text into the open note dialog, saves it and returns the text the dialog showed. */
    private static String saveNote(String text) {
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The note dialog is the AppCompat AlertDialog, and its EditText is found by a depth-first
        // search of the decor view.
        EditText input = find((ViewGroup) dialog.getWindow().getDecorView(), EditText.class);
        // Read before setText so callers can check what the dialog prefilled, as the notes test
        // does with the saved note.
        String shown = input.getText().toString();
        input.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(input.getContext());
        return shown;
    }

    /**
     * Depth-first, pre-order search that returns the first view of the type, or null when the
     * group holds none.
     */
    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) return type.cast(child);
            T found = child instanceof ViewGroup ? find((ViewGroup) child, type) : null;
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void favouritesShowTheFavouredVersesInTheirMarkColourAndOpenTheTappedVerse() {
        // Two favourites, one marked with 1; the rows below show 57 as Psalms 23:1 and 109 as John
        // 3:16, so only the John row gets colorMark.
        db.toggleFavorite("109");
        db.toggleFavorite("57");
        db.setMark("109", 1);
        // A fontSize preference of 20 sets the verse text to 20 sp and the book line to 22 sp, as
        // the assertions below show.
        AppHelper.INSTANCE.getPreferences(app).edit().putInt("fontSize", 20).apply();
        GatheredSamaria favourites = open(GatheredSamaria.class);

        List<View> rows = rows(favourites);
        assertEquals(2, rows.size());
        assertEquals("Psalms 23:1", reference(rows.get(0)));
        assertEquals("John 3:16", reference(rows.get(1)));
        assertEquals(JOHN_3_16, text(rows.get(1), R.id.ver_texto).toString());
        assertEquals(color(R.color.colorWhite), background(rows.get(0)));
        assertEquals(color(R.color.colorMark), background(rows.get(1)));
        assertEquals(20f, sp(rows.get(1), R.id.ver_texto), 0.01);
        assertEquals(22f, sp(rows.get(1), R.id.ver_book), 0.01);
        // A list with rows shows no snackbar.
        assertNull(snackbar(favourites));

        rows.get(1).performClick();
        assertOpensChapter(shadowOf(favourites).getNextStartedActivity(), "John", 3, 43, 16, 21);
    }

    @Test
    public void favouritesMenuMarksClearsAndUnfavoursTheVerse() {
        db.toggleFavorite("109");
        db.toggleFavorite("57");
        db.setMark("109", 1);
        GatheredSamaria favourites = open(GatheredSamaria.class);
        List<View> rows = rows(favourites);

        // Through the menu icon, the marked favourite offers the remove-favourite and remove-mark
        // titles, while the unmarked row, reached by a long press, offers plain mark.
        List<MenuItem> items = menu(rows.get(1), false);
        assertEquals(Arrays.asList(R.id.fav, R.id.mark, R.id.note, R.id.copy, R.id.share), ids(items));
        assertEquals(favourites.getString(R.string.fav_del), title(items, R.id.fav));
        assertEquals(favourites.getString(R.string.mark_del), title(items, R.id.mark));
        assertEquals(favourites.getString(R.string.mark), title(menu(rows.get(0), true), R.id.mark));

        // an unmarked verse gets the colour sheet, whose swatch stores its colour
        choose(rows.get(0), R.id.mark);
        // The sheet must close after the tap, and row 0 is read again to see its new colour.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.violet).performClick();
        settle(favourites);
        assertFalse(sheet.isShowing());
        assertEquals(color(R.color.zobscurityThee), mark(57));
        assertEquals(color(R.color.zobscurityThee), background(rows(favourites).get(0)));
        // a marked verse is cleared
        choose(rows(favourites).get(1), R.id.mark);
        assertEquals(0, mark(109));
        assertEquals(color(R.color.colorWhite), background(rows(favourites).get(1)));

        // Unfavouring drops the row once the list reloads, leaving only Psalms 23:1.
        choose(rows(favourites).get(1), R.id.fav);
        assertFalse(db.isFavorite("109"));
        rows = rows(favourites);
        assertEquals(1, rows.size());
        assertEquals("Psalms 23:1", reference(rows.get(0)));
    }

    @Test
    public void bothListsCopyAndShareTheVerseAndOfferWhatsAppOnlyWhenInstalled() {
        db.toggleFavorite("109");
        db.setMark("109", 1);
        // Expected message: a cross, the reference, the quoted verse, the app name and the store
        // address, the same for copy, share and the direct send.
        String shared = "✝ John 3:16\n\n\"" + JOHN_3_16 + "\"\n\nBible Commentary\n\n"
                + "https://play.google.com/store/apps/details?id=bible.commentary";
        // The same steps run on both list screens; 109 is favoured and marked, so it is row 0 in
        // each.
        for (Class<? extends Activity> screen : Arrays.asList(GatheredSamaria.class, HighlightedActivity.class)) {
            // The first pass installs the package at its end, so it is removed before the second
            // pass to start that screen without it again.
            if (screen == HighlightedActivity.class) shadowOf(app.getPackageManager()).removePackage("com.whatsapp");
            Activity activity = open(screen);
            View john = rows(activity).get(0);

            choose(john, R.id.copy);
            ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals(shared, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            // Share starts a chooser that wraps a SEND intent carrying the same text.
            choose(john, R.id.share);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(shared, send.getStringExtra(Intent.EXTRA_TEXT));
            // With the package absent the menu has no whats item; once the package is installed
            // the item appears and its intent targets that package.
            assertFalse(ids(menu(john, true)).contains(R.id.whats));

            PackageInfo whatsApp = new PackageInfo();
            whatsApp.packageName = "com.whatsapp";
            shadowOf(app.getPackageManager()).installPackage(whatsApp);
            choose(john, R.id.whats);
            Intent whats = shadowOf(activity).getNextStartedActivity();
            assertEquals("com.whatsapp", whats.getPackage());
            assertEquals(shared, whats.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void highlightedShowsEachMarkAsAColouredBlockAndDropsAClearedVerse() {
        // One verse is marked with a colour int and one with 1; both appear, and the verse marked
        // 1 is drawn in colorMark.
        db.setMark("57", color(R.color.zobscurityThee));
        db.setMark("109", 1);
        HighlightedActivity highlighted = open(HighlightedActivity.class);

        List<View> rows = rows(highlighted);
        assertEquals(2, rows.size());
        // Each book line starts with a full block character, U+2588, coloured by a single span
        // over just that one character.
        assertEquals("\u2588 John 3:16", reference(rows.get(1)));
        Spanned book = (Spanned) text(rows.get(1), R.id.ver_book);
        ForegroundColorSpan[] spans = book.getSpans(0, book.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, book.getSpanStart(spans[0]));
        assertEquals(1, book.getSpanEnd(spans[0]));
        assertEquals(color(R.color.colorMark), spans[0].getForegroundColor());
        assertEquals(color(R.color.zobscurityThee),
                ((Spanned) text(rows.get(0), R.id.ver_book)).getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
        // Without a fontSize preference the verse text is 16 sp.
        assertEquals(16f, sp(rows.get(1), R.id.ver_texto), 0.01);

        rows.get(1).performClick();
        assertOpensChapter(shadowOf(highlighted).getNextStartedActivity(), "John", 3, 43, 16, 21);

        List<MenuItem> items = menu(rows.get(1), false);
        assertEquals(Arrays.asList(R.id.fav, R.id.mark, R.id.note, R.id.copy, R.id.share), ids(items));
        // The verse is not favoured here, so the menu offers fav_add; choosing it favours the
        // verse and leaves it in this list.
        assertEquals(highlighted.getString(R.string.fav_add), title(items, R.id.fav));
        assertEquals(highlighted.getString(R.string.mark_del), title(items, R.id.mark));
        choose(rows.get(1), R.id.fav);
        assertTrue(db.isFavorite("109"));

        // Clearing a mark drops the row; clearing the last one empties the list and shows the
        // highlighted_empty snackbar.
        choose(rows(highlighted).get(1), R.id.mark);
        assertEquals(0, mark(109));
        rows = rows(highlighted);
        assertEquals(1, rows.size());
        assertEquals("\u2588 Psalms 23:1", reference(rows.get(0)));
        choose(rows.get(0), R.id.mark);
        assertEquals(0, rows(highlighted).size());
        assertEquals(highlighted.getString(R.string.highlighted_empty), snackbar(highlighted));
    }

    @Test
    public void emptyFavouritesSayThereAreNone() {
        // With nothing favoured the list has no rows and shows a favorites_empty snackbar.
        GatheredSamaria favourites = open(GatheredSamaria.class);
        assertEquals(0, rows(favourites).size());
        assertEquals(favourites.getString(R.string.favorites_empty), snackbar(favourites));
    }

    @Test
    public void notesListShowsEachNoteAtItsVerseAndDropsANoteEmptiedInTheDialog() {
        db.toggleFavorite("109");
        GatheredSamaria favourites = open(GatheredSamaria.class);
        // A note saved through a favourites row is stored with its surrounding spaces trimmed.
        choose(rows(favourites).get(0), R.id.note);
        saveNote("  God so loved  ");
        assertEquals("God so loved", db.getVerseNote(109));

        // Kept as a controller so the screen can be paused, stopped and restarted later in the
        // test.
        ActivityController<NotesActivity> controller = Robolectric.buildActivity(NotesActivity.class).setup();
        settle(controller.get());
        NotesActivity notes = controller.get();
        // The notes list is found as the first ListView under the content view.
        ListView list = find((ViewGroup) notes.findViewById(android.R.id.content), ListView.class);
        assertEquals(1, list.getAdapter().getCount());
        // getView is called on the adapter directly; text1 holds the reference and text2 the note.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("John 3:16", text(row, android.R.id.text1).toString());
        assertEquals("God so loved", text(row, android.R.id.text2).toString());
        shadowOf(list).performItemClick(0);
        assertOpensChapter(shadowOf(notes).getNextStartedActivity(), "John", 3, 43, 16, 21);

        // emptied from another list while the notes screen is in the background
        controller.pause().stop();
        // The mark puts 109 in the highlighted list so its note can be edited there.
        db.setMark("109", 1);
        HighlightedActivity highlighted = open(HighlightedActivity.class);
        choose(rows(highlighted).get(0), R.id.note);
        // The dialog was prefilled with the saved note; saving a single space deletes the note, so
        // getVerseNote returns null.
        assertEquals("God so loved", saveNote(" "));
        assertNull(db.getVerseNote(109));
        // Returning to the notes screen reloads its list, which is now empty and shows its empty
        // view.
        controller.restart().resume();
        settle(notes);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
    }

    @Test
    public void aFailedBrownOrVioletMarkFadesFromThatSwatchInTheHighlightedList() {
        db.setMark("109", 1);
        HighlightedActivity highlighted = open(HighlightedActivity.class);
        // The colour sheet layout is inflated only to get swatch views with the right ids for
        // onColorClick.
        View sheet = highlighted.getLayoutInflater().inflate(R.layout.covenant_tears, null);
        // the stored verse no longer exists, so setMark fails
        AppHelper.INSTANCE.getPreferences(app).edit().putString("ver_id_color", "99999").putInt("ver_position_color", 1).apply();
        // Each pair is a swatch id and its colour: the row starts in that colour and, after one
        // second of looper time, ends in colorDarkGray.
        for (int[] swatch : new int[][]{{R.id.brown, R.color.dvineyardRighteousness}, {R.id.violet, R.color.zobscurityThee}}) {
            // Fetched again on each pass because the list rebuilds its rows.
            View row = rows(highlighted).get(0);
            highlighted.onColorClick(sheet.findViewById(swatch[0]));
            int start = background(row);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle(highlighted);
            assertEquals(color(swatch[1]), start);
            assertEquals(color(R.color.colorDarkGray), background(row));
        }
    }
}
