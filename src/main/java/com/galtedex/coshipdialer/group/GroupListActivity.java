/*
 * Lists stored group threads of one type and creates new groups from contacts the user picks. The
 * intent extra "type" (1 or 2) sets the hint text, filters the thread query and chooses which
 * screen a tapped row opens. BackgroundQueryHandler runs the query on each resume, and again
 * whenever a ContentObserver sees QThread data change; each result is copied into Conv objects
 * held by GroupAdapter. After the picker returns, a background thread resolves the selected phone
 * rows into a ContactList, serializes it and asks Group for a thread id. Failures reach the user
 * as a toast through the mh handler.
 */
package com.galtedex.coshipdialer.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.contacts.BatchSelectContacts;
import com.galtedex.coshipdialer.mms.ContactList;
import com.galtedex.coshipdialer.mms.LogD;
import com.galtedex.coshipdialer.mms.db.QThread;
import com.galtedex.coshipdialer.mms.view.MessageBox;
import com.galtedex.coshipdialer.packet.PacketAccountLoginInfo;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.utils.Utils;
import com.galtedex.coshipdialer.widget.JoinBitmaps;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GroupListActivity extends  Activity implements View.OnClickListener{
	private static final String TAG = GroupListActivity.class.getSimpleName();
	 /**
	  * Token for the thread list query; startThreadQuery cancels any pending query with it so only
	  * the newest result reaches the adapter.
	  */
	 public static final int THread_LIST_QUERY_TOKEN = 0x100;
	ListView mGroupListV;
	 /**
	  * Each cindx_ value is the position of the same-named column in ALL_THREADS_PROJECTION, so
	  * reordering that array means updating these.
	  */
	 public static final int cindx_id = 0;
	    public static final int cindx_createtime = 1;
	    public static final int cindx_updatetime = 2;
	    public static final int cindx_msgcount = 3;
	    public static final int cindx_recipient_ids = 4;
	    public static final int cindx_snippet = 5;
	    public static final int cindx_snippet_cs = 6;
	    public static final int cindx_read = 7;
	    public static final int cindx_error = 8;
	    public static final int cindx_sid = 9;
	    public static final int cindx_convtype = 10;
	    public static final int cindx_name = 11;
	    public static final int cindx_ownerid = 12;
	    public static final int cindx_capacity = 13;
	    public static final int cindx_mute = 14;
	    /**
	     * QThread.CONTENT_URI with simple=true; startThreadQuery appends thread_type to it for
	     * each query.
	     */
	    public static final Uri ALL_THREADS__URI = QThread.CONTENT_URI.buildUpon()
                .appendQueryParameter("simple", "true").build();
	    public static final String[] ALL_THREADS_PROJECTION = {
	        "_id", "createtime", "updatetime",
	        "msgcount", "recipient_ids", "snippet",
	        "snippet_cs", "read", "error", 
	        "sid", "convtype", "name",
	        "ownerid", "capacity", "mute"
	    };
	    private static final int REQ_SEL_ECALL_PHONE = 0x100;
	    /**
	     * Filled with nine head bitmaps in onCreate and joined into every row's icon by getView.
	     */
	    ArrayList<Bitmap> mBmps = new ArrayList<Bitmap>();
	    /**
	     * Created during field initialization on the thread that constructs the activity; it turns
	     * what_create_th_error into a long toast, which lets the background worker report
	     * failures.
	     */
	    Handler mh = new Handler(){
	    	@Override
	    	public void handleMessage(Message msg) {
	    		if (msg.what == what_create_th_error) {
	    			MessageBox.longShow(getApplicationContext(),
					            R.string.newgroup_error);
	    		}
	    	};
	    };
	    protected static final int what_create_th_error = 0x100;
	    protected ContactList clist;
	    private BackgroundQueryHandler mbackQueryhandler;
	    private GroupAdapter madapter;
	    private TextView hintv;
	    /**
	     * Either 1 or 2 from the intent, defaulting to 1. It picks the hint, the thread_type
	     * filter, the screen a tapped row opens and the type passed to Group when a thread is
	     * created.
	     */
	    private  int mContype;
	    private  ImageView addv;
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.group_list_activity);
			Log.d(TAG, "====oncreate------");
			intiv();
			// Read after intiv so that hintv exists when the hint is set below; any value other
			// than 1 or 2 leaves the layout's own hint.
			mContype = getIntent().getIntExtra("type", 1);
			// Must exist before onResume starts the first query.
			mbackQueryhandler = new BackgroundQueryHandler(
					getContentResolver());
			if (mContype == 2) {
				hintv.setText(R.string.creat_group_chat);
			}else if (mContype == 1) {
				hintv.setText(R.string.creat_group_incall);
			}
			mBmps.add(BitmapFactory.decodeResource(getResources(), R.drawable.contact_head01));
			mBmps.add(BitmapFactory.decodeResource(getResources(), R.drawable.contact_head02));
			mBmps.add(BitmapFactory.decodeResource(getResources(), R.drawable.contact_head03));
			mBmps.add(BitmapFactory.decodeResource(getResources(), R.drawable.contact_head04));
			mBmps.add(BitmapFactory.decodeResource(getResources(), R.drawable.contact_head01));
			mBmps.add(BitmapFactory.decodeResource(getResources(), R.drawable.contact_head01));
			mBmps.add(BitmapFactory.decodeResource(getResources(), R.drawable.contact_head02));
			mBmps.add(BitmapFactory.decodeResource(getResources(), R.drawable.contact_head03));
			mBmps.add(BitmapFactory.decodeResource(getResources(), R.drawable.contact_head04));
			// Runs after mBmps is filled because the adapter's getView draws from it.
			intiListV();
		}
		
	    private void intiv() {
	    	mGroupListV = (ListView)findViewById(R.id.group_list);
	    	LinearLayout addBar = (LinearLayout)findViewById(R.id.addtopbar);
	    	addv = (ImageView)findViewById(R.id.addgroup);
			hintv = (TextView)findViewById(R.id.addhint);
	    	addBar.setOnClickListener(this);
	    	addv.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			Log.d(TAG, "=======onClick toadd======");
			toSelectContactList();
		}
	    
	    /**
	     * Opens the contact picker for a result; onActivityResult then reads the selection from
	     * BatchSelectContacts, not from the returned intent.
	     */
	    private void toSelectContactList() {
	    	Intent selinent = new Intent("com.galtedex.coshipdialer.contacts.SELECT_PHONE");
	    	selinent.putExtra("isFromoShare", true);
	    	selinent.putExtra("com.galtedex.coshipdialer.contacts.SELECT_ECALL_CONTACTS", 1);
	        startActivityForResult(selinent, REQ_SEL_ECALL_PHONE);
	    }

		private void intiListV() {
			madapter = new GroupAdapter(this);
			mGroupListV.setAdapter(madapter);
			// The row's tag is its ViewHolder, whose _id is the thread id set in getView, passed
			// on as thid; a type other than 1 or 2 opens nothing.
			mGroupListV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(
						AdapterView<?> parent, View v, int position,
						long id) {
					MessageBox.shortShow(getApplicationContext(), "todo");
					if (mContype == 2) {
						Intent th = new Intent(GroupListActivity.this, GroupChatActivity.class);
						th.putExtra("thid", ((ViewHolder)v.getTag())._id);
						startActivity(th);
					}else if (mContype == 1) {
						Intent th = new Intent(GroupListActivity.this, GroupDetailActivity.class);
						th.putExtra("thid", ((ViewHolder)v.getTag())._id);
						startActivity(th);
					}
				}
			});
			Uri uri = QThread.CONTENT_URI;
			// Watches QThread.CONTENT_URI and its descendants so any thread change re-runs the
			// query; onDestroy removes this observer.
			getContentResolver().registerContentObserver(uri, true, ob);
		}

		/**
		 * Field initializers run before onCreate, so mbackQueryhandler is still null when this
		 * observer is built.
		 */
		ContentObserver ob = new ContentObserver(mbackQueryhandler){
			@Override
			public void onChange(boolean selfChange) {
				Log.d(TAG, "=========onchange===="+selfChange);
				startQuery();
			};
		};
		
		private void startQuery() {
			 startThreadQuery(THread_LIST_QUERY_TOKEN);
		}
		
		private void startThreadQuery(int token) {
			 String[] projection = ALL_THREADS_PROJECTION;
		     // With mContype 2, for example, the query URI is ALL_THREADS__URI plus thread_type=2.
		     Uri conversationUri = ALL_THREADS__URI.buildUpon()
		    		 .appendQueryParameter("thread_type", ""+mContype).build();
		     
		        // Dropping a pending query that has the same token stops an older result from
		        // overwriting a newer one.
		        mbackQueryhandler.cancelOperation(token);
		        try {
					// The token doubles as the cookie; no selection, arguments or sort order are
					// given, so the provider's default order applies.
					mbackQueryhandler.startQuery(token, token,
					        conversationUri,
					        projection, null, null, null);
		        } catch (SQLiteException e) {
		            LogD.log("##### startMsgListQuery: conversationUri is null, bail!");
		        }
		}
		
		
		@Override
		protected void onRestart() {
			super.onRestart();
		}
		
		@Override
		protected void onStart() {
			super.onStart();
		}
		
		@Override
		protected void onResume() {
			super.onResume();
			MobclickAgent.onResume(this);
			// Requeries on every resume, so groups created or changed while another screen was on
			// top appear.
			startQuery();
		}
		
		@Override
		protected void onPause() {
			super.onPause();
			MobclickAgent.onPause(this);
		}

		@Override
		protected void onDestroy() {
			getContentResolver().unregisterContentObserver(ob);
			super.onDestroy();
		}
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			 // Only a successful result from the picker is processed; a cancelled pick or any
			 // other request code changes nothing.
			 if (REQ_SEL_ECALL_PHONE == requestCode) {
				 if (resultCode == Activity.RESULT_OK) {
					 processPickResultAll(data);
				 }
			 }else {
				 Log.d(TAG, "===== req no handle==="+requestCode);
			} 
		}


		private void processPickResultAll(Intent data) {
			// The selection comes from the picker's static map; keySet is a live view of that map,
			// and the worker thread below iterates it.
			Set<String> selectedIds = BatchSelectContacts.allSelectedContacts.keySet();
		        // Counted once here to size the uri array; for example, three selected keys give
		        // an array of three Phone URIs.
		        final int recipientCount = selectedIds.size();

		        // Created on the UI thread, so the delayed show and the dismiss below both run
		        // there.
		        final Handler handler = new Handler();
		        // Show "adding recipients" progress dialog with delay
		        final ProgressDialog progressDialog = new ProgressDialog(this);
		        progressDialog.setTitle(getText(R.string.pick_too_many_recipients));
		        progressDialog.setMessage(getText(R.string.adding_recipients));
		        progressDialog.setIndeterminate(true);
		        progressDialog.setCancelable(false);

		        final Runnable showProgress = new Runnable() {
		            public void run() {
		                progressDialog.show();
		            }
		        };

		        // The dialog appears only if the work takes longer than PROGRESS_DELAY_MS, because
		        // the finally block removes this callback when the work ends sooner.
		        handler.postDelayed(showProgress, PROGRESS_DELAY_MS);

		        // Perform database work in background
		        new Thread(new Runnable() {
		            private boolean end;

		            public void run() {
		                try {
		                		int i = 0;
		                		 Uri [] newuris = new Uri[recipientCount];
		                		 Iterator<String> it = selectedIds.iterator();
		                		 while (it.hasNext()) {
		                			 String id = it.next();
		                			 // A key that is not a number throws NumberFormatException,
		                			 // and the catch below reports the error.
		                			 newuris[i++] = ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, Integer.parseInt(id));
		                		 }
							// Blocks the worker thread while the contact list is built from the
							// URIs, which is why this work runs off the UI thread.
							clist= ContactList.blockingGetByUris(newuris);
							end = true;
							Log.d(TAG, "===getc end====");
							PacketAccountLoginInfo pk = NetUtils.getAccountLoginInfo();
							// An account id of -1 or below makes this throw, which sends control
							// to the catch and its error toast.
							if (pk.lAccount <= -1) {
								Log.e(TAG, "==local error==="+pk);
								handler.removeCallbacks(showProgress);
								throw new RuntimeException(" getlocal error");
							}
							String local = NetUtils.getPhoneNumber(pk.lAccount);
							Log.d(TAG, "==local ==="+local);
							if (mContype == 2) {
								// A group is created only when more than one contact resolves;
								// picking a single contact creates nothing. The serialized list
								// and the account id as text go to Group.getOrCreateThreadId.
								if (clist != null && clist.size() > 1) {
									String s = clist.serialize();
									long id = Group.getOrCreateThreadId(GroupListActivity.this, s, mContype, pk.lAccount+"");
									Log.d(TAG, "===create id==="+id);
								}else {
									Log.d(TAG, "===create not===");
								}
			            	}else if (mContype == 1) {
			            		// Same creation path as type 2, with type 1 passed instead.
			            		if (clist != null && clist.size() > 1) {
									String s = clist.serialize();
									long id = Group.getOrCreateThreadId(GroupListActivity.this, s,mContype, pk.lAccount+"");
									Log.d(TAG, "===create id==="+id);
								}
							}
		            	} catch (Exception e) {
							e.printStackTrace();
							mh.sendEmptyMessage(what_create_th_error);
						}finally{
		                    // Cancels a show that has not fired yet, then posts the dismiss; since
		                    // both go through the same UI handler, a show that already ran is
		                    // dismissed after it.
		                    handler.removeCallbacks(showProgress);
		                    // The dialog may already be visible; close it on the UI thread
		                    handler.post(new Runnable() {
		                        public void run() {
		                            if (progressDialog.isShowing()) {
		                                progressDialog.dismiss();
		                            }
		                        }
		                    });
		                }
		            }
		        }).start();
		}

		private static final boolean LogDebug = true;
	    /**
	     * Milliseconds to wait before the progress dialog appears.
	     */
	    private static final int PROGRESS_DELAY_MS = 1000;

		
		/**
		 * Its callbacks run on the looper of the thread that created it, the UI thread in
		 * onCreate, so they can update the adapter directly.
		 */
		private final class BackgroundQueryHandler extends AsyncQueryHandler {
	        public BackgroundQueryHandler(ContentResolver contentResolver) {
	            super(contentResolver);
	        }

	        @Override
	        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
	            switch (token) {
				case THread_LIST_QUERY_TOKEN:
					 // A null cursor leaves the current list unchanged.
					 if (cursor != null) {
						 Log.d(TAG, "==cursor=="+cursor.getCount());
						 // The adapter copies every row into a Conv, so the cursor can be closed
						 // right after.
						 madapter.updateData(cursor);
						 cursor.close();
					 }else {
						 Log.d(TAG, "==cursor null==");
					}
					break;

				default:
					break;
				}
	        };
	 
	        
	        @Override
	        protected void onDeleteComplete(int token, Object cookie, int result) {
	            super.onDeleteComplete(token, cookie, result);
	        } 
	    }
		
		/**
		 * Row views cached via setTag; _id carries the thread id that the item click listener
		 * reads.
		 */
		class ViewHolder {
			ImageView mImage;
			TextView mTitle;
			TextView mDetial;
			TextView mtimeView;
			public long _id;
		}
		
		class GroupAdapter extends BaseAdapter {
			public List<Conv> ConvLIst = new ArrayList<Conv>();
			Context mContext;
			LayoutInflater mLayoutInflater;

			public GroupAdapter(Context c) {
				mContext = c;
				mLayoutInflater = (LayoutInflater) mContext
						.getSystemService(LAYOUT_INFLATER_SERVICE);
			}

			/**
			 * Rebuilds the list from scratch; with an empty cursor, moveToFirst fails, isAfterLast
			 * is true and the list stays empty.
			 */
			public void updateData (Cursor cur){
				ConvLIst.clear();
				cur.getCount();
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					ConvLIst.add(new Conv(cur));
					cur.moveToNext();
				}
				notifyDataSetChanged();
			}

			@Override
			public int getCount() {
				return ConvLIst.size();
			}

			@Override
			public Object getItem(int position) {
				return ConvLIst.get(position);
			}

			@Override
			public long getItemId(int position) {
				// Row ids are thread ids.
				return ConvLIst.get(position).id;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The fresh holder is discarded when a recycled row supplies its cached one.
				ViewHolder vh = new ViewHolder();
				if (convertView == null) {
					convertView = mLayoutInflater.inflate(
							R.layout.group_list_item, parent, false);
					vh.mImage = (ImageView) convertView
							.findViewById(R.id.icon);
					vh.mtimeView  = (TextView)convertView.findViewById(R.id.grouptime);
					vh.mTitle = (TextView) convertView.findViewById(R.id.title);
					vh.mDetial = (TextView) convertView.findViewById(R.id.summary);
					convertView.setTag(vh);
				} else {
					vh = (ViewHolder) convertView.getTag();
				}
				
				Conv conv = ConvLIst.get(position);
				// The icon is rebuilt from all bitmaps in mBmps on every bind, at 140 by 140.
				vh.mImage.setImageBitmap(JoinBitmaps.createBitmap(140, 140, mBmps));
				// The time text is a fixed prefix followed by conv.updateDate as formatted by
				// Utils.formetTime.
				vh.mtimeView.setText("\u02b1\ufffd\u48fa"+ Utils.formetTime(getResources(), conv.updateDate));
				vh.mTitle.setText("Group:"+conv.id+",count="+conv.msgcount);
				vh.mDetial.setText("snipt="+conv.snipt+",\n"+conv.toString());
				// Stored so the item click listener can open this thread.
				vh._id = ConvLIst.get(position).id;
				return convertView;
			}
		}
	}
