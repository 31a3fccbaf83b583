/*
 * Shows one book's chapters as a five-column grid fed by a cursor loader, checks the chapter read
 * last, and opens a tapped chapter. onCreate builds the grid and adapter, onResume restarts the
 * loader on every return, and onLoadFinished swaps in the cursor, then restores the check from the
 * preference "last" plus the book name, which a tap writes before opening the chapter.
 */
package bible.commentary;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

/**
 * The chapters of a book in a grid, the last one read checked; a tap opens that chapter.
 */
public class BookActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private final AppHelper appHelper = AppHelper.INSTANCE;
    private GridView chaptersGrid;
    private SimpleCursorAdapter adapter;
    private int book;
    private String bookName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        book = getIntent().getIntExtra("Book", 1);
        bookName = getIntent().getStringExtra("BookName");
        setTitle(bookName);
        appHelper.setupWindow(this, getWindow());
        chaptersGrid = new GridView(this);
        chaptersGrid.setNumColumns(5);
        // Single choice together with the activated row layout makes the checked chapter show as
        // highlighted.
        chaptersGrid.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_activated_1, null,
                new String[]{"_id"}, new int[]{android.R.id.text1}, 0);
        chaptersGrid.setAdapter(adapter);
        chaptersGrid.setOnItemClickListener((parent, view, position, id) -> {
            // id is the cursor's _id column, the chapter number; it is stored as a string, which
            // onLoadFinished parses back.
            appHelper.getPreferences(this).edit().putString("last" + bookName, String.valueOf(id)).apply();
            appHelper.openChapter(this, bookName, (int) id, book, 0, adapter.getCount(), 0);
        });
        setContentView(chaptersGrid);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on each return, so the chapter read last is the one checked.
        LoaderManager.getInstance(this).restartLoader(112, null, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The book id is passed in the sortOrder argument.
        return new CursorLoader(this, BibleProvider.chapsUri, null, null, null, String.valueOf(book));
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
        int last = Integer.parseInt(appHelper.getPreferences(this).getString("last" + bookName, "0"));
        if (last > 0) {
            // Chapter n is taken to sit at position n - 1; the default "0" checks nothing.
            chaptersGrid.setItemChecked(last - 1, true);
            chaptersGrid.setSelection(last - 1);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }
}
