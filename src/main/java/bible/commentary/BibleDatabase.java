package bible.commentary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

/**
 * The Bible text with its headers, comments, and the user's marks, favourites and notes. The
 * database is created on first open from the bible.sql asset.
 */
public class BibleDatabase extends SQLiteOpenHelper {

    /**
     * Ends with "WHERE ", so every caller appends a condition.
     */
    private static final String VERSE_ROW = "SELECT _id, texto, numero, capitulo, libro, mark FROM versiculos WHERE ";
    private final Context context;
    /**
     * Null until open(); every query needs open first.
     */
    private SQLiteDatabase db;

    public BibleDatabase(Context context) {
        // Version 1 with an empty onUpgrade, so the asset runs only on first creation.
        super(context, "bible.db", null, 1);
        this.context = context;
    }

    /**
     * Runs each statement of the asset; statements end with a semicolon at the end of a line.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        try (InputStream in = context.getAssets().open("bible.sql")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end, which stops the loop.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            // Only ";" directly followed by "\n" splits statements. A line ending ";\r\n" or "; "
            // stays joined to the next statement.
            for (String statement : out.toString("UTF-8").split(";\n")) {
                // (?m) makes ^ and $ match per line, so only whole-line "--" comments are dropped.
                String sql = statement.replaceAll("(?m)^--.*$", "").trim();
                // The piece after the last semicolon, or one that held only comments, is skipped.
                if (!sql.isEmpty()) database.execSQL(sql);
            }
        } catch (IOException e) {
            // onCreate cannot throw IOException; the unchecked wrap makes the first open fail.
            throw new IllegalStateException("bible.sql could not be read", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public void open() {
        db = getWritableDatabase();
    }

    public Cursor getBooks(int from, int to) {
        return db.rawQuery("SELECT _id, nombre FROM libros WHERE _id >= ? AND _id <= ? ORDER BY _id",
                args(from, to));
    }

    /**
     * One row per chapter of the book, with the chapter number as _id.
     */
    public Cursor getChapters(int book) {
        // Counts from 1 up to the book's capitulos. Three chapters give 1, 2, 3; a missing book or
        // 0 chapters gives no rows.
        return db.rawQuery("WITH RECURSIVE chapters(_id) AS (SELECT 1 WHERE (SELECT capitulos FROM libros WHERE _id = ?) > 0"
                + " UNION ALL SELECT _id + 1 FROM chapters WHERE _id < (SELECT capitulos FROM libros WHERE _id = ?))"
                + " SELECT _id FROM chapters", args(book, book));
    }

    public Cursor getVerses(int book, int chapter) {
        return db.rawQuery("SELECT _id, numero, texto, mark, bis FROM versiculos WHERE libro = ? AND capitulo = ? ORDER BY numero",
                args(book, chapter));
    }

    public Cursor searchVerses(int book, int chapter, String text) {
        // The text is bound as a parameter, but any % or _ in it still act as LIKE wildcards.
        return db.rawQuery("SELECT _id, numero, texto, mark, bis FROM versiculos WHERE libro = ? AND capitulo = ?"
                + " AND texto LIKE '%' || ? || '%' ORDER BY numero", new String[]{String.valueOf(book), String.valueOf(chapter), text});
    }

    public Cursor getFavorites() {
        return db.rawQuery(VERSE_ROW + "fav = 1 ORDER BY libro, capitulo, numero", null);
    }

    public Cursor getHighlights() {
        return db.rawQuery(VERSE_ROW + "mark <> 0 ORDER BY libro, capitulo, numero", null);
    }

    /**
     * The user's notes with the verse they belong to; _id is the verse id.
     */
    public Cursor getNotes() {
        return db.rawQuery("SELECT n._id, n.texto, v.libro, v.capitulo, v.numero, l.nombre, l.capitulos FROM notas n"
                + " JOIN versiculos v ON v._id = n._id JOIN libros l ON l._id = v.libro ORDER BY v.libro, v.capitulo, v.numero", null);
    }

    /**
     * Stores a verse's mark: 0 unmarked, 1 the default mark colour, else a colour int. True when
     * the verse exists.
     */
    public boolean setMark(String id, int color) {
        ContentValues values = new ContentValues();
        values.put("mark", color);
        // Zero rows updated means no verse with that id.
        return db.update("versiculos", values, "_id = ?", new String[]{id}) > 0;
    }

    public boolean isFavorite(String id) {
        return queryInt("SELECT fav FROM versiculos WHERE _id = ?", id) == 1;
    }

    /**
     * Adds the verse to the favourites or takes it out; true when it is now a favourite.
     */
    public boolean toggleFavorite(String id) {
        boolean favorite = !isFavorite(id);
        ContentValues values = new ContentValues();
        values.put("fav", favorite ? 1 : 0);
        db.update("versiculos", values, "_id = ?", new String[]{id});
        return favorite;
    }

    public String getBookName(int book) {
        return queryString("SELECT nombre FROM libros WHERE _id = ?", String.valueOf(book));
    }

    public int getChapterCount(int book) {
        return queryInt("SELECT capitulos FROM libros WHERE _id = ?", String.valueOf(book));
    }

    /**
     * The key the book's headers, comments and notes are stored under.
     */
    public int getBookIndex(int book) {
        // Gives the book's own id when it exists and 0 otherwise.
        return queryInt("SELECT _id FROM libros WHERE _id = ?", String.valueOf(book));
    }

    public String getHeader(int bookIndex, int chapter, int verse) {
        return queryString("SELECT texto FROM titulos WHERE libro = ? AND capitulo = ? AND numero = ?", args(bookIndex, chapter, verse));
    }

    public String getComment(int bookIndex, int chapter, int verse) {
        return queryString("SELECT texto FROM comentarios WHERE libro = ? AND capitulo = ? AND numero = ?", args(bookIndex, chapter, verse));
    }

    public String getNote(int bookIndex, int chapter, int verse) {
        return queryString("SELECT n.texto FROM notas n JOIN versiculos v ON v._id = n._id"
                + " WHERE v.libro = ? AND v.capitulo = ? AND v.numero = ?", args(bookIndex, chapter, verse));
    }

    public String getVerseNote(int verseId) {
        return queryString("SELECT texto FROM notas WHERE _id = ?", String.valueOf(verseId));
    }

    public void saveNote(int verseId, String text) {
        ContentValues values = new ContentValues();
        values.put("_id", verseId);
        values.put("texto", text);
        // REPLACE keeps one note per verse; saving again overwrites the earlier note.
        db.insertWithOnConflict("notas", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteNote(int verseId) {
        db.delete("notas", "_id = ?", args(verseId));
    }

    /**
     * A random verse: verse number, book id, chapter, book name and text.
     */
    public ArrayList<String> getVerse() {
        return getVerse(new Random().nextInt(Integer.MAX_VALUE));
    }

    /**
     * The verse at position seed, counted round the whole text, in the same form as getVerse().
     */
    public ArrayList<String> getVerse(int seed) {
        ArrayList<String> verse = new ArrayList<>();
        int count = queryInt("SELECT COUNT(*) FROM versiculos");
        if (count == 0) return verse;
        try (Cursor c = db.rawQuery("SELECT v.numero, v.libro, v.capitulo, l.nombre, v.texto FROM versiculos v"
                + " JOIN libros l ON l._id = v.libro ORDER BY v._id LIMIT 1 OFFSET ?", args(seed % count))) {
            if (c.moveToFirst()) {
                // Five columns, in the order of the SELECT.
                for (int i = 0; i < 5; i++) verse.add(c.getString(i));
            }
        }
        return verse;
    }

    private static String[] args(int... values) {
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) strings[i] = String.valueOf(values[i]);
        return strings;
    }

    private String queryString(String sql, String... selectionArgs) {
        try (Cursor c = db.rawQuery(sql, selectionArgs)) {
            // Null when no row matches.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private int queryInt(String sql, String... selectionArgs) {
        try (Cursor c = db.rawQuery(sql, selectionArgs)) {
            // 0 when no row matches, the same as a stored 0.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }
}
