/*
 * Checks BibleProvider's URIs through a ContentResolver under Robolectric: the book lists and
 * their old/new split, the chapter and verse queries, and the favourites, highlights and notes
 * lists after writes made through BibleDatabase. The provider is registered and the database
 * opened before each test, so data written with database shows up in resolver queries.
 */
package bible.commentary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.net.Uri;

@RunWith(RobolectricTestRunner.class)
public class BibleProviderTest {

    private ContentResolver resolver;
    private BibleDatabase database;

    @Before
    public void setUp() {
        // Registers the provider under the authority its URIs use; without it, resolver queries
        // would find no provider.
        Robolectric.setupContentProvider(BibleProvider.class, "bible.commentary");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        database = new BibleDatabase(RuntimeEnvironment.getApplication());
        database.open();
    }

    /**
     * Passes selection and sortOrder through unchanged, since the chapter and verse URIs read
     * their arguments from them.
     */
    private int count(Uri uri, String selection, String sortOrder) {
        try (Cursor cursor = resolver.query(uri, null, selection, null, sortOrder)) {
            return cursor.getCount();
        }
    }

    @Test
    public void booksAreSplitIntoOldAndNewAtTheLastOldTestamentBook() {
        // The 39 old and 27 new books add up to these 66, and the new list starts at book id 40,
        // the one after the last old book.
        assertEquals(66, count(BibleProvider.booksUri, null, null));
        try (Cursor old = resolver.query(BibleProvider.booksOldUri, null, null, null, null)) {
            assertEquals(39, old.getCount());
            old.moveToLast();
            assertEquals("Malachi", old.getString(old.getColumnIndexOrThrow("nombre")));
        }
        try (Cursor books = resolver.query(BibleProvider.booksNewUri, null, null, null, null)) {
            assertEquals(27, books.getCount());
            books.moveToFirst();
            // Column 0 holds the book id.
            assertEquals(40, books.getInt(0));
        }
    }

    @Test
    public void chaptersAndVersesTakeTheBookFromSortOrderAndTheChapterFromSelection() {
        // The book number goes in sortOrder and the chapter in selection: book 1 has 50 chapters,
        // and chapter 3 of book 43 has 36 verses.
        assertEquals(50, count(BibleProvider.chapsUri, null, "1"));
        try (Cursor verses = resolver.query(BibleProvider.versUri, null, "3", null, "43")) {
            assertEquals(36, verses.getCount());
            // Positions start at 0 and verse numbers at 1, so position 15 holds verse 16.
            verses.moveToPosition(15);
            assertEquals(16, verses.getInt(verses.getColumnIndexOrThrow("numero")));
        }
        // With no sortOrder, the provider's number parse fails and the exception reaches the
        // caller. An unknown path gives null rather than throwing.
        assertThrows(NumberFormatException.class, () -> resolver.query(BibleProvider.chapsUri, null, null, null, null));
        assertNull(resolver.query(Uri.parse("content://bible.commentary/other"), null, null, null, null));
    }

    @Test
    public void favouritesHighlightsAndNotesListWhatTheUserStored() {
        // Starts empty, so each count below reflects only this test's writes.
        assertEquals(0, count(BibleProvider.favsUri, null, null));
        // toggleFavorite returns true when it adds and false when it removes; setMark with 1 marks
        // a verse and with 0 clears it.
        assertEquals(true, database.toggleFavorite("1"));
        database.setMark("2", 1);
        database.saveNote(3, "Light first");
        assertEquals(1, count(BibleProvider.favsUri, null, null));
        assertEquals(1, count(BibleProvider.highUri, null, null));
        try (Cursor notes = resolver.query(BibleProvider.notsUri, null, null, null, null)) {
            notes.moveToFirst();
            assertEquals("Light first", notes.getString(notes.getColumnIndexOrThrow("texto")));
            // The note row carries the number of the verse it was saved on, here 3.
            assertEquals(3, notes.getInt(notes.getColumnIndexOrThrow("numero")));
        }
        assertEquals(false, database.toggleFavorite("1"));
        database.setMark("2", 0);
        assertEquals(0, count(BibleProvider.favsUri, null, null));
        assertEquals(0, count(BibleProvider.highUri, null, null));
    }
}
