/*
 * Shows Bible pages from a web site inside a WebView, with a jump bar that builds a
 * chapter-and-verse URL from a book spinner and two text boxes, and five bookmark slots stored in
 * the biblebookmarks table. The page URL and vertical scroll are saved to shared preferences in
 * onPause and read back in onCreate. Both restore paths set pageScroll before loading, so
 * onPageFinished can apply it once. Bookmark rows hold slot number, URL, scroll offset and name in
 * that column order, which the save listener writes and the load and list code read back by index.
 */
package com.pelronix.servicetime;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

public class BibleViewer extends Activity {
	WebView webview;
	/**
	 * lang holds the locale-specific path segment put after the site root in every URL built here;
	 * bookabbrev is filled in onCreate and indexed by spinner position.
	 */
	String lang="e", bookabbrev[];
	/**
	 * A scroll offset waiting to be applied after the next page finishes loading; -1 means none is
	 * pending.
	 */
	int pageScroll=-1;
	String bibleUrl="";
	
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		webview= new WebView(this);
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of the next line; it enables the title-bar progress driven by the chrome client below.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
	    setContentView(R.layout.biblemain);
	    
	    // Find user's language
	    String language=getResources().getConfiguration().locale.getLanguage().toString();
	    // Matching uses contains on the language code, so any code not listed falls through to the
	    // English path.
	    if (language.contains("fr")) lang="fr/publications/bible";
		else if (language.contains("pt")) lang="pt/publicacoes/biblia";
		else if (language.contains("it")) lang="it/pubblicazioni/bibbia";
		else if (language.contains("es")) lang="es/publicaciones/biblia";
		else if (language.contains("de")) lang="de/publikationen/bibel";
		else if (language.contains("nl")) lang="nl/publicaties/bijbel";
		else if (language.contains("sv")) lang="sv/publikationer/bibeln";
		else if (language.contains("hu")) lang="hu/kiadvanyok/biblia";
		else if (language.contains("da")) lang="da/publikationer/bibelen";
		else lang="en/publications/bible";
	    
	    //----- Get page scroll
		SharedPreferences pagexy=getBaseContext().getSharedPreferences("servicetime",Context.MODE_PRIVATE);
		// Values come from the prefs written in onPause; with none saved, scroll is -1 and the URL
		// defaults to Genesis 1.
		pageScroll=pagexy.getInt("bibleviewscrollpos",-1);
		bibleUrl=pagexy.getString("bibleviewurl","http://www.jw.org/"+lang+"/genesis/1#secondaryNav");
		// The saved URL is reused only if it holds the current lang path; after a device language
		// change it no longer does, and the viewer falls back to Genesis 1 in the new language.
		if (bibleUrl.contains(lang)==false) bibleUrl="http://www.jw.org/"+lang+"/genesis/1#secondaryNav"; 
	    
		//----- Load web browser
		webview.getSettings().setJavaScriptEnabled(true);
		
		final Activity activity = BibleViewer.this;
		webview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// WebChromeClient reports 0 to 100 while the window progress bar runs 0 to 10000,
				// so the value is scaled by 100; 50 percent becomes 5000.
				activity.setProgress(progress * 100);
			}
		});
		
		webview.setWebViewClient(new WebViewClient() {
	  		 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	  		     Toast.makeText(activity, "Error:" + description, Toast.LENGTH_SHORT).show();
	  		   }
	  		 public void onPageFinished(WebView v, String url) {
	  		    // Resetting to -1 after the scroll keeps later page loads, such as link clicks,
	  		    // from jumping to the old offset.
	  		    if (pageScroll>-1) {
		  		    webview.scrollTo(0, pageScroll);
		  		    pageScroll=-1;
	  		    }
	  		 }
	  		});
		
		webview.loadUrl(bibleUrl);
		((ViewGroup) findViewById(R.id.biblelayout)).addView(webview);

		//----- Array with abbreviations of all the books
	    bookabbrev = new String[]{"ge","ex","le","nu","de","jos","jg","ru","1sa","2sa","1ki","2ki","1ch","2ch","ezr","ne","es","job","ps","pr","ec","ca","isa","jer","la","eze","da","ho","joe","am","ob","jon","mic","na","hab","zep","hag","zec","mal"
	    		,"mt","mr","lu","joh","ac","ro","1co","2co","ga","eph","php","col","1th","2th","1ti","2ti","tit","phm","heb","jas","1pe","2pe","1jo","2jo","3jo","jude","re" 
	    	};

	    //----- Setup components
	    final RelativeLayout jumppanel=(RelativeLayout) findViewById(R.id.biblejumpbar);
	    final Button jumpnot=(Button) findViewById(R.id.biblejumptobut);
	    final ImageButton exit=(ImageButton) findViewById(R.id.bibleexitbut);
	    final Spinner bibleviewerbooks=(Spinner) findViewById(R.id.bibleviewerbooks);
	    final Button jumpbtn=(Button) findViewById(R.id.bibleviewergobut);
	    final EditText chapterbox=(EditText) findViewById(R.id.bibleviewchapter);
	    final EditText versebox=(EditText) findViewById(R.id.bibleviewverse);
	    
	    //----- Loading adapter for book list
	    String[] bookNames=getResources().getStringArray(R.array.bibleviewerbooks);
	    ArrayAdapter<String> books=new ArrayAdapter<String>(this,R.layout.spinnerwidget,bookNames);
		books.setDropDownViewResource(R.layout.spinnercontent);
		bibleviewerbooks.setAdapter(books);
		
	    //----- Go button
	    jumpbtn.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	        	imm.hideSoftInputFromWindow(versebox.getWindowToken(), 0);
				// A blank or zero chapter or verse is rewritten as 1, so such input still leads to
				// chapter or verse 1.
				if (chapterbox.getText().toString().trim().equals("0") || chapterbox.getText().toString().trim().contentEquals("")) chapterbox.setText("1");
				if (versebox.getText().toString().trim().equals("0") || versebox.getText().toString().trim().contentEquals("")) versebox.setText("1");
				String site="http://www.jw.org/"+lang+"/";
				// Spinner position indexes bookabbrev directly, so the bibleviewerbooks array
				// resource must list the 66 books in the same order as this array.
				String links=site+bookabbrev[bibleviewerbooks.getSelectedItemPosition()]+"/chapter_";
	        	// Example: English locale, first book, chapter 5, verse 3 gives
	        	// ge/chapter_005.htm#bk3 after the lang path; %03d pads the chapter to three
	        	// digits.
	        	String file=String.format("%03d",Integer.parseInt(chapterbox.getText().toString().trim())) + ".htm#bk";
				String url=links+file+versebox.getText().toString().trim(); 
				Toast.makeText(getBaseContext(),R.string.bibleviewer_loading_toast,Toast.LENGTH_LONG).show();
				webview.loadUrl(url);
				jumppanel.setVisibility(View.GONE);
				jumpnot.setText(R.string.bibleviewer_jumpto_button);
	          } });
		
	    //----- Jump to button
	    jumpnot.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
				// The same button opens and closes the panel, showing X while it is open; the Go
				// handler also closes it and restores the label.
				if (jumppanel.getVisibility()==View.GONE) {
	        		jumppanel.setVisibility(View.VISIBLE);
	        		jumpnot.setText("   X   "); } 
	        	else {  
	        		jumppanel.setVisibility(View.GONE);
	        		jumpnot.setText(R.string.bibleviewer_jumpto_button); } 
	          } });
	    
	    //----- Exit button
	    exit.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	exitBible(); } });
	}
	

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences pagexy=getBaseContext().getSharedPreferences("servicetime",Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor=pagexy.edit();
	    // Position and URL are stored on every pause so that onCreate can return the reader to the
	    // same place next time.
	    editor.putInt("bibleviewscrollpos", webview.getScrollY());
	    editor.putString("bibleviewurl", webview.getUrl());
	    editor.commit();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu pagemenu) {
		pagemenu.add(0,1,0,R.string.bibleviewer_resetpage_menu);
		pagemenu.add(0,2,0,R.string.bibleviewer_backtoservicetime_menu);
		pagemenu.add(0,3,0,R.string.bibleviewer_savebookmarks_menu);
		pagemenu.add(0,4,0,R.string.bibleviewer_loadbookmarks_menu);
		return true; }	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem selection) {
	    // Item ids 1 to 4 are those added in onCreateOptionsMenu.
	    switch (selection.getItemId()) {
	    	case 1:
				webview.loadUrl("http://www.jw.org/"+lang+"/genesis/1#secondaryNav");
	    		return true;
	    	case 2:
				exitBible();
				return false;
	    	case 3:
	    		bookmarks(1);
	    		return false;
	    	case 4:
	    		bookmarks(0);
	    		return false; }
		return false; }
	
	/**
	 * mode 0 loads a bookmark and any other value saves one; the same slot buttons serve both, and
	 * each listener decides by the mode it was built with.
	 */
	public void bookmarks(int mode) {
		Dialog bookmarkdlg=new Dialog(this,android.R.style.Theme_Dialog);
		bookmarkdlg.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		bookmarkdlg.setContentView(R.layout.bookmarks);
		((ScrollView) bookmarkdlg.findViewById(R.id.bookmarkmain)).setMinimumWidth(300);
		bookmarkdlg.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,android.R.drawable.ic_menu_myplaces);
		if (mode==0) bookmarkdlg.setTitle(R.string.bibleviewer_bookmarkload_title);
		else bookmarkdlg.setTitle(R.string.bibleviewer_bookmarksave_title);
		((Button) bookmarkdlg.findViewById(R.id.bookmarkcancel)).setOnClickListener(new BookmarkListener(mode,bookmarkdlg));
		((Button) bookmarkdlg.findViewById(R.id.bkmslot1)).setOnClickListener(new BookmarkListener(mode,bookmarkdlg));
		((Button) bookmarkdlg.findViewById(R.id.bkmslot2)).setOnClickListener(new BookmarkListener(mode,bookmarkdlg));
		((Button) bookmarkdlg.findViewById(R.id.bkmslot3)).setOnClickListener(new BookmarkListener(mode,bookmarkdlg));
		((Button) bookmarkdlg.findViewById(R.id.bkmslot4)).setOnClickListener(new BookmarkListener(mode,bookmarkdlg));
		((Button) bookmarkdlg.findViewById(R.id.bkmslot5)).setOnClickListener(new BookmarkListener(mode,bookmarkdlg));
		bookmarkdlg.show();
		
		//----- Display current bookmark definitions
		DBControl bookmarks=new DBControl(this);
		Cursor markinfo;
		bookmarks.open("biblebookmarks");
		// Each row's column 0 is its slot number 1 to 5, mapped to widgetId index slot minus 1,
		// and column 3 is the saved name shown on that button; slots with no row keep the label
		// from the layout.
		markinfo=bookmarks.queryDb("biblebookmarks","SELECT * FROM biblebookmarks");
		bookmarks.close();
		int widgetId[] = { R.id.bkmslot1,R.id.bkmslot2,R.id.bkmslot3,R.id.bkmslot4,R.id.bkmslot5 }; 
		// The loop reads from the cursor's current row and advances once per row, so getCount rows
		// are read in order.
		for (int loop=0; loop<markinfo.getCount(); loop++) {
			((Button) bookmarkdlg.findViewById(widgetId[markinfo.getInt(0)-1])).setText(markinfo.getString(3));
			markinfo.moveToNext(); }
		markinfo.close(); }
	
	public class BookmarkListener implements View.OnClickListener {
		int bmkmode=0;
		Dialog bmkdlg;
		
		public BookmarkListener(int mode, Dialog bmkd) {
			bmkmode=mode;
			bmkdlg=bmkd; }
		
		public void onClick(View v) {
	    	switch(v.getId()) {
	    		case R.id.bkmslot1:
	    			if (bmkmode==0) loadBookmark(1);
	    			else saveBookmark(1);
	    			break;
	    		case R.id.bkmslot2:
	    			if (bmkmode==0) loadBookmark(2);
	    			else saveBookmark(2);
	    			break;
	    		case R.id.bkmslot3:
	    			if (bmkmode==0) loadBookmark(3);
	    			else saveBookmark(3);
	    			break;
	    		case R.id.bkmslot4:
	    			if (bmkmode==0) loadBookmark(4);
	    			else saveBookmark(4);
	    			break;
	    		case R.id.bkmslot5:
	    			if (bmkmode==0) loadBookmark(5);
	    			else saveBookmark(5);
	    			break;
	    		case R.id.bookmarkcancel:
					bmkdlg.dismiss();
					break; }
			// This dismiss runs after every branch, so choosing a slot both acts and closes the
			// dialog.
			bmkdlg.dismiss(); } }
	 
	
	public void exitBible() {
		finish();
	}
	
	public void loadBookmark(int markno) {
		DBControl markbook=new DBControl(this);
		Cursor bookinfo;
		markbook.open("biblebookmarks");
		bookinfo=markbook.queryDb("biblebookmarks","SELECT * FROM biblebookmarks WHERE _id="+String.valueOf(markno));
		// An empty slot has no row, so nothing loads and no toast shows.
		if (bookinfo.getCount()>0) { 
			webview.loadUrl(bookinfo.getString(1)); 
			// loadUrl returns before the page is laid out, so the offset is only stored here and
			// onPageFinished scrolls to it once the page finishes.
			pageScroll=bookinfo.getInt(2);
			Toast.makeText(getBaseContext(),R.string.bibleviewer_loading_toast,Toast.LENGTH_LONG).show(); }
		bookinfo.close();
		markbook.close(); }
	
	public void saveBookmark(final int saveAt) {
		final Dialog filenamedlg=new Dialog(this);
		filenamedlg.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		// The SMS layout is reused as a name prompt: its number field becomes the bookmark name
		// box, cleared and switched to capitalised text input.
		filenamedlg.setContentView(R.layout.sendsms);
		filenamedlg.setTitle(R.string.bibleviewer_bookmarkdlg_title);
		filenamedlg.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,android.R.drawable.ic_dialog_info);
		((EditText) filenamedlg.findViewById(R.id.statssmsnumber)).setText("");
	  	((EditText) filenamedlg.findViewById(R.id.statssmsnumber)).setHint("");
	  	((EditText) filenamedlg.findViewById(R.id.statssmsnumber)).setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
	  	((Button) filenamedlg.findViewById(R.id.statssmssendbutton)).setText(R.string.bibleviewer_bookmarkdlgok_button);
		// saveAt is carried into the listener so the name dialog writes to the slot chosen in the
		// bookmarks dialog.
		filenamedlg.findViewById(R.id.statssmssendbutton).setOnClickListener(new BookmarkNameListener(this,saveAt,filenamedlg));
		filenamedlg.findViewById(R.id.statssmscancelbutton).setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	 filenamedlg.dismiss(); } });
		filenamedlg.show(); }
	
	public class BookmarkNameListener implements View.OnClickListener {
		int savePos=0;
		Context ctx;
		Dialog parent;
		
		BookmarkNameListener(Context context, int saveAt, Dialog p) {
			ctx=context;
			savePos=saveAt;
			parent=p; }
		
		public void onClick(View v) {
			String setname=((EditText) parent.findViewById(R.id.statssmsnumber)).getText().toString();
			// A blank name is stored as --- so the slot button still shows a label.
			if (setname.trim().isEmpty()) setname="---";
			// URL and scroll are taken from the WebView when OK is pressed, in the column order
			// that loadBookmark and bookmarks read back: slot, URL, scroll, name.
			DBControl bookmark=new DBControl(ctx);
			bookmark.open("biblebookmarks");
			// Insert fails if the slot already exists, so update it instead
			if (bookmark.insert("biblebookmarks", new String[]{String.valueOf(savePos),webview.getUrl(),String.valueOf(webview.getScrollY()),setname})==-1)
				bookmark.modify("biblebookmarks", savePos, new String[]{String.valueOf(savePos),webview.getUrl(),String.valueOf(webview.getScrollY()),setname});
			bookmark.close();
			parent.dismiss();
			Toast.makeText(getBaseContext(),R.string.bibleviewer_bookmarksaved_toast, Toast.LENGTH_SHORT).show(); } }
}
