/*
 * Shows a one-field dialog preloaded with a verse's stored note and writes the trimmed text back
 * on Save, deleting the note when nothing but spaces is left. A database connection is opened for
 * each dialog, shared by the preload and the Save handler, and closed only when the dialog is
 * dismissed, so it stays open as long as the dialog shows.
 */
package bible.commentary;

import android.app.Activity;
import android.database.Cursor;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

/**
 * The note dialog of a verse: Save stores the text, and an emptied text deletes the note. A screen
 * that lists verses through loader 112 is reloaded so the change shows.
 */
public class NoteDialogHelper {

    private final Activity activity;

    public NoteDialogHelper(Activity activity) {
        this.activity = activity;
    }

    @SuppressWarnings("unchecked")
    public void show(int verseId) {
        BibleDatabase database = new BibleDatabase(activity);
        database.open();
        EditText input = new EditText(activity);
        input.setHint(R.string.note_hint);
        input.setText(database.getVerseNote(verseId));
        new AlertDialog.Builder(activity)
                .setTitle(R.string.note)
                .setView(input)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    // Trimming makes input such as two spaces count as empty, so it deletes the
                    // note rather than saving blanks.
                    String text = input.getText().toString().trim();
                    if (text.isEmpty()) database.deleteNote(verseId);
                    else database.saveNote(verseId, text);
                    // Only a host that is itself the loader callback is reloaded, with id 112
                    // matching NotesActivity's loader; other hosts are left as they are.
                    if (activity instanceof LoaderManager.LoaderCallbacks) {
                        LoaderManager.getInstance((FragmentActivity) activity)
                                .restartLoader(112, null, (LoaderManager.LoaderCallbacks<Cursor>) activity);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(dialog -> database.close())
                .show();
    }
}
