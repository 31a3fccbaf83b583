/*
 * Shows the user's favourite verses in a list, with a text header, loaded through loader 112 as a
 * cursor from BibleProvider.favsUri. The SimpleCursorAdapter binds each row's columns, and then
 * getView swaps in the book name, renders the verse as HTML, paints the mark colour and applies
 * the saved font size. A row's context menu can toggle the favourite, add or clear a colour mark,
 * open a note, copy the verse or share it. For colour marking, showColorSheet saves the verse id
 * and list position in SharedPreferences, and onColorClick reads them back once a colour is
 * picked. The database is opened in onCreate and closed in onDestroy, and any change restarts the
 * loader so every row is rebound from fresh data.
 */
package bible.commentary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Lists the verses returned by BibleProvider.favsUri under a "Favorites" header, and lets
 * each verse be colour-marked, favourited, noted, copied or shared. Every change to the data
 * restarts loader 112 so the rows are rebuilt from the database.
 */
public class GatheredSamaria extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The list that holds the header text view and the adapter's verse rows.
     */
    private ListView versesList;
    /**
     * Created with no cursor; onLoadFinished and onLoaderReset supply and swap its cursor.
     */
    private SimpleCursorAdapter adapter;
	public Context context;
	/**
	 * Built with this activity; the note action passes it the verse's numeric id.
	 */
	private NoteDialogHelper noteHelper = new NoteDialogHelper(this);
	/**
	 * Stays null until showColorSheet runs the first time, which is why onColorClick checks it
	 * before dismissing.
	 */
	private BottomSheetDialog colorSheet;
	/**
	 * getView reassigns these for every row it binds, so after a bind they point at whatever row
	 * was bound last.
	 */
	private TextView bookView,idView,verseTextView,chapterView,markView,numberView,toolbarTitle,bookIdView;
	private RelativeLayout loadingLayout;
	private float verseTextSize;
	private float bookTextSize;
    private BibleDatabase database;
    /**
     * The saved text size; 0, the default, keeps the sizes from the row layout.
     */
    private int fontSize;
    private int whiteColor;
    private SharedPreferences prefs;
    /**
     * Points at this activity, so the anonymous listeners can reach the LoaderManager without a
     * qualified this.
     */
    private AppCompatActivity loaderOwner;
    private String bibleVersion;
    /**
     * The colour that getView paints when a row's stored mark is 1.
     */
    private int markColor;
    private final AnalyticsTracker tracker = AnalyticsTracker.INSTANCE;
    private final AppHelper appHelper = AppHelper.INSTANCE;

    /**
     * Cursor column names, paired by index with viewIds, so the two arrays must stay in the same
     * order and length.
     */
    String[] projection = {"_id", "texto", "numero", "capitulo", "libro", "mark" };
    int[] viewIds = {R.id.ver_id, R.id.ver_texto, R.id.ver_num, R.id.ver_chap, R.id.ver_book,R.id.ver_mark };
	   
	/**
	 * Reads the verse id and row position that showColorSheet stored (defaults "1" and 0) and
	 * saves the colour picked on the sheet.
	 */
	public void onColorClick(View view) {
		final String idColor = prefs.getString("ver_id_color", "1");
		int posColor = prefs.getInt("ver_position_color", 0);
		
		// Looks up the on-screen row for the stored position, so that only its background is
		// animated.
		View v = appHelper.getListItemView(posColor, versesList);
		int white = whiteColor;
		// The palette of mark colours, each loaded from a colour resource.
		int gray = getResources().getColor(R.color.ogibeonDidst);
		int blue = getResources().getColor(R.color.qenemiesDwelleth);
		int green = getResources().getColor(R.color.ujudahMayest);
		int skyBlue = getResources().getColor(R.color.isighingSeason);
		int marineBlue = getResources().getColor(R.color.gjealousyShall);
		int pink = getResources().getColor(R.color.idestroyPurple);
		int yellow = getResources().getColor(R.color.dvoiceAbednego);
		int orange = getResources().getColor(R.color.oegyptiansHundred);
		int violet = getResources().getColor(R.color.zobscurityThee);
		int brown = getResources().getColor(R.color.dvineyardRighteousness);

        // on success fade in the chosen color, otherwise fade it back out to white
        switch (view.getId()) {
        // Every case follows the same pattern: if setMark succeeds, fade the row from white to the
        // colour over 300 ms and confirm; if it fails, fade from the colour back to white.
        case R.id.gray:
        	if (database.setMark(idColor, gray)){
				appHelper.animateBackgroundColor(context, v, white, gray, 300, 0);
				appHelper.showMessage(context, findViewById(android.R.id.content), 
							String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
				} else {
				appHelper.animateBackgroundColor(context, v, gray, white, 300, 0);
				}
        	break;
        case R.id.brown:
        	if (database.setMark(idColor, brown)){
        		appHelper.animateBackgroundColor(context, v, white, brown, 300, 0);
        		appHelper.showMessage(context, findViewById(android.R.id.content), 
						String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
        	} else {
        		appHelper.animateBackgroundColor(context, v, brown, white, 300, 0);
        	}
        	break;
        case R.id.blue:
        	if (database.setMark(idColor, blue)){
        		appHelper.animateBackgroundColor(context, v, white, blue, 300, 0);
        		appHelper.showMessage(context, findViewById(android.R.id.content), 
						String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
        	} else {
        		appHelper.animateBackgroundColor(context, v, blue, white, 300, 0);
        	}
        	break;
        case R.id.skyblue:
        	if (database.setMark(idColor, skyBlue)){
        		appHelper.animateBackgroundColor(context, v, white, skyBlue, 300, 0);
        		appHelper.showMessage(context, findViewById(android.R.id.content), 
						String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
        	} else {
        		appHelper.animateBackgroundColor(context, v, skyBlue, white, 300, 0);
        	}
        	break;
        case R.id.orange:
        	if (database.setMark(idColor, orange)){
        		appHelper.animateBackgroundColor(context, v, white, orange, 300, 0);
        		appHelper.showMessage(context, findViewById(android.R.id.content), 
						String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
        	} else {
        		appHelper.animateBackgroundColor(context, v, orange, white, 300, 0);
        	}
        	break;
        case R.id.pink:
        	if (database.setMark(idColor, pink)){
        		appHelper.animateBackgroundColor(context, v, white, pink, 300, 0);
        		appHelper.showMessage(context, findViewById(android.R.id.content), 
						String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
        	} else {
        		appHelper.animateBackgroundColor(context, v, pink, white, 300, 0);
        	}
        	break;
        case R.id.marineblue:
        	if (database.setMark(idColor, marineBlue)){
        		appHelper.animateBackgroundColor(context, v, white, marineBlue, 300, 0);
        		appHelper.showMessage(context, findViewById(android.R.id.content), 
						String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
        	} else {
        		appHelper.animateBackgroundColor(context, v, marineBlue, white, 300, 0);
        	}
        	break;
        case R.id.yellow:
        	if (database.setMark(idColor, yellow)){
        		appHelper.animateBackgroundColor(context, v, white, yellow, 300, 0);
        		appHelper.showMessage(context, findViewById(android.R.id.content), 
						String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
        	} else {
        		appHelper.animateBackgroundColor(context, v, yellow, white, 300, 0);
        	}
        	break;
        case R.id.green:
        	if (database.setMark(idColor, green)){
        		appHelper.animateBackgroundColor(context, v, white, green, 300, 0);
        		appHelper.showMessage(context, findViewById(android.R.id.content), 
						String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
        	} else {
        		appHelper.animateBackgroundColor(context, v, green, white, 300, 0);
        	}
        	break;
        case R.id.violet:
        	if (database.setMark(idColor, violet)){
        		appHelper.animateBackgroundColor(context, v, white, violet, 300, 0);
        		appHelper.showMessage(context, findViewById(android.R.id.content), 
						String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
        	} else {
        		appHelper.animateBackgroundColor(context, v, violet, white, 300, 0);
        	}
        	break;
        }

        // Marks the tapped colour button as selected.
        view.setSelected(true);
        // Restarting the loader rebinds the rows, so getView repaints each one from its stored
        // mark.
        LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);

        // Closes the sheet if one was shown.
        if (colorSheet!=null)colorSheet.dismiss();
	}
	
	@Override
	public void onBackPressed() {
        // Sets the slide-out transition for the activity as it closes.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	super.onBackPressed();
	}
	
    // contextual menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Every value is read from the row's text views and not from the cursor, so it holds what
    	// getView left there.
    	String mark, idVers, vers, book, chap, num, shareBody = null;
    	AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	final int position = menuInfo.position;
    	RelativeLayout relativeLayout = (RelativeLayout) menuInfo.targetView;
        TextView idText = relativeLayout.findViewById(R.id.ver_id);
        TextView numText = relativeLayout.findViewById(R.id.ver_num);
        TextView verseText = relativeLayout.findViewById(R.id.ver_texto);
        TextView chaptText = relativeLayout.findViewById(R.id.ver_chap);
        TextView bookText = relativeLayout.findViewById(R.id.ver_book);
        TextView markText = relativeLayout.findViewById(R.id.ver_mark);
        idVers = String.valueOf(idText.getText());
        num = String.valueOf(numText.getText());
        chap = String.valueOf(chaptText.getText());
        vers = String.valueOf(verseText.getText());
        book = String.valueOf(bookText.getText());
        mark = String.valueOf(markText.getText());
        // getView has already put the book name in ver_book and "chapter:" in ver_chap, so chapter
        // "3:" followed by verse "16" gives a heading such as "✝ Name 3:16".
        shareBody = "✝ "+book+" "+chap+num+"\n\n"+"\""+vers+"\""+"\n\n"+ getResources().getString(R.string.app_name)+"\n\n"+ "https://play.google.com/store/apps/details?id="+getPackageName();
        
		switch (item.getItemId()) {
			case R.id.fav:
				// toggleFavorite returns true when the verse became a favourite and false when it
				// was removed, and the message is chosen to match.
				if (database.toggleFavorite(idVers)) appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
				else appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
				// Reloading lets a verse that is no longer a favourite drop out of the list.
				LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
			break;
			case R.id.mark:
				// The cast works because getView always sets the row background with
				// setBackgroundColor.
				int colorvalue = ((ColorDrawable) relativeLayout.getBackground()).getColor();
				
				// ver_mark still holds the raw stored mark, where "0" means no mark, so an
				// unmarked verse opens the colour picker.
				if (mark.equals("0")){
					showColorSheet(idVers, position);
				}else {
					// Storing 0 clears the mark; the row then fades from its current colour to
					// white.
					database.setMark(idVers, 0);
					appHelper.animateBackgroundColor(context, relativeLayout, colorvalue, whiteColor, 300, 0);
					appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
				}
				LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
			break;
			case R.id.note:
				// ver_id holds the row's _id, so it always parses as a number.
				int id = Integer.parseInt(idVers);
				noteHelper.show(id);
			break;
			case R.id.copy:
				// Uses the older text ClipboardManager, which copies plain text; the confirmation
				// only shows if the service is available.
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				if (clipboard != null) {
					clipboard.setText(shareBody);
					appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
				}
				break;
			case R.id.share:
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
				intent.putExtra(Intent.EXTRA_TEXT, shareBody);
				intent.setType("text/plain");
				startActivity(Intent.createChooser(intent,getResources().getString(R.string.share)));
			break;
			// setPackage sends the share straight to WhatsApp; onCreateContextMenu shows this item
			// only when WhatsApp is installed.
			case R.id.whats:
				Intent whatsint = new Intent();
				whatsint.setAction(Intent.ACTION_SEND);
				whatsint.setPackage("com.whatsapp");
				whatsint.putExtra(Intent.EXTRA_TEXT, shareBody);
				whatsint.setType("text/plain");
				startActivity(whatsint);
			break;
		// Items not handled here go to the default handling.
		default:
			return super.onContextItemSelected(item);
		}
		// Returns true to mark the selection as consumed.
		return true;
	}
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, view, menuInfo);
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.their_sacrifice, menu);
      
      // These menu items are adjusted below to fit the tapped row.
      MenuItem fav = menu.findItem(R.id.fav);
      MenuItem mark = menu.findItem(R.id.mark);
      MenuItem whats = menu.findItem(R.id.whats);
      MenuItem listen = menu.findItem(R.id.listen);

      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      RelativeLayout relativeLayout = (RelativeLayout) info.targetView;
      TextView idText = relativeLayout.findViewById(R.id.ver_id);
      String idVers = String.valueOf(idText.getText());
      
      // Listening, Facebook and sharing as an image are never offered on this screen.
      listen.setVisible(false);
      menu.findItem(R.id.face).setVisible(false);
      menu.findItem(R.id.share_as_img).setVisible(false);
      
      // Shows the WhatsApp item only if WhatsApp is installed, so the direct share in
      // onContextItemSelected has a target.
      if (appHelper.isWhatsAppInstalled(context)) whats.setVisible(true);
      else whats.setVisible(false);

      // The inflated title is kept unless the verse is already a favourite, in which case the item
      // offers removal.
      if (database.isFavorite(idVers)) fav.setTitle(getResources().getText(R.string.fav_del));
      
      // The row background decides the title: white offers marking, any other colour offers
      // removal, which matches getView painting white only for mark "0".
      int colorvalue = ((ColorDrawable) relativeLayout.getBackground()).getColor();
      if (colorvalue==whiteColor){
    	  mark.setTitle(getResources().getText(R.string.mark));
      }else {
    	  mark.setTitle(getResources().getText(R.string.mark_del));
      }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.things_moreover);
        // Both fields point at this activity so the helper calls and loader restarts inside
        // listeners can use them.
        context = this;
        loaderOwner = this;

        appHelper.setupWindow(this, getWindow());

	    ActionBar ab = getSupportActionBar();
	    if (ab != null) {
	        ab.setDisplayHomeAsUpEnabled(true);
	        ab.setDisplayShowHomeEnabled(true);
	        ab.setDisplayShowTitleEnabled(false);
			View view = LayoutInflater.from(this).inflate(R.layout.israel_beautiful, null);

			toolbarTitle = view.findViewById(R.id.toolbar_title);

	        ab.setCustomView(view);
	        ab.setDisplayShowCustomEnabled(true);
	    }

		// Logs this screen under the name "Favorites".
		if (tracker != null) tracker.logScreenView(this, "Favorites");

		toolbarTitle.setText(getResources().getString(R.string.favorites));

		prefs = getSharedPreferences("BiblePreferences", MODE_PRIVATE);
	    // Reads the saved font size, which defaults to 0 so the layout sizes are kept.
	    fontSize = prefs.getInt("fontSize", 0);
        
	    // Starts loader 112; its rows arrive through onLoadFinished.
	    LoaderManager.getInstance(this).initLoader(112, null, this);
	    bibleVersion = appHelper.getBibleVersion(context);

        whiteColor = getResources().getColor(R.color.colorWhite);
        markColor = getResources().getColor(R.color.colorMark);

        // Opened here and closed in onDestroy; getView, the menus and the colour handler all query
        // it.
        database = new BibleDatabase(this);
        database.open();

        versesList = this.findViewById(R.id.versiculosList);
        // A white overlay with a centred spinner covers the content until the first load finishes.
        loadingLayout = new RelativeLayout(this);
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);
        // The spinner is also the list's empty view, so the ListView shows or hides it depending
        // on whether the adapter has rows.
        versesList.setEmptyView(progressBar);
        // Fixed at 100 by 100 pixels and centred in the overlay.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100); // Set a fixed size
        params.addRule(RelativeLayout.CENTER_IN_PARENT); // Center the progress bar
        loadingLayout.addView(progressBar, params);
        ViewGroup rootView = findViewById(android.R.id.content);
        rootView.addView(loadingLayout);

        TextView headerTextView = new TextView(this);
		headerTextView.setText(getResources().getString(R.string.favorites));
        headerTextView.setTextSize(34);
        headerTextView.setTextColor(getResources().getColor(R.color.colorPrimary));
        headerTextView.setPadding(appHelper.dpToPx(context,15), appHelper.dpToPx(context,15), 0, appHelper.dpToPx(context,15));
        headerTextView.setGravity(Gravity.START); // Align text to start (left)

		// Set the header LayoutParams
		AbsListView.LayoutParams headerParams = (AbsListView.LayoutParams) headerTextView.getLayoutParams();
		// A newly created TextView usually has no layout params yet, so the else branch builds
		// ones that a ListView header can use.
		if (headerParams != null) {
			headerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			headerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else {
			headerParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		headerTextView.setLayoutParams(headerParams);

        // Passing false makes the header unselectable; it still takes list position 0, so every
        // verse row is shifted down by one.
        versesList.addHeaderView(headerTextView, null, false);

        // The cursor starts as null and comes later through swapCursor in onLoadFinished.
        adapter = new SimpleCursorAdapter(this, R.layout.pharaoh_proceeded, null, projection, viewIds, 0) {
			@Override
			public View getView(final int position, View view, ViewGroup parent) {
				// super.getView rebinds the cursor values into the views, so ver_book again holds
				// the book number even on a reused row.
				view = super.getView(position, view, parent);

				idView = view.findViewById(R.id.ver_id);
				verseTextView = view.findViewById(R.id.ver_texto);
				numberView = view.findViewById(R.id.ver_num);
				markView = view.findViewById(R.id.ver_mark);
				chapterView = view.findViewById(R.id.ver_chap);
				bookView = view.findViewById(R.id.ver_book);
				bookIdView = view.findViewById(R.id.book_id);
				final ImageView cMenu = view.findViewById(R.id.ver_menu);

				// The libro column stores a number, which is parsed and turned into a name through
				// the database.
				int book_n = Integer.parseInt(bookView.getText().toString());
				String nBook = database.getBookName(book_n);
				String chapt = chapterView.getText().toString();
				String bName = appHelper.formatText(nBook, bibleVersion);
				String vers = appHelper.formatText(verseTextView.getText().toString(), bibleVersion);
				String mark = String.valueOf(markView.getText());

				// Copies the numeric book id into book_id before ver_book is overwritten with the
				// name; the click handler needs the number.
				bookIdView.setText(bookView.getText().toString());
				verseTextView.setText(Html.fromHtml(vers));
				bookView.setText(bName);
				// The colon is added for display; the click handler strips it again with
				// extractNumber.
				chapterView.setText(chapt + ":");

				// a stored mark of 1 stands for the default mark color
				int n = Integer.parseInt(mark);
				if (n == 1) n = markColor;
				view.setBackgroundColor(mark.equals("0") ? whiteColor : n);

				// Converts the current text size from pixels back to scaled units by dividing by
				// scaledDensity.
				verseTextSize = verseTextView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
				bookTextSize = bookView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;

				// With a saved size of 18, the verse text gets 18 and the book, chapter and number
				// get 20.
				if (fontSize > 0) {
					bookView.setTextSize(fontSize + 2);
					chapterView.setTextSize(fontSize + 2);
					numberView.setTextSize(fontSize + 2);
					verseTextView.setTextSize(fontSize);
				}

				// Tapping a row opens its chapter at this verse.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TextView verseView = v.findViewById(R.id.ver_num);
						TextView bookView = v.findViewById(R.id.ver_book);
						TextView chaptView = v.findViewById(R.id.ver_chap);
						TextView bookIdView = v.findViewById(R.id.book_id);


						String selectedBook = bookView.getText().toString();
						// "3:" becomes 3 once extractNumber takes out the number.
						int selectedChapt = Integer.parseInt(appHelper.extractNumber(chaptView.getText().toString()));
						int selectedBookId = Integer.parseInt(bookIdView.getText().toString());
						int selectedVerse = Integer.parseInt(verseView.getText().toString());
						// Gets the count for this book id from the database and passes it to
						// openChapter.
						int tot_ver = database.getChapterCount(selectedBookId);

						appHelper.openChapter(context, selectedBook, selectedChapt, selectedBookId, selectedVerse, tot_ver, 0);

					}
				});
				// The row's menu icon opens the same context menu as a long press.
				cMenu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openContextMenu(v);
					}
				});
				return view;
			}
		};

		// Registers the list so that a long press on a row calls onCreateContextMenu.
		registerForContextMenu(versesList);

        versesList.setAdapter(adapter);
        // Selects the row and reloads the list.
        versesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> list, View view, int position, long id) {
            	// The tap only marks the row as selected and reloads the list.
        		
				view.setSelected(true);
		        LoaderManager.getInstance(loaderOwner).restartLoader(112, null, GatheredSamaria.this);
            }
          });
    }

    @Override
    public void onDestroy() {
        // Closes the database connection opened in onCreate.
        database.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow finishes the activity; the item is still handed on to super.
        if (item.getItemId() == android.R.id.home) {
			finish();
        }
      
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
	public void onResume() {
		super.onResume();
       	// Resets the "ExtraData" preference to an empty string each time the screen comes back.
       	prefs.edit().putString("ExtraData", "").apply();
	}

    @Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// Requests every column with no selection or ordering, so BibleProvider alone decides
		// which favourite rows come back and in what order.
		return new CursorLoader(this, BibleProvider.favsUri, null, null, null, null);
	}
	
    /**
     * The sheet's buttons pass only the clicked view, so the verse id and row position are saved
     * here for onColorClick to read.
     */
    public void showColorSheet(String idVerse, int pos){
    	SharedPreferences.Editor editor = prefs.edit();
 	   	editor.putString("ver_id_color", idVerse); // Storing string
 	   	editor.putInt("ver_position_color", pos); // Storing integer
 	   	editor.apply();

        // The colour buttons come from this layout, shown in a new bottom sheet each time.
        View view = getLayoutInflater().inflate(R.layout.covenant_tears, null);
        colorSheet = new BottomSheetDialog(this);
        colorSheet.setContentView(view);
        
        colorSheet.show();
    }

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		// Hides the loading overlay once data has arrived.
		loadingLayout.setVisibility(View.INVISIBLE);
		// swapCursor does not close the old cursor, since the loader owns the cursors it delivers.
		adapter.swapCursor(cursor);

        // An empty result shows a long message, and the list is left with only its header.
        if (cursor.getCount()==0){
			appHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.favorites_empty)), "LONG");
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
      // Drops the adapter's cursor so it no longer reads from one the loader is releasing.
      adapter.swapCursor(null);
	}
}
