/*
 * Shows the user's saved favorite web pages as a grid of thumbnails read from the app's content
 * provider, and opens a tapped favorite in WebViewActivity or deletes a long-pressed one after
 * confirmation. onCreate builds the views, then init opens the favorites cursor, wires the adapter
 * and listeners and registers a content observer that requeries that cursor whenever data under
 * the favorites URI changes. Each resume forwards any link left in the shared
 * Parameter.outerFileLink to the matching activity. Both onResume and onConfigurationChanged set
 * the grid's column count from the screen orientation.
 */
package com.zendavel.com.qgetpro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavel.com.qgetpro.addtaskurl.AddTaskUrlActivity;
import com.zendavel.com.qgetpro.contentprovider.QGProvider;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.com.qgetpro.utility.SlideMenuView;
import com.zendavel.com.qgetprotablet.R;

import java.nio.ByteBuffer;
import java.util.Locale;

public class GuideActivity extends QgetSlideMenuActivity {
	/**
	 * Values stored under the curView bundle key when starting WebViewActivity; curView and
	 * webLink are the bundle key names.
	 */
	protected final static String View_Browser = "Browser";
	protected final static String View_Favorite = "Favorite";
	protected final static String View_BTSearch = "BTSearch";
	protected final static String View_Ds = "Ds";
	protected final static String curView= "curView";
	protected final static String webLink= "webLink";
	Context m_context				= null;
	private View slideMenuLayout 	= null;
	
	private GridView mfavoriteGridView = null;	
	private Cursor m_favoritecur				= null;
	private MyFavoriteAdapter m_favoriteadapter = null;
	private MyFavoriteObserver m_favoriteobserver 	= null;
	private LinearLayout slide_btn			= null;
	private GlobalSettingsApplication settings = null;
	private TextView notiTextView = null;
	/**
	 * Width and height in pixels of each rebuilt thumbnail; an ARGB_8888 pixel takes 4 bytes, so a
	 * full 200x200 thumbnail is 160,000 bytes.
	 */
	protected final static int Favorite_Size	= 200;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_layout);    		        
        m_context = this;
        findViews();
        // init must follow findViews because it dereferences slide_btn and mfavoriteGridView.
        init(); 
        
        // Runs after init, so any provider change these calls cause reaches the observer
        // registered there and refreshes the grid.
        DBUtilityAP.updateFavoriteTaskInfo(m_context, "Youtube", "http://m.youtube.com/home");
        DBUtilityAP.updateFavoriteTaskInfo(m_context, "Google", getGoogleUrlByLanguage());
	}
	
	@Override
	public void onResume(){
		super.onResume();		
		if(Parameter.outerFileLink != null){
			if( (Parameter.outerFileLink.indexOf("ftp://") == 0) || (Parameter.outerFileLink.indexOf("ftps://") == 0) ){		    	
				Intent m_intent = new Intent(m_context, WebViewActivity.class);	
	            Bundle bundle   = new Bundle();
	            m_intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	            m_intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	            bundle.putString("sessionId", settings.getAuthId());
	            bundle.putString(curView, View_Ds);
	            m_intent.putExtras(bundle);	                  
	            m_context.startActivity(m_intent);
	            
	            // Started after WebViewActivity, so AddTaskUrlActivity is placed above it and
	            // receives the ftp link under the webLink key.
	            Intent m_intent1 = new Intent(m_context, AddTaskUrlActivity.class);	
	            Bundle bundle1   = new Bundle();
	            m_intent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	            bundle1.putString(webLink, Parameter.outerFileLink);
	            m_intent1.putExtras(bundle1);	                  
	            m_context.startActivity(m_intent1);
	            
		    }else{							
				Intent m_intent = new Intent(m_context, WebViewActivity.class);	
	            Bundle bundle   = new Bundle();
	            m_intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	            bundle.putString("sessionId", settings.getAuthId());
	            bundle.putString(curView, View_Browser);
	            bundle.putString(webLink, Parameter.outerFileLink);
	            m_intent.putExtras(bundle);	                  
	            m_context.startActivity(m_intent);		
		    }
		}
		// Landscape gets 4 columns and portrait 2; any other orientation value leaves the current
		// column count unchanged.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{		
			mfavoriteGridView.setNumColumns(4);
		}
		else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{		
			mfavoriteGridView.setNumColumns(2);					
		}
	}
	
	/**
	 * Releases what init acquired, the observer registration and the favorites cursor; both are
	 * assumed non-null, so init must have run.
	 */
	public void onDestroy(){
		getContentResolver().unregisterContentObserver(m_favoriteobserver);
		m_favoritecur.close();
	    super.onDestroy();
	}
	
	private void findViews(){
		// Built here but only attached as the sliding menu's behind view at the end of init.
		slideMenuLayout = new SlideMenuView(this).getView();
		
		mfavoriteGridView					= (GridView)findViewById(R.id.guide_FavoriteGridView);		
		slide_btn							= (LinearLayout)findViewById(R.id.guide_slide_btn);
		notiTextView = (TextView) findViewById(R.id.badgeNum);
	}
	
	private void init(){		
		settings = (GlobalSettingsApplication)getApplication(); 
		slide_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();				
			}
		});							
		// This one cursor stays open for the activity's lifetime: the adapter reads it, the
		// observer requeries it, onDestroy closes it.
		m_favoritecur = getFavoriteTaskInfoData();
		m_favoriteadapter = new MyFavoriteAdapter(m_context,m_favoritecur);
		mfavoriteGridView.setAdapter(m_favoriteadapter);	
		
		mfavoriteGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{				
				// The tag was attached by bindView and carries the URL and row id of the favorite
				// shown in this cell.
				MyFavoriteViewTag myFavoriteViewTag = (MyFavoriteViewTag)view.getTag();
				String weblink = myFavoriteViewTag.UrlText;
				
				Intent m_intent = new Intent(m_context, WebViewActivity.class);	
	            Bundle bundle   = new Bundle();
	            m_intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	            bundle.putString("sessionId", settings.getAuthId());
	            bundle.putString(curView, View_Browser);
	            bundle.putString(webLink, weblink);
	            m_intent.putExtras(bundle);	                  
	            m_context.startActivity(m_intent);		
			}
		});
		
		mfavoriteGridView.setOnItemLongClickListener(new GridView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{	
				final MyFavoriteViewTag myFavoriteViewTag = (MyFavoriteViewTag)view.getTag();
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
				dialog.setTitle(getResources().getString(R.string.delete));
				dialog.setMessage(getResources().getString(R.string.confrimDelete)); 
				dialog.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener(){
			          public void onClick(DialogInterface dialog, int which) {
							// The task only deletes the row; the grid is refreshed by
							// MyFavoriteObserver if the provider reports the change on the
							// favorites URI.
							new FavoriteDelete(myFavoriteViewTag.id).execute();				            
			          }
			    });    
				dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
			          public void onClick(DialogInterface dialog, int which) {										            
			          }
			    });
				dialog.show();			
						
				// Returning true consumes the long press, so the item click listener does not also
				// open the page.
				return true;
	      	
			}
		});
		
		registerFavoriteContentObserver();				
		setBehindContentView(slideMenuLayout);			
	}		
	
    private void registerFavoriteContentObserver() {
    	m_favoriteobserver = new MyFavoriteObserver();
    	// Passing true also reports changes on URIs below uriFavoriteweb, not just that exact URI.
    	getContentResolver().registerContentObserver(QGProvider.uriFavoriteweb, true, m_favoriteobserver);       
    }        
    
	public Cursor getFavoriteTaskInfoData(){    
    	// Favorite_id is aliased to _id because CursorAdapter requires a column named _id; the SQL
    	// text is appended to the provider's raw-query URI.
    	String sql = "SELECT *, Favorite_id AS _id " + " from " + "FavoriteWeb";
        Uri url = Uri.parse(QGProvider.uriRawQuery + sql);
        return m_context.getContentResolver().query(url, null, null, null, null);
	}
	
    /**
     * Shows a non-cancelable spinner, deletes one favorite row off the main thread, then dismisses
     * the spinner; its parameters and return value are not used.
     */
    public class FavoriteDelete extends AsyncTask<Integer, Integer, Integer> {    	
    	private String m_id = null;
    	ProgressDialog mDialog = null;
    	
    	public FavoriteDelete(int id){
    		// Kept as text for building the filter, so id 7 yields "Favorite_id = 7".
    		m_id = Integer.toString(id);
    	}
    	
		protected void onPreExecute() {
			
			mDialog = new ProgressDialog(m_context);			
			mDialog.setMessage(getResources().getString(R.string.deleting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
		protected Integer doInBackground(Integer... params) {
			String filter = null;			
			filter = "Favorite_id" + " = "+m_id;				
			DBUtilityAP.deleteFavoriteInfoTable(m_context, filter); 			
			return 0;
		}
		protected void onProgressUpdate(Integer... progress) {
			return;
		}		
		protected void onPostExecute(Integer result) {
			mDialog.dismiss();
			return;
		}
    }	
    
    /**
     * newView inflates an empty grid cell and bindView fills it from the cursor's current row, so
     * recycled cells are refilled rather than re-inflated.
     */
    private class MyFavoriteAdapter extends CursorAdapter{
    	public MyFavoriteAdapter(Context context, Cursor c) {
			super(context, c);
		}
    	
    	@Override
	    protected void onContentChanged() {
    		super.onContentChanged();
    	}
    	
    	@Override
		public void bindView(View view, Context context, Cursor cursor){
    		ImageView iv 		= (ImageView)view.findViewById(R.id.favorite_image);
    		TextView tv  			= (TextView)view.findViewById(R.id.favorite_text);
    		
    		// Columns are looked up by name on every bind, so they must match the FavoriteWeb
    		// table's column names.
    		int fId = cursor.getInt(cursor.getColumnIndex("Favorite_id"));
    		String fTitle = cursor.getString(cursor.getColumnIndex("Favorite_Web_Name"));
    		String fUrl = cursor.getString(cursor.getColumnIndex("Favorite_Web_Url"));
    		byte[] thumb = cursor.getBlob(cursor.getColumnIndex("Favorite_Thumbnail"));
    		
    		// Thumbnails are stored as raw ARGB pixel data
    		Bitmap bmp = Bitmap.createBitmap(Favorite_Size, Favorite_Size, Bitmap.Config.ARGB_8888);    		
    		// The buffer is sized to the blob and rewound so copying starts at byte 0; a
    		// 160,000-byte blob fills all 200x200 pixels.
    		ByteBuffer mBuffer = ByteBuffer.allocate(thumb.length);
    		mBuffer.put(thumb);
    		mBuffer.rewind();
    		bmp.copyPixelsFromBuffer(mBuffer);
    		    		
    		tv.setText(fTitle);
    		iv.setImageBitmap(bmp);
    		
    		MyFavoriteViewTag myFavoriteViewTag = new MyFavoriteViewTag();
    		myFavoriteViewTag.UrlText = fUrl;
    		myFavoriteViewTag.id = fId;
    		
    		// The tag is replaced on each bind because a recycled cell may have shown a different
    		// favorite before.
    		view.setTag(myFavoriteViewTag);
    	}
    	
    	@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent){
			final LayoutInflater inflater = LayoutInflater.from(context);
			
			return inflater.inflate(R.layout.favorite_grid_item, parent, false);
		}
    }
    
    /**
     * Per-cell data the click listeners need: the page URL to open and the row id to delete.
     */
    class MyFavoriteViewTag{
    	String UrlText;
    	int id;
    }
    
	public class MyFavoriteObserver extends ContentObserver{
		public MyFavoriteObserver(){
			// The Handler binds to the creating thread's looper; this observer is created from
			// onCreate on the main thread, so onChange and refresh run there too.
			super(new Handler());
		}
		@Override
		public void onChange(boolean selfChange){
			super.onChange(selfChange);				
			refresh();
		}
		
		private void refresh(){
			// Skips the refresh once onDestroy has closed the cursor or before init has created
			// it.
			if(m_favoritecur!=null&&!m_favoritecur.isClosed()){
				// requery re-runs the original query on the same cursor, and notifyDataSetChanged
				// makes the grid rebind its cells from the new rows.
				m_favoritecur.requery();						        	                	               
				m_favoriteadapter.notifyDataSetChanged();
			}						        
		}
    }	        
	
	/**
	 * Chooses the Google home page's hl parameter from the default locale: "zh" with a country
	 * other than CN gives zh_TW (for example zh-HK), zh-CN gives zh_CN, each listed language code
	 * maps to itself (de gives hl=de), and any unlisted language falls back to hl=en.
	 */
	public static String getGoogleUrlByLanguage(){
		String language = Locale.getDefault().getLanguage(); 
		String url = "https://www.google.com/?hl=en";
		if (language.equals("zh_TW")){
			url = "https://www.google.com/?hl=zh_TW";
		}
		else if (language.equals("zh") && !Locale.getDefault().getCountry().equals("CN")){
			// zh_TW
			url = "https://www.google.com/?hl=zh_TW";
		}
		else if (language.equals("zh")){
			// zh_CN
			url = "https://www.google.com/?hl=zh_CN";
		}
		else if (language.equals("ar")){
			// ar
			url = "https://www.google.com/?hl=ar";
		}
		else if (language.equals("ca")){
			// ca
			url = "https://www.google.com/?hl=ca";
		}
		else if (language.equals("da")){
			// da
			url = "https://www.google.com/?hl=da";
		}
		else if (language.equals("de")){
			// de
			url = "https://www.google.com/?hl=de";
		}
		else if (language.equals("el")){
			// el
			url = "https://www.google.com/?hl=el";
		}
		else if (language.equals("es")){
			// es
			url = "https://www.google.com/?hl=es";
		}
		else if (language.equals("fi")){
			// fi
			url = "https://www.google.com/?hl=fi";
		}
		else if (language.equals("fr")){
			// fr
			url = "https://www.google.com/?hl=fr";
		}
		else if (language.equals("hu")){
			// hu
			url = "https://www.google.com/?hl=hu";
		}
		else if (language.equals("it")){
			// it
			url = "https://www.google.com/?hl=it";
		}
		else if (language.equals("ja")){
			// ja
			url = "https://www.google.com/?hl=ja";
		}
		else if (language.equals("ko")){
			// ko
			url = "https://www.google.com/?hl=ko";
		}
		else if (language.equals("nb")){
			// nb
			url = "https://www.google.com/?hl=nb";
		}
		else if (language.equals("nl")){
			// nl
			url = "https://www.google.com/?hl=nl";
		}
		else if (language.equals("pl")){
			// pl
			url = "https://www.google.com/?hl=pl";
		}
		else if (language.equals("pt")){
			// pt
			url = "https://www.google.com/?hl=pt";
		}
		else if (language.equals("ro")){
			// ro
			url = "https://www.google.com/?hl=ro";
		}
		else if (language.equals("ru")){
			// ru
			url = "https://www.google.com/?hl=ru";
		}
		else if (language.equals("sv")){
			// sv
			url = "https://www.google.com/?hl=sv";
		}
		else if (language.equals("th")){
			// th
			url = "https://www.google.com/?hl=th";
		}
		else if (language.equals("tr")){
			// tr
			url = "https://www.google.com/?hl=tr";
		}
		return url;
	}
	
	/**
	 * Applies the same 4-or-2 column rule as onResume when the orientation changes while this
	 * activity instance stays alive.
	 */
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{		
			mfavoriteGridView.setNumColumns(4);
		}
		else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{		
			mfavoriteGridView.setNumColumns(2);					
		}		
	}
}
