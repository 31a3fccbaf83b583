/*
 * Lists every stored note from the provider's notes URI through loader 112, with each row's first
 * line a reference built from the cursor and its second line the note text. The list reloads on
 * every resume, and a tap reads the tapped row from the cursor to open the chapter at that verse.
 * The last openChapter argument is 0, the value ChapterTest uses for a launch that is not the
 * daily verse.
 */
package bible.commentary;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

/**
 * The user's notes, each under its verse reference; a tap opens the chapter at that verse.
 */
public class NotesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private final AppHelper appHelper = AppHelper.INSTANCE;
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.notes);
        appHelper.setupWindow(this, getWindow());
        // Read once here and captured by both lambdas below.
        String version = appHelper.getBibleVersion(this);
        ListView notesList = new ListView(this);
        TextView empty = new TextView(this);
        empty.setText(R.string.notes_empty);
        FrameLayout root = new FrameLayout(this);
        root.addView(notesList);
        root.addView(empty);
        notesList.setEmptyView(empty);
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"nombre", "texto"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        // Returning false for every column but "nombre" leaves "texto" to the adapter's default
        // text binding. The "nombre" view instead gets the formatted name, a space, then
        // "capitulo" and "numero" joined by a colon, e.g. capitulo 1 and numero 3 give "<name>
        // 1:3".
        adapter.setViewBinder((view, cursor, column) -> {
            if (!cursor.getColumnName(column).equals("nombre")) return false;
            ((TextView) view).setText(appHelper.formatText(cursor.getString(column), version) + " "
                    + cursor.getInt(cursor.getColumnIndexOrThrow("capitulo")) + ":" + cursor.getInt(cursor.getColumnIndexOrThrow("numero")));
            return true;
        });
        notesList.setAdapter(adapter);
        notesList.setOnItemClickListener((parent, view, position, id) -> {
            // getItem returns the adapter's cursor already moved to the tapped position, so the
            // column reads below use that row.
            Cursor note = (Cursor) adapter.getItem(position);
            appHelper.openChapter(this, appHelper.formatText(note.getString(note.getColumnIndexOrThrow("nombre")), version),
                    note.getInt(note.getColumnIndexOrThrow("capitulo")), note.getInt(note.getColumnIndexOrThrow("libro")),
                    note.getInt(note.getColumnIndexOrThrow("numero")), note.getInt(note.getColumnIndexOrThrow("capitulos")), 0);
        });
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on each return, so notes changed in a chapter show here.
        LoaderManager.getInstance(this).restartLoader(112, null, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No projection, selection or sort order, so the rows and their order are whatever the
        // provider's notes query gives.
        return new CursorLoader(this, BibleProvider.notsUri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // The loader owns its cursors and closes the previous one, so the old cursor that
        // swapCursor hands back is not closed here.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes its cursor, so the list never
        // reads a closed cursor.
        adapter.swapCursor(null);
    }
}
