/*
 * Offers the sizes from a string array as single choices; picking one stores it as the int
 * "fontSize", reopens the chapter at the given verse and finishes this screen.
 */
package bible.commentary;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * Picks the text size of the verses; the chapter is opened again at the same verse in that size.
 */
public class FontSizeDialog {

    private final Activity activity;

    public FontSizeDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(int verse, int book, int chapter, int chapterCount, String bookName, int daily) {
        String[] sizes = activity.getResources().getStringArray(R.array.font_sizes);
        // -1 when the stored size, 0 by default, is not in the array, which leaves no item
        // checked.
        int current = java.util.Arrays.asList(sizes).indexOf(String.valueOf(AppHelper.INSTANCE.getPreferences(activity).getInt("fontSize", 0)));
        new AlertDialog.Builder(activity)
                .setTitle(R.string.font_size)
                .setSingleChoiceItems(sizes, current, (dialog, which) -> {
                    dialog.dismiss();
                    AppHelper.INSTANCE.getPreferences(activity).edit().putInt("fontSize", Integer.parseInt(sizes[which])).apply();
                    AppHelper.INSTANCE.openChapter(activity, bookName, chapter, book, verse, chapterCount, daily);
                    activity.finish();
                })
                .show();
    }
}
