/*
 * Serves the app's Bible data as a read-only content provider. query maps the request URI to a
 * numeric code and forwards to a matching BibleDatabase reader, returning its Cursor. Before each
 * dispatch it reloads the last book number from a string resource and opens the database. The
 * insert, update, delete and getType overrides do nothing and return 0 or null.
 */
package bible.commentary;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class BibleProvider extends ContentProvider {

    /**
     * Each of these URIs uses the same authority and a path registered in the static block, so
     * passing one to query selects its database reader.
     */
    public static final Uri booksUri = Uri.parse("content://bible.commentary/books");
    public static final Uri chapsUri = Uri.parse("content://bible.commentary/chaps");
    public static final Uri versUri = Uri.parse("content://bible.commentary/vers");
    public static final Uri favsUri = Uri.parse("content://bible.commentary/favs");
    public static final Uri notsUri = Uri.parse("content://bible.commentary/nots");
    public static final Uri highUri = Uri.parse("content://bible.commentary/high");
    public static final Uri booksOldUri = Uri.parse("content://bible.commentary/books_old");
    public static final Uri booksNewUri = Uri.parse("content://bible.commentary/books_new");
    private static final UriMatcher uriMatcher;
    /**
     * Public static and rewritten on every query call, so any reader sees the value from the most
     * recent query.
     */
    public static int lastBook;

    static
    {
        // URIs with another authority or path match to NO_MATCH, fall through to the default
        // branch of query, and get a null Cursor.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("bible.commentary", "books", 1);
        uriMatcher.addURI("bible.commentary", "chaps", 2);
        uriMatcher.addURI("bible.commentary", "vers", 3);
        uriMatcher.addURI("bible.commentary", "favs", 4);
        uriMatcher.addURI("bible.commentary", "nots", 5);
        uriMatcher.addURI("bible.commentary", "high", 8);
        uriMatcher.addURI("bible.commentary", "books_old", 6);
        uriMatcher.addURI("bible.commentary", "books_new", 7);
    }

    BibleDatabase database;

    public BibleProvider(){}

    /**
     * Writes are not supported: delete and update report zero affected rows, and insert returns no
     * new URI.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        database = new BibleDatabase(getContext());
        return true;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int uriType = uriMatcher.match(uri);
        // Read before the switch even for URIs that do not use it; a resource value that is not an
        // integer makes parseInt throw.
        lastBook = Integer.parseInt(BibleApplication.getAppContext().getString(R.string.last_nt_book));
        database.open();

        switch (uriType) {
            case 1:
                return database.getBooks(0, 100);
            case 2:
                // The chapter and verse lookups take the book number from sortOrder and the second
                // number from selection rather than from selectionArgs, so callers must pass
                // numeric strings there or valueOf throws.
                return database.getChapters(Integer.valueOf(sortOrder));
            case 3:
                return database.getVerses(Integer.valueOf(sortOrder), Integer.valueOf(selection));
            case 4:
                return database.getFavorites();
            case 5:
                return database.getNotes();
            case 6:
                // Splits the book range at lastBook: if the resource held 10, old books would
                // query getBooks(0, 10) and new books getBooks(11, 100).
                return database.getBooks(0, lastBook);
            case 7:
                return database.getBooks(lastBook + 1, 100);
            case 8:
                return database.getHighlights();
            default:
                break;
        }
        // Reached only for unmatched URIs.
        return null;
    }

}
