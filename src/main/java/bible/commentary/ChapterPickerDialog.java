/*
 * Builds a dialog with a grid numbered 1 to chapterCount; a tap dismisses it, stores that chapter
 * as read last under the key BookActivity uses, and opens it.
 */
package bible.commentary;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

/**
 * A grid of the book's chapters; a tap opens that chapter.
 */
public class ChapterPickerDialog {

    private final Activity activity;

    public ChapterPickerDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(int book, int chapterCount, String bookName) {
        Integer[] chapters = new Integer[chapterCount];
        for (int i = 0; i < chapterCount; i++) chapters[i] = i + 1;
        GridView grid = new GridView(activity);
        grid.setNumColumns(5);
        grid.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, chapters));
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(bookName).setView(grid).show();
        // Set after show so the listener can capture the dialog; position p is chapter p + 1.
        grid.setOnItemClickListener((parent, view, position, id) -> {
            dialog.dismiss();
            AppHelper.INSTANCE.getPreferences(activity).edit().putString("last" + bookName, String.valueOf(position + 1)).apply();
            AppHelper.INSTANCE.openChapter(activity, bookName, position + 1, book, 0, chapterCount, 0);
        });
    }
}
