/*
 * Shows the user's marked verses in a list fed by a CursorLoader, and acts on each row through
 * taps and a context menu. Each reload runs onCreateLoader, then onLoadFinished, then the
 * adapter's getView, which rewrites the bound row views: the numeric book id becomes a name with
 * an optional color swatch, and the chapter gains a trailing colon. The click and menu handlers
 * read their data back from those rewritten views rather than from the cursor, so getView's
 * formatting is a contract they depend on. Each favorite or mark change goes through
 * highlightStore and then restarts loader 112 to redraw the list. Picking a color spans two calls:
 * showColorSheet saves the verse id and list position in preferences, and onColorClick reads them
 * back when a color is tapped.
 */
package bible.commentary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Lists the verses returned by BibleProvider.highUri through a cursor loader with id 112,
 * and lets each row be opened, shared, copied, favorited, noted or have its mark color changed or
 * removed.
 */
public class HighlightedActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private final AnalyticsTracker tracker = AnalyticsTracker.INSTANCE; // Instância do Analytics
    private final AppHelper appHelper = AppHelper.INSTANCE;
    public Context context;
    /**
     * Used for LoaderManager.getInstance inside anonymous listeners, where this would refer to the
     * listener rather than the activity.
     */
    private AppCompatActivity owner; // Classe activity
    /**
     * Read from the "fontSize" preference; 0, the default, keeps the row layout's own text sizes.
     */
    private int fontSize;
    /**
     * Color drawn for rows whose mark column holds 1.
     */
    private int markColor;
    private SharedPreferences prefs;
    private String translation;
    private SimpleCursorAdapter adapter;
    private ListView listView;
    /**
     * Opened in onCreate and closed in onDestroy; getView, both menus and onColorClick query and
     * update names, favorites and marks through it.
     */
    private BibleDatabase highlightStore;
    /**
     * These row views are reassigned on every getView call, so each points at the matching view of
     * whichever row was bound most recently.
     */
    private TextView verseId;
    private TextView verseText;
    private TextView verseNumber;
    private TextView verseMark;
    private TextView chapterText;
    private TextView bookName;
    private TextView bookIdText;
    /**
     * Kept so that onColorClick can dismiss the sheet that showColorSheet opened.
     */
    private BottomSheetDialog colorSheet;
    private TextView toolbarTitle;
    /**
     * Background of an unmarked row; onCreateContextMenu compares against it to decide whether a
     * row counts as marked.
     */
    private int grayColor;
    private float verseTextSizeSp;
    private float bookTextSizeSp;
    private NoteDialogHelper noteManager = new NoteDialogHelper(this);
    /**
     * Parallel arrays for SimpleCursorAdapter: the column at index i is written as text into the
     * view at index i. So _id lands in ver_id, and the numeric book id from libro lands in
     * ver_book until getView replaces it.
     */
    String[] cursorColumns = new String[] {"_id", "texto", "numero", "capitulo", "libro", "mark"};
    int[] viewIds = new int[]{R.id.ver_id, R.id.ver_texto, R.id.ver_num, R.id.ver_chap, R.id.ver_book, R.id.ver_mark};
    private RelativeLayout loadingContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.after_flowing);

        context = this;
        owner = this;
        appHelper.setupWindow(this, getWindow());
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            LayoutInflater inflator = LayoutInflater.from(this);
            View v = inflator.inflate(R.layout.israel_beautiful, null);
            toolbarTitle = v.findViewById(R.id.toolbar_title);
            ab.setCustomView(v);
            ab.setDisplayShowCustomEnabled(true);
        }
        if (tracker != null) {
            tracker.logScreenView(this, "Highlighted");
        }
        // Needs the support action bar, because toolbarTitle is only assigned inside the block
        // above.
        toolbarTitle.setText(getResources().getString(R.string.highlighted));
        prefs = getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        translation = appHelper.getBibleVersion(context);
        fontSize = prefs.getInt("fontSize", 0); // Tamanho da fonte
        // onLoadFinished uses adapter and loadingContainer, which are both assigned further down
        // in this method; keep that in mind when reordering these steps.
        LoaderManager.getInstance(this).initLoader(112, null, this);
        grayColor = getResources().getColor(R.color.colorDarkGray);
        markColor= getResources().getColor(R.color.colorMark);
        highlightStore = new BibleDatabase(this);
        highlightStore.open();
        listView = findViewById(R.id.versiculosList);
        // Loading
        loadingContainer = new RelativeLayout(this);
        // A white overlay with a centered spinner is added to the content root, above the activity
        // layout, and stays there until onLoadFinished hides it.
        loadingContainer.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);
        // The same spinner is also the list's empty view, so the ListView toggles its visibility
        // by whether the adapter has rows.
        listView.setEmptyView(progressBar);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingContainer.addView(progressBar, params);
        android.view.ViewGroup rootView = findViewById(android.R.id.content);
        rootView.addView(loadingContainer);
        TextView headerTextView = new TextView(this);
        headerTextView.setText(getResources().getString(R.string.highlighted));
        headerTextView.setTextSize(34);
        headerTextView.setTextColor(getResources().getColor(R.color.colorPrimary));
        headerTextView.setPadding(appHelper.dpToPx(context, 15), appHelper.dpToPx(context, 15), 0, appHelper.dpToPx(context, 15));
        headerTextView.setGravity(android.view.Gravity.START);
        // A freshly built TextView has no layout params yet, so in practice the else branch
        // supplies them.
        android.widget.AbsListView.LayoutParams viewsParams =
                (android.widget.AbsListView.LayoutParams) headerTextView.getLayoutParams();
        if (viewsParams != null) {
            viewsParams.width = android.widget.AbsListView.LayoutParams.MATCH_PARENT;
            viewsParams.height = android.widget.AbsListView.LayoutParams.WRAP_CONTENT;
        } else {
            viewsParams = new android.widget.AbsListView.LayoutParams(
                    android.widget.AbsListView.LayoutParams.MATCH_PARENT,
                    android.widget.AbsListView.LayoutParams.WRAP_CONTENT);
        }
        // The header is added as non-selectable and takes list position 0. Positions reported by
        // the context menu therefore run one ahead of the cursor rows.
        headerTextView.setLayoutParams(viewsParams);
        // Add the header to the ListView
        listView.addHeaderView(headerTextView, null, false);
        // Instancia o adapter
        adapter = new SimpleCursorAdapter(
                this,
                R.layout.pharaoh_proceeded,
                null,
                cursorColumns,
                viewIds,
                0
        ) {
            // Lets SimpleCursorAdapter bind the raw column text first, then reformats the same
            // views in place.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                verseId = view.findViewById(R.id.ver_id);
                verseText = view.findViewById(R.id.ver_texto);
                verseNumber = view.findViewById(R.id.ver_num);
                verseMark = view.findViewById(R.id.ver_mark);
                chapterText = view.findViewById(R.id.ver_chap);
                bookName = view.findViewById(R.id.ver_book);
                bookIdText = view.findViewById(R.id.book_id);
                ImageView menuButton = view.findViewById(R.id.ver_menu);
                // At this point ver_book still holds the libro column, a numeric book id; parseInt
                // throws if that text is not an integer.
                int id = Integer.parseInt(bookName.getText().toString());
                String bookNameText = highlightStore.getBookName(id);
                String chapterTextValue = chapterText.getText().toString();
                String bookNameValue = appHelper.formatText(bookNameText, translation);
                String verseTextValue = appHelper.formatText(verseText.getText().toString(), translation);
                String markValue = String.valueOf(verseMark.getText());
                // Formata os dados
                bookIdText.setText(bookName.getText().toString()); // Copia
                // The formatted verse may carry HTML markup, which fromHtml renders as styled
                // text.
                verseText.setText(Html.fromHtml(verseTextValue));
                // Marcação
                int markColorValue = Integer.parseInt(markValue);
                if (markColorValue == 1) {
                    markColorValue = markColor;
                }
                bookName.setTypeface(Typeface.DEFAULT); // Remove formatação
                // For a marked row, the name gets a full-block prefix and only that character is
                // colored, e.g. "█ Genesis" with a colored square. Later handlers strip or replace
                // this prefix.
                if (!markValue.equals("0")) {
                    bookName.setText(appHelper.colorizeBlock("\u2588 "+bookNameValue, "\u2588", markColorValue)); // Marca
                } else {
                    bookName.setText(bookNameValue);
                }
                // This colon is why the row click needs extractNumber, and why shareText puts no
                // separator between chapter and verse number.
                chapterText.setText(chapterTextValue +":");
                // Armazena o tamanho da fonte definido inicialmente
                verseTextSizeSp = verseText.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                bookTextSizeSp = bookName.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                // setTextSize takes sp, so for fontSize 16 the book, chapter and verse number get
                // 18 sp and the verse text 16 sp.
                if (fontSize > 0) {
                    bookName.setTextSize(fontSize + 2);
                    chapterText.setTextSize(fontSize + 2);
                    verseNumber.setTextSize(fontSize + 2);
                    verseText.setTextSize(fontSize);
                }
                // Reads from the tapped row's own views rather than the shared fields, since those
                // point at the last row bound.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView verseNumero = v.findViewById(R.id.ver_num);
                        TextView verseLivro = v.findViewById(R.id.ver_book);
                        TextView verseCapitulo = v.findViewById(R.id.ver_chap);
                        TextView verseBookId = v.findViewById(R.id.book_id);
                        String selectedBook = verseLivro.getText().toString();
                        // extractNumber is applied here because chapterText was set to the
                        // chapter plus a trailing ":" in getView.
                        int selectedChapter = Integer.parseInt(appHelper.extractNumber(verseCapitulo.getText().toString()));
                        int selectedBookId = Integer.parseInt(verseBookId.getText().toString());
                        int selectedVerse = Integer.parseInt(verseNumero.getText().toString());
                        // The swatch prefix is stripped so the chapter screen receives the plain
                        // book name, and the book's chapter count is looked up here as well.
                        appHelper.openChapter(context, selectedBook.replace("\u2588 ", ""), selectedChapter, selectedBookId, selectedVerse, highlightStore.getChapterCount(selectedBookId), 0);
                    }
                });
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openContextMenu(v);
                    }
                });
                return view;
            }
        };
        listView.setAdapter(adapter);
        // Menu de contexto
        registerForContextMenu(listView);
        // Executa ação ao selecionar item na lista
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks the item selected, then reloads the whole list through loader 112.
                view.setSelected(true);
                LoaderManager.getInstance(owner).restartLoader(112, null, HighlightedActivity.this);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Pairs with the open() call in onCreate.
        highlightStore.close();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the foreground overwrites the shared "ExtraData" preference with an empty
        // string.
        prefs.edit().putString("ExtraData","").apply();
    }

    @Override
    public void onBackPressed() {
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The Up button closes this screen, and the item is still passed on to super
            // afterwards.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.their_sacrifice, menu);
        MenuItem itemFav = menu.findItem(R.id.fav);
        MenuItem itemMark = menu.findItem(R.id.mark);
        MenuItem itemWhats = menu.findItem(R.id.whats);
        MenuItem itemListen = menu.findItem(R.id.listen);
        // The row root must be a RelativeLayout with a ColorDrawable background, or the casts here
        // and below throw.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        RelativeLayout view = (RelativeLayout) info.targetView;
        TextView verseId = view.findViewById(R.id.ver_id);
        String id = String.valueOf(verseId.getText());
        // Listening is never offered on this screen.
        itemListen.setVisible(false);
        // Facebook and sharing as an image are handled only by the chapter screen.
        menu.findItem(R.id.face).setVisible(false);
        menu.findItem(R.id.share_as_img).setVisible(false);
        // The WhatsApp item is shown only when the app is installed, matching the com.whatsapp
        // package that the share handler targets.
        if(appHelper.isWhatsAppInstalled(context)) {
            itemWhats.setVisible(true);
        } else {
            itemWhats.setVisible(false);
        }
        // The favorite lookup uses the row's _id; the item keeps its default title unless the
        // verse is already a favorite.
        if (highlightStore.isFavorite(id)) {
            itemFav.setTitle(getResources().getText(R.string.fav_del));
        }
        // A gray background offers to add a mark, and any other solid color offers to remove it.
        int markColorValue = ((ColorDrawable) view.getBackground()).getColor();
        if( markColorValue == grayColor) {
            itemMark.setTitle(getResources().getText(R.string.mark));
        } else {
            itemMark.setTitle(getResources().getText(R.string.mark_del));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // position counts the header row, and it is only forwarded to showColorSheet.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        RelativeLayout view = (RelativeLayout) info.targetView;
        TextView versNumber = view.findViewById(R.id.ver_num);
        TextView versId = view.findViewById(R.id.ver_id);
        TextView versText = view.findViewById(R.id.ver_texto);
        TextView versChapter = view.findViewById(R.id.ver_chap);
        TextView versBook = view.findViewById(R.id.ver_book);
        TextView versMark = view.findViewById(R.id.ver_mark);
        // Every value comes from the rendered row: book holds the name with any swatch prefix, and
        // chapter already ends with a colon.
        String id = String.valueOf(versId.getText());
        String number = String.valueOf(versNumber.getText());
        String chapter = String.valueOf(versChapter.getText());
        String text = String.valueOf(versText.getText());
        String book = String.valueOf(versBook.getText());
        String mark = String.valueOf(versMark.getText());
        // The block swatch becomes a cross in the shared text. For book "█ John", chapter "3:" and
        // number "16", shareText starts with "✝ John 3:16", followed by the quoted verse, the app
        // name and the store address.
        book = book.replace("\u2588", "\u271d"); // Símbolo Cruz
        String shareText = book +" "+ chapter + number + "\n\n\"" + text + "\"\n\n" + getResources().getString(R.string.app_name) +"\n\nhttps://play.google.com/store/apps/details?id=" + getPackageName();
        switch (item.getItemId()) {
            case R.id.fav:
                // A true result shows the fav_ok message and a false result shows fav_ok_del.
                if (highlightStore.toggleFavorite(id)) {
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
                } else {
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
                }
                LoaderManager.getInstance(owner).restartLoader(112, null, this);
                return true;
            case R.id.mark:
                // Read before the mark changes, so the fade starts from the color currently shown.
                int markColorValue = ((ColorDrawable) view.getBackground()).getColor();
                // An unmarked row opens the color picker, and its choice is saved later by
                // onColorClick. A marked row is cleared to 0 at once.
                if (mark.equals("0")) {
                    showColorSheet(id, position);
                } else {
                    highlightStore.setMark(id, 0);
                    appHelper.animateBackgroundColor(context, view, markColorValue, grayColor, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                }
                // This also runs when only the picker was opened, so the list reloads before any
                // color has been chosen.
                LoaderManager.getInstance(owner).restartLoader(112, null, this);
                return true;
            case R.id.whats:
                Intent sendIntentwhats = new Intent();
                sendIntentwhats.setAction(Intent.ACTION_SEND);
                sendIntentwhats.setPackage("com.whatsapp");
                sendIntentwhats.putExtra(Intent.EXTRA_TEXT, shareText);
                sendIntentwhats.setType("text/plain");
                startActivity(sendIntentwhats);
                return true;
            case R.id.share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share)));
                return true;
            case R.id.note:
                // The row's _id is the note key; parseInt throws if it is not an integer.
                noteManager.show(Integer.parseInt(id));
                return true;
            case R.id.copy:
                // The clipboard service returns an android.content.ClipboardManager, which extends
                // this older text type, so the cast holds.
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setText(shareText);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * onColorClick receives only the tapped color view, so the target verse id and list position
     * are stored in preferences first. After apply(), the in-memory values are readable at once,
     * even before the disk write finishes.
     */
    public void showColorSheet(String verid, int verposition) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ver_id_color", verid);
        editor.putInt("ver_position_color", verposition);
        editor.apply();
        View view = getLayoutInflater().inflate(R.layout.covenant_tears, null);
        colorSheet = new BottomSheetDialog(this);
        colorSheet.setContentView(view);
        colorSheet.show();
    }

    public void onColorClick(View v) {
        // If nothing was saved, these defaults of verse "1" and position 0 are used.
        String verseId=prefs.getString("ver_id_color", "1");
        int position = prefs.getInt("ver_position_color", 0);
        // position is the ListView position taken from the context menu, header included, and is
        // resolved to a row view through getListItemView.
        View view = appHelper.getListItemView(position, listView);
        // Each is an ARGB int that setMark stores as the verse's mark and that getView later uses
        // as the swatch color.
        int colorGray = getResources().getColor(R.color.ogibeonDidst);
        int colorBlue = getResources().getColor(R.color.qenemiesDwelleth);
        int colorGreen = getResources().getColor(R.color.ujudahMayest);
        int colorSkyBlue = getResources().getColor(R.color.isighingSeason);
        int colorMarineBlue = getResources().getColor(R.color.gjealousyShall);
        int colorPink = getResources().getColor(R.color.idestroyPurple);
        int colorYellow = getResources().getColor(R.color.dvoiceAbednego);
        int colorOrange = getResources().getColor(R.color.oegyptiansHundred);
        int colorViolet = getResources().getColor(R.color.zobscurityThee);
        int colorBrown = getResources().getColor(R.color.dvineyardRighteousness);
        // On success the row fades from gray to the chosen color, otherwise back to gray
        switch (v.getId()) {
            // colorGray is a mark color in its own right, separate from grayColor, which is the
            // unmarked background used as the other end of each fade.
            case R.id.gray:
                if (highlightStore.setMark(verseId, colorGray)) {
                    appHelper.animateBackgroundColor(context, view, grayColor, colorGray, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackgroundColor(context, view, colorGray, grayColor, 300, 0);
                }
                break;
            case R.id.green:
                if (highlightStore.setMark(verseId, colorGreen)) {
                    appHelper.animateBackgroundColor(context, view, grayColor, colorGreen, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackgroundColor(context, view, colorGreen, grayColor, 300, 0);
                }
                break;
            case R.id.marineblue:
                if (highlightStore.setMark(verseId, colorMarineBlue)) {
                    appHelper.animateBackgroundColor(context, view, grayColor, colorMarineBlue, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackgroundColor(context, view, colorMarineBlue, grayColor, 300, 0);
                }
                break;
            case R.id.skyblue:
                if (highlightStore.setMark(verseId, colorSkyBlue)) {
                    appHelper.animateBackgroundColor(context, view, grayColor, colorSkyBlue, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackgroundColor(context, view, colorSkyBlue, grayColor, 300, 0);
                }
                break;
            case R.id.yellow:
                if (highlightStore.setMark(verseId, colorYellow)) {
                    appHelper.animateBackgroundColor(context, view, grayColor, colorYellow, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackgroundColor(context, view, colorYellow, grayColor, 300, 0);
                }
                break;
            case R.id.orange:
                if (highlightStore.setMark(verseId, colorOrange)) {
                    appHelper.animateBackgroundColor(context, view, grayColor, colorOrange, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackgroundColor(context, view, colorOrange, grayColor, 300, 0);
                }
                break;
            case R.id.blue:
                if (highlightStore.setMark(verseId, colorBlue)) {
                    appHelper.animateBackgroundColor(context, view, grayColor, colorBlue, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackgroundColor(context, view, colorBlue, grayColor, 300, 0);
                }
                break;
            case R.id.brown:
                if (highlightStore.setMark(verseId, colorBrown)) {
                    appHelper.animateBackgroundColor(context, view, grayColor, colorBrown, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackgroundColor(context, view, colorBrown, grayColor, 300, 0);
                }
                break;
            case R.id.violet:
                if (highlightStore.setMark(verseId, colorViolet)) {
                    appHelper.animateBackgroundColor(context, view, grayColor, colorViolet, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackgroundColor(context, view, colorViolet, grayColor, 300, 0);
                }
                break;
            case R.id.pink:
                if (highlightStore.setMark(verseId, colorPink)) {
                    appHelper.animateBackgroundColor(context, view, grayColor, colorPink, 300, 0);
                    appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackgroundColor(context, view, colorPink, grayColor, 300, 0);
                }
                break;
            // For an unrecognized view nothing is stored, but the reload and dismiss below still
            // run.
            default:
                break;
        }
        v.setSelected(true);
        // Reloads so the stored color shows up in the rows' swatches.
        LoaderManager.getInstance(owner).restartLoader(112, null, this);
        // Null if showColorSheet has not run yet.
        if (colorSheet != null) {
            colorSheet.dismiss();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the whole highlighted table with no projection, selection or sort. The result
        // must contain every name in cursorColumns, since SimpleCursorAdapter looks them up with
        // getColumnIndexOrThrow.
        return new CursorLoader(this, BibleProvider.highUri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only this call changes the overlay's visibility, so later reloads show no overlay.
        loadingContainer.setVisibility(View.INVISIBLE); // Esconde o ProgressBar
        // swapCursor does not close the previous cursor; the loader owns and closes it.
        adapter.swapCursor(data);
        int count = data.getCount();
        // An empty result also shows a long message each time the list reloads empty.
        if(count == 0) {
            appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.highlighted_empty)), "LONG");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor before the loader closes it, so getView never reads from a closed
        // cursor.
        adapter.swapCursor(null);
    }

}
