/*
 * Runs content-provider queries on a background task and hands the resulting cursors to a
 * listener, refreshing them when the observed URIs change. Callers first describe each query slot
 * with initInfo and startQuerySelectionAndArg, then call registerContentObserver or
 * addRefreshHandlerIndex. Change notifications are debounced through refreshHandler, which queues
 * the changed slot indexes into lastUriUpdates and posts QUERY to mRefreshHandler. mRefreshHandler
 * starts one QueryTask at a time and retries later while a task is still running. onPause,
 * onResume and onDestroy gate notifications and release cursors.
 */
package com.galtedex.coshipdialer.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.widget.Loading;

import java.util.LinkedList;

public class QueryBase {
	public static final int UPDATE_TIME = 150;
	
	/**
	 * Held by doInBackground for the whole query loop, so two tasks never replace cursors at the
	 * same time.
	 */
	private Object lockObject = new Object();
	
	private Context mContext;
	
	private QueryBasetListener mQueryBasetListener;
	
	private Uri[] uris;
	private String[][] projections;
	private String[] selections;
	private String[][] selectionArgss;
	private String[] sortOrders;
	private int[] emptyStringIds;
	private Cursor[] mCursors;
	/**
	 * Holds the cursor each query replaced, so the old one stays open until stopLoading closes it
	 * after the listener has the new ones.
	 */
	private Cursor[] mCursorsTemp;
	public int mCursorCount;
	private Loading[] loadings;
	
	/**
	 * Slot indexes tied to the content observer; a change notification refreshes each of them.
	 */
	private LinkedList<Integer> uriUpdates = new LinkedList<Integer>();
	
	public QueryBase(Context context,String LoadingStart){
		this.mContext = context;
	}
	
	public void setQueryBasetListener(QueryBasetListener mQueryBasetListener){
		this.mQueryBasetListener = mQueryBasetListener; 
	}
	
	/**
	 * uris must already be set, because each index is looked up in it; every URI shares the one
	 * observer, so any change refreshes every registered slot.
	 */
	public void registerContentObserver(int[] registerContentObserverIndexs){
		uriUpdates.clear();
		for(int index : registerContentObserverIndexs){
			uriUpdates.add(index);
			mContext.getContentResolver().registerContentObserver(uris[index], true, mContentObserver );
		}
		
	}
	
	public interface QueryBasetListener{
		public void onCursorChange(int index);
		public void afterSelect(Cursor[] results);
	}
	
	private ContentObserver mContentObserver = new ContactsContentObserver();
	private LinkedList<Integer> lastUriUpdates = new LinkedList<Integer>();
	/**
	 * Debounced by message 0: each new change pushes the refresh back by UPDATE_TIME ms, and while
	 * MainActivity.scrooling is set it keeps rescheduling itself instead of querying.
	 */
	private Handler refreshHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            if(!MainActivity.scrooling){
        		for (Integer index : uriUpdates) {
        			if(!lastUriUpdates.contains(index)){
        				lastUriUpdates.add(index);
        			}
        			mQueryBasetListener.onCursorChange(index);
    			}
        		
        		mRefreshHandler.removeMessages(QUERY);
        		mRefreshHandler.sendEmptyMessage(QUERY);
        		// Raising queryIndex tells a task that is already running that new work arrived,
        		// so its onPostExecute keeps the queue.
        		queryIndex ++;
            }else{
            	refreshHandler.removeMessages(0);
            	refreshHandler.sendEmptyMessageDelayed(0, UPDATE_TIME);
            }
            
        }
    };

    private class ContactsContentObserver extends ContentObserver {
        public ContactsContentObserver() {
            // The Handler is created on the constructing thread, so onChange is delivered on that
            // thread's looper.
            super(new Handler());
        }
        
        @Override
        public void onChange(boolean selfChange) {
        	 if(!paused){
        		
        	    	refreshHandler.removeMessages(0);
        	    	refreshHandler.sendEmptyMessageDelayed(0, UPDATE_TIME);
        	 }else{
        		 // A change while paused is only remembered; onResume replays it once.
        		 changed = true;
        	 }
        }
        
       
	}
    
    boolean paused = false;
    boolean changed = false;
    public void onResume(){
    	paused = false;
    	if(changed){
    		mContentObserver.onChange(false);
    		changed = false;
    	}
    }
    
    /**
     * Queues one slot for an immediate re-query without waiting for a content change; duplicates
     * are ignored.
     */
    public void addRefreshHandlerIndex(Integer refreshIndex){
    	if(!lastUriUpdates.contains(refreshIndex)){
    		lastUriUpdates.add(refreshIndex);
		}
    	
    	mRefreshHandler.removeMessages(QUERY);
    	mRefreshHandler.sendEmptyMessage(QUERY);
    	queryIndex ++;
    }
    
    public void addRefreshHandlerIndex(Integer[] refreshIndexss){
    	for (Integer refreshIndex : refreshIndexss) {
    		// Null entries are skipped, so a partly filled array is accepted.
    		if(refreshIndex != null && !lastUriUpdates.contains(refreshIndex)) 
    			lastUriUpdates.add(refreshIndex);
		}
    	
    	mRefreshHandler.removeMessages(QUERY);
    	mRefreshHandler.sendEmptyMessage(QUERY);
    	queryIndex ++;
    }
    
    public void onPause(){
    	paused = true;
    }
    
    boolean destroyed = false;
    /**
     * Cursors that a running task is still swapping in are closed by its onPostExecute, which
     * checks destroyed.
     */
    public void onDestroy(){
    	destroyed = true;
    	refreshHandler.removeCallbacksAndMessages(null);
    	mRefreshHandler.removeCallbacksAndMessages(null);
    	mContext.getContentResolver().unregisterContentObserver(mContentObserver);
    	if(mCursors != null && mCursors.length > 0){
			for (Cursor mCursor : mCursors) {
				if(mCursor != null && !mCursor.isClosed()){
					mCursor.close();
				}
			}
		}
    }
    
    private static void closeCursors(Cursor[] cursors){
    	if(cursors == null) return;
    	for (Cursor cursor : cursors) {
    		if(cursor != null && !cursor.isClosed()){
    			cursor.close();
    		}
    	}
    }
    
    public void onCreat(){
    	
    }
    
    /**
     * Single-slot form: every field becomes a one-element array at index 0. Selections are not set
     * here, so a startQuerySelectionAndArg call is still needed before a query.
     */
    public void initInfo(Uri uri,String[] projection,String sortOrder,Loading loading,int emptyStringId){
    	this.mCursorCount = 1;
    	mCursors = new Cursor[1];
    	mCursorsTemp = new Cursor[1];
    	uris = new Uri[]{uri};
    	projections = new String[][]{projection};
    	sortOrders = new String[]{sortOrder};
    	loadings = new Loading[]{loading};
    	emptyStringIds  = new int[]{emptyStringId};
    }
    
    public void initInfo(int count,Uri[] uris,String[][] projections,String[] sortOrders,Loading[] loadings,int[] emptyStringIds){
    	this.mCursorCount = count;
    	// A negative count leaves the cursor arrays as they were.
    	if(count >= 0){
    		mCursors = new Cursor[count];
    		mCursorsTemp = new Cursor[count];
    	}
    	
    	this.uris = uris;
    	this.projections = projections;
    	this.sortOrders = sortOrders;
    	this.loadings = loadings;
    	this.emptyStringIds = emptyStringIds;
    }
    
    public void initUris(Uri[] uris){
    	this.uris = uris;
    }
    
    public void startQuerySelectionAndArg(String[] selections,String[][] selectionArgss){
    	this.selections = selections;
    	this.selectionArgss = selectionArgss;
    }
    
    public void startQuerySelectionAndArg(String selection,String[] selectionArgs){
    	this.selections = new String[]{selection};
    	// Arguments are dropped when the selection is null, since there are no placeholders for
    	// them to fill.
    	this.selectionArgss = new String[][]{(selection == null ? null : selectionArgs)};
    }
    
    public void startQuerySelectionAndArg(String selection){
    	this.selections = new String[]{selection};
    	this.selectionArgss = new String[][]{null};
    }
    
    public void startLoading(){
    	for (int i = 0; i < mCursorCount;i++ ) {
    		if(loadings[i] != null){
    			loadings[i].startLoading();
    		}
		}
    }
    
    public void stopLoading(){
    	for (int i = 0; i < mCursorCount;i++ ) {
    		if(loadings[i] != null){
    			// The empty flag is true for a missing, closed or zero-row cursor, so the Loading
    			// view can show the slot's empty text.
    			loadings[i].stopLoading((mCursors[i] == null || mCursors[i].isClosed()) ? true : (mCursors[i].getCount() == 0), mContext.getResources().getString(emptyStringIds[i]));
    		}
    		
    		if(mCursorsTemp[i] != null && !mCursorsTemp[i].isClosed()){
    			mCursorsTemp[i].close();
    		}
		}
    	
    	if(mQueryBasetListener != null){
    		mQueryBasetListener.afterSelect(mCursors);
    	}
    }
    
    public static final int QUERY = 2;
    private int queryIndex = 0;
    /**
     * Only one QueryTask runs at a time: while isQuering is set, or when execute throws, the
     * request is re-posted after UPDATE_TIME ms and queryIndex is raised.
     */
    private Handler mRefreshHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	removeMessages(QUERY);
        	if(!isQuering){
        		try{
        			new QueryTask().execute(queryIndex);
        		}catch (Exception e) {
        			e.printStackTrace();
        			mRefreshHandler.removeMessages(QUERY);
                	mRefreshHandler.sendEmptyMessageDelayed(QUERY, UPDATE_TIME);
                	queryIndex ++;
				}
        	}else{
        		mRefreshHandler.removeMessages(QUERY);
            	mRefreshHandler.sendEmptyMessageDelayed(QUERY, UPDATE_TIME);
            	queryIndex ++;
        	}
        }
    };
    
    boolean isQuering = false;
    
    private class QueryTask extends AsyncTask<Integer, Object, Object> {
    	private static final String TAG = "QueryTask";
    	private LinkedList<Integer> indexes;
    	private int startQueryIndex;

		@Override
		protected void onPreExecute() {
			// Snapshots the queue and queryIndex on the UI thread, so later additions go to the
			// next run and not this one.
			indexes = new LinkedList<Integer>(lastUriUpdates);
			startQueryIndex = queryIndex;
			startLoading();
		}
		
		@Override
		protected String doInBackground(Integer... params) {
			synchronized(lockObject)
			{
				isQuering = true;
				
				if(indexes.size() > 0){
					for (int i = 0;i < indexes.size();i++) {
						Integer index = indexes.get(i);
						try {
							Cursor cursor = mContext.getContentResolver().query(uris[index],projections[index],selections[index],selectionArgss[index],sortOrders[index]);
							if(mCursors[index] != null && !mCursors[index].isClosed()){
		    					mCursorsTemp[index] = mCursors[index];
		    				}
							// If the query throws, the slot keeps its previous cursor and the loop
							// continues with the next index.
							mCursors[index] = cursor;
						} catch (Exception e) {
							e.printStackTrace();
							Log.d(TAG, "=======query error");
						}
					}
				}
				
				// The queue is cleared in onPostExecute, on the UI thread.
				
				return null;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			if(destroyed){
				closeCursors(mCursors);
				closeCursors(mCursorsTemp);
				isQuering = false;
				return;
			}
			// Example: the task starts with queryIndex 3 and a request during the query raises it
			// to 4, so the queue is kept for the pending QUERY; only an unchanged index clears it.
			if(startQueryIndex == queryIndex){
				lastUriUpdates.clear();
			}
			
			try{
				stopLoading();
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			isQuering = false;
		}
	}
}
