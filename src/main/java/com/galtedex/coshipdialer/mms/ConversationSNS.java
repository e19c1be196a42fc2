/*
 * Takes images shared into the app by ACTION_SEND or ACTION_SEND_MULTIPLE and sends each one as a
 * picture message to contacts the user picks. onCreate puts the shared Uris in ulist and stores
 * the first Uri's scheme in currentScheme, then opens a contact picker. A picker result of OK
 * loads the chosen contacts into clist on a worker thread and posts mToConfirmDialog, which opens
 * SendConfirmAct. A confirmation of OK starts another worker that builds and sends one message per
 * contact and image, then posts WHAT_FINISH to close the screen. A cancel at either step, or an
 * input that is not accepted, finishes the activity.
 */
package com.galtedex.coshipdialer.mms;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.contacts.BatchSelectContacts;
import com.galtedex.coshipdialer.mms.db.QThread;
import com.galtedex.coshipdialer.mms.free.NetmsgSenderFree;
import com.galtedex.coshipdialer.mms.transaction.Conversation;
import com.galtedex.coshipdialer.mms.transaction.MmsModule;
import com.galtedex.coshipdialer.mms.view.IconLayout;
import com.galtedex.coshipdialer.mms.view.MediaLayout;
import com.galtedex.coshipdialer.mms.view.RecordButton;
import com.galtedex.coshipdialer.packet.PacketMessage;
import com.galtedex.coshipdialer.utils.BaseActivity;
import com.galtedex.coshipdialer.utils.ResourceHelp;
import com.gallavio.android.Constants;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ConversationSNS extends BaseActivity {

	private static final String VND_ANDROID_DIR_MMS_SMS = "vnd.android-dir/mms-sms";
	private static final String SCHEMA_SMSTO = "smsto";
	private static final String SCHEMA_SMS = "sms";
	protected static final String CONTENT = "content";
	protected static final String SCHEM_FILE = "file";
	private static final String MIMETYPE_IMG = "image/*";
	private static final String ECALL_MMS = "ecall_mms";
	private static final String IS_VOICE_INCALL = "is_voice_incall";
	public final static String KEY_LONG_THREAD_ID = "thread_id";
	public static final String KEY_INT_CONTACT_POS = "contact_pos";
	public static final String KEY_INT_FROM = "conv_from";
	public final static String KEY_STR_MESS = "message_text";
	public static final String KEY_STR_PHRASE = "message_phrase";
	public static final int FROM_NOTIFICATION = 1;
	public static final int FROM_CONVERSATION_LIST = 2;
	public static final int FROM_CONTACT = 3;
	public static final int FROM_ZHUANFA = 4;
	public static final int FROM_SEND_CONTACT = 5;
	public static final int FROM_MMS_SEARCH = 6;
	public static final int WHAT_ADDCONTACT_VISABLE = 6;
	protected static final int WHAT_FINISH = 256;
	public static final int REQ_SEL_ECALL_PHONE = 20;
	public static final int REQ_CONFIRM_SEND = 21;
	private static final int CTX_MENU_DEL = 1;
	private static final int CTX_MENU_RETRANSMIT = 2;
	private static final int CTX_MENU_FORWARD = 3;
	private static final int CTX_MENU_DETAIL_FORWARD = 4;
	private static final int CTX_MENU_COPY_TEXT = 5;
	private static final int CTX_MENU_CHANGE_VOICEMODE = 6;
	private static final String TAG = ConversationSNS.class.getSimpleName();
	private static final boolean DEBUG = true;
	private LinearLayout conversion_bar;
	private TextView selectedCount;
	private Button selectAllBut;
	private LinearLayout del_bottom;
	private TextView delBut;
	private View cancelSel;
	private LinearLayout batchdel_bar;
	private ImageView add_media_but;
	public static final String CONATCT_NUMBERS = "CONATCT_NUMBERS";
	private TextView textcounterV, contactsv, numbersV;
	private ImageView backBut;

	public static final int WHAT_RECORDING = 1;
	public static final int WHAT_RECORD_CANCEL = 2;
	public static final int WHAT_RECORD_POP_DISMISS = 3;
	public static final int WHAT_RECORD_STOP = 4;
	public static final int WHAT_RECORD_FAILED = 5;
	private View blackview;
	private boolean flagMMsSend, flagFinish;
	private ThreadListQueryHandler mDbhander;
	private static Handler jumpHandler;
	private View soundPop;
	private ImageView recording;
	protected boolean end;
	private ContactList clist;
	private int uiState;
	private String currentScheme;
	private boolean mShouldLoadDraft;
	private LinearLayout newConverTop, textBar, soundbar;
	private ProgressDialog mProgressDialog;
	private ProgressDialog mProDialog;
	private MessageListView mlistV;
	private SmsAdapter mMessAdapter;
	private ImageView icon_but, inputModeBut, inputModeBut2, addContactV,
			callImg, delImg;
	private MediaLayout mediaview;
	private LinearLayout bottomBar;
	private RecordButton soundBut;
	private SensorManager sm;
	private int inmode;
	private AudioManager audioManager;
	private IconLayout iconLay;
	private boolean mIsRunning;

	/**
	 * This handler is created while the activity is being built, so it runs on the main thread.
	 * WHAT_FINISH is posted only by the send worker, which starts after mProgressDialog is shown,
	 * so the dismiss always has a dialog to close.
	 */
	Handler mhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == WHAT_FINISH) {
				mProgressDialog.dismiss();
				ConversationSNS.this.finish();
			}
		}
	};
	private int mSavedScrollPosition = -1;
	private int pos;
	private boolean mToastForDraftSave = false;
	private long thId;
	/**
	 * This is posted through mhandler from the contact-loading thread, so the confirm screen is
	 * started on the main thread. A null or empty clist finishes the activity instead. makeMess
	 * joins the contact names with ";", so two contacts named A and B give "A;B".
	 */
	Runnable mToConfirmDialog = new Runnable() {
		@Override
		public void run() {
			if (clist != null && clist.size() > 0) {
				Intent it = new Intent(ConversationSNS.this,
						SendConfirmAct.class);
				it.putExtra("mess", makeMess());
				it.putExtra("targetcount", clist.size());
				startActivityForResult(it, REQ_CONFIRM_SEND);
			} else {
				finish();
			}
		}

		private String makeMess() {
			String pre = "" + clist.formatNames(";");
			return pre;
		}
	};
	/**
	 * Holds every shared Uri for the send loop. It is cleared in onCreate so Uris from an earlier
	 * intent are not sent again.
	 */
	private List<Uri> ulist = new ArrayList<Uri>();

	/**
	 * Each accepted path ends in getContactList. Every other path calls finish(), but finish()
	 * does not return from onCreate, so intiV and ResourceHelp.init still run.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.conversation_new_layout);
		if (DEBUG)
			Log.d(TAG, "---oncreate--");
		// Stays true while this flow runs and is reset one second after onDestroy.
		Constants.selectContacts = true;
		end = false;
		ulist.clear();
		String action = this.getIntent().getAction();
		if (Intent.ACTION_SEND.equals(action)) {
			String type = this.getIntent().getType();
			if (!MIMETYPE_IMG.equalsIgnoreCase(type)
					&& (type == null || !type.startsWith("image/"))) {
				finish();
			} else {
				Uri u = (Uri) this.getIntent()
						.getParcelableExtra(Intent.EXTRA_STREAM);
				ulist.add(u);
				currentScheme = u != null ? u.getScheme() : null;
				if (u != null
						&& (CONTENT.equals(currentScheme) || SCHEM_FILE
								.equals(currentScheme))) {
					getContactList();
				}
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			String type = this.getIntent().getType();
			ArrayList<Parcelable> plist = this.getIntent()
					.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (MIMETYPE_IMG.equalsIgnoreCase(type)
					|| (type != null && type.startsWith("image/"))) {
				sendMultiple(plist);
			} else {
				if (plist != null && plist.size() > 0) {
					Uri u = (Uri) plist.get(0);
					currentScheme = u.getScheme();
					if (!CONTENT.equals(currentScheme)
							&& !SCHEM_FILE.equals(currentScheme)) {
						finish();
					} else {
						sendMultiple(plist);
					}
				} else {
					finish();
				}
			}
		} else {
			if (DEBUG)
				Log.d(TAG, "=====req error===");
			finish();
		}
		intiV();
		ResourceHelp.init(this, null);
	}

	/**
	 * Every Uri goes into ulist, but only the first one's scheme is checked. That scheme is stored
	 * in the field currentScheme that the send loop reads.
	 */
	private void sendMultiple(ArrayList<Parcelable> plist) {
		// An empty or missing stream list finishes the activity before anything is added to ulist.
		if (plist == null || plist.size() < 1) {
			finish();
			return;
		}
		for (Parcelable p : plist) {
			ulist.add((Uri) p);
		}

		// The check here ignores case, but the send loop compares currentScheme against "file"
		// with equals. Only an exact lowercase "file" goes through makeMsgPackFile, and every
		// other accepted scheme goes through the MediaStore query in makeMsgPack.
		Uri u = (Uri) plist.get(0);
		currentScheme = u.getScheme();
		if (CONTENT.equalsIgnoreCase(currentScheme)
				|| SCHEM_FILE.equalsIgnoreCase(currentScheme))
			getContactList();
		else {

			finish();
		}
	}

	/**
	 * The result comes back to onActivityResult as REQ_SEL_ECALL_PHONE. The chosen contacts are
	 * then read from BatchSelectContacts.allSelectedContacts, not from the result intent.
	 */
	private void getContactList() {
		Intent intent = new Intent("com.galtedex.coshipdialer.contacts.SELECT_PHONE");
		intent.putExtra("isFromoShare", true);
		intent.putExtra("com.galtedex.coshipdialer.contacts.SELECT_ECALL_CONTACTS", 1);
		startActivityForResult(intent, REQ_SEL_ECALL_PHONE);
	}

	/**
	 * Looks at no more than 80 running services and compares class names exactly. An empty list
	 * gives false.
	 */
	public static boolean isServiceRunning(Context mContext, String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(80);
		if (!(serviceList.size() > 0)) {
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().equals(className) == true) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	/**
	 * A mutable holder that lets makeMsgPack and makeMsgPackFile return the conversation thread id
	 * along with the message.
	 */
	class Threadhand {
		public long thid;

	}

	/**
	 * For example, thread 42 gives PATH_MESS_FREE + "42/". Thumbnails for that thread are saved in
	 * this folder.
	 */
	private String getMMSDir(long th) {
		return MessUtil.Free.PATH_MESS_FREE + th + "/";
	}

	/**
	 * Returns the saved thumbnail path, or null when no thumbnail was made or saving failed. An
	 * exception also gives null. The bitmap is always
	 * recycled.
	 */
	String makeSmallPic(String orig, long threadid_tmp) {
		String nailpath = null, fname, s = null;
		Bitmap bim = null;

		try {
			bim = MmsModule.CommonMethods.getImageThumbnail(orig,
					MessUtil.NAIL_WID, MessUtil.NAIL_HEIGHT);
			if (bim == null) {
				Log.w(TAG, "==nail null======" + orig);
				return s;
			}

			// The thumbnail file is named after the current time in milliseconds, with a .png
			// ending.
			fname = System.currentTimeMillis() + ".png";
			nailpath = MessUtil.pathCat(getMMSDir(threadid_tmp), fname);
			boolean resfalg = MessUtil.saveMyBitmap(nailpath, bim);
			if (resfalg) {
				s = nailpath;
			} else {
				Log.w(TAG, "==nail save fail======" + orig);
			}
		} catch (Exception e) {
			e.printStackTrace();
			s = null;
		} finally {
			if (bim != null && !bim.isRecycled())
				bim.recycle();
		}

		return s;
	}

	/**
	 * Reads the MediaStore DATA column of the first row for the content Uri. If there is no row,
	 * the query throws, or the cursor is null, img_path stays null. The result is then passed
	 * through pathOutsideDataDir.
	 */
	private String getPathByUri(Uri uri) {
		Log.d(TAG, "===== photo getPath===" + uri.getPath());
		ContentResolver cr = getContentResolver();
		String[] proj = { MediaStore.MediaColumns.DATA };
		String img_path = null;
		Cursor cur = null;
		try {

			cur = cr.query(uri, proj, null, null, null);
			if (cur.moveToFirst()) {
				img_path = cur.getString(0);
				Log.w(TAG, "==img_path ======" + img_path);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null)
				cur.close();
		}
		return pathOutsideDataDir(img_path);
	}

	/**
	 * File Uris carry the path directly, so no query is needed. The path still goes through the
	 * same data-directory check.
	 */
	private String getFilePathByUri(Uri uri) {
		String path = uri.getPath();
		return pathOutsideDataDir(path);
	}

	/**
	 * Both paths are made canonical first, so ".." parts and links are resolved before they are
	 * compared. Appending the separator keeps sibling folders. For example, with dataDir
	 * "/data/data/app", the path "/data/data/app2/a.png" is kept and "/data/data/app/a.png" is
	 * dropped. The canonical path is returned, not the original, and an IOException gives null.
	 */
	private String pathOutsideDataDir(String path) {
		if (path == null) {
			return null;
		}
		try {
			String canonical = new File(path).getCanonicalPath();
			String dataDir = new File(getApplicationInfo().dataDir)
					.getCanonicalPath();
			if (canonical.equals(dataDir)
					|| canonical.startsWith(dataDir + File.separator)) {
				Log.w(TAG, "==ignore app data path======" + path);
				return null;
			}
			return canonical;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Shows only the new-conversation bar and hides the conversation and batch-delete bars.
	 */
	private void intiV() {

		newConverTop = (LinearLayout) findViewById(R.id.newconversation_bar);
		conversion_bar = (LinearLayout) findViewById(R.id.conversion_bar);
		batchdel_bar = (LinearLayout) findViewById(R.id.batchdel_bar);

		batchdel_bar.setVisibility(View.GONE);
		conversion_bar.setVisibility(View.GONE);
		newConverTop.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (flagFinish) {
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (DEBUG)
			Log.d(TAG, "====onWindowFocusChanged=====" + hasFocus);
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (DEBUG)
			Log.d(TAG, "======onNewIntent========");
	}

	@Override
	protected void onResume() {
		if (DEBUG)
			Log.d(TAG, "=====onResume===");
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Paired with the MobclickAgent.onResume call in onResume, so each visible period is reported
	 * as one session.
	 */
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	};

	/**
	 * Used as a query token. It shares the number 256 with WHAT_FINISH, but the two are used by
	 * different handlers and do not meet.
	 */
	public static final int DELETE_OBSOLETE_THREADS_TOKEN = 256;

	private static final int NAME_INDEX = 0;
	private static final int PHONE_INDEX = 1;
	/**
	 * 最终手机通讯录号码数组
	 */
	private final static String[] PHONES_PROJECTION = new String[] {
			Phone.DISPLAY_NAME, Phone.NUMBER, Photo.PHOTO_ID,
			Phone.CONTACT_ID, Phone.HAS_PHONE_NUMBER };

	/** 手机URI */
	private final static Uri PHONES_URI = Phone.CONTENT_URI;

	/**
	 * Runs the superclass handling first, then only logs when the DELETE_OBSOLETE_THREADS_TOKEN
	 * query completes.
	 */
	private final class ThreadListQueryHandler extends
			Conversation.ConversationQueryHandler {
		public ThreadListQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			super.onQueryComplete(token, cookie, cursor);

			switch (token) {
			case DELETE_OBSOLETE_THREADS_TOKEN:
				if (DEBUG)
					Log.d(TAG,
							"=====DELETE_OBSOLETE_THREADS_TOKEN================");
				break;
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (DEBUG)
			Log.d(TAG, "===onStop");
	}

	public boolean isRuning() {
		return mIsRunning;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (DEBUG)
			Log.d(TAG, "===onDestroy");
		// The flag is cleared from a separate thread after a one-second sleep, so it stays true
		// for a short time after the activity is gone.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Constants.selectContacts = false;
				super.run();
			}
		}.start();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (DEBUG)
			Log.d(TAG, "-------------onSaveInstanceState");
		super.onSaveInstanceState(outState);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (DEBUG)
			Log.d(TAG, "-------------onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * For example, the delimiter "," with "1" and "2" gives "1,2".
	 */
	public static String searilizeRecipents(CharSequence delimiter,
			Iterable<String> recipientsIterable) {
		return TextUtils.join(delimiter, recipientsIterable);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (DEBUG)
			Log.d(TAG, "====actresult");
		super.onActivityResult(requestCode, resultCode, data);
		// The confirm step sends the messages, and the picker step loads the contacts. Any other
		// result for these two requests finishes the activity.
		if (REQ_CONFIRM_SEND == requestCode) {
			if (resultCode == RESULT_OK) {

				mProgressDialog = ProgressDialog
						.show(this, null, getResources().getString(
								R.string.mms_pic_wait));
				new Thread(new Runnable() {
					@Override
					public void run() {

						PacketMessage pm = null;
						Threadhand thand = new Threadhand();
						// One message is built per contact and Uri pair. For example, 2 contacts
						// and 3 images give 6 sends. thid is reset before each pair so that the
						// builder sets the thread for that pair's number.
						for (int i = 0; i < clist.size(); i++) {
							for (int j = 0; j < ulist.size(); j++) {
								thand.thid = 0;
								Uri u = ulist.get(j);
								if (SCHEM_FILE.equals(currentScheme)) {
									pm = makeMsgPackFile(clist.get(i), thand, u);
								} else {
									pm = makeMsgPack(clist.get(i), thand, u);
								}

								// A null message means the image path was empty or was dropped by
								// pathOutsideDataDir. That pair is logged and skipped, and the
								// other pairs are still sent.
								if (pm == null) {
									Log.e(TAG,
											"===ignore===" + u.getPath());
									continue;
								}

								NetmsgSenderFree.SendNetmsgNoUI(pm, thand.thid,
										false);
							}

						}

						mhandler.obtainMessage(WHAT_FINISH).sendToTarget();
					}

				}).start();

			} else {
				finish();
			}
		} else if (REQ_SEL_ECALL_PHONE == requestCode) {
			if (resultCode == RESULT_OK) {

				processPickResultAll(data);

			} else {
				finish();
			}
		} else {
			if (DEBUG) {
				Log.d(TAG, "===== req no handle===" + requestCode);
			}
		}
	}

	/**
	 * Builds a type-1 message whose text is the localized picture label. The thread id is looked
	 * up or created from the contact's number and written into out. The message is still returned
	 * when the thumbnail fails, with strSmallPictureUrl left null.
	 */
	private PacketMessage makeMsgPackFile(Contact contact, Threadhand out,
			Uri u) {
		String picurl = getResources().getString(R.string.msg_type_picture);

		String smallpic = null;
		PacketMessage msg = new PacketMessage();

		msg.nMessageType = 1;

		msg.strText = picurl;
		msg.strPictureUrl = getFilePathByUri(u);
		msg.strPhoneNumber = contact.getNumber();
		if (TextUtils.isEmpty(msg.strPictureUrl)) {
			msg = null;
		} else {
			String address = msg.strPhoneNumber;
			long threadid = QThread.getOrCreateThreadId(this, address, 0);
			out.thid = threadid;
			smallpic = makeSmallPic(msg.strPictureUrl, threadid);
			msg.strSmallPictureUrl = smallpic;
		}
		return msg;
	}

	/**
	 * Builds the same message as makeMsgPackFile, except that the picture path comes from the
	 * MediaStore query in getPathByUri.
	 */
	private PacketMessage makeMsgPack(Contact contact, Threadhand out, Uri u) {
		String picurl = getResources().getString(R.string.msg_type_picture);

		String smallpic = null;
		PacketMessage msg = new PacketMessage();

		msg.nMessageType = 1;

		msg.strText = picurl;
		msg.strPictureUrl = getPathByUri(u);
		msg.strPhoneNumber = contact.getNumber();
		if (TextUtils.isEmpty(msg.strPictureUrl)) {
			msg = null;
		} else {
			String address = msg.strPhoneNumber;
			long threadid = QThread.getOrCreateThreadId(this, address, 0);
			out.thid = threadid;
			smallpic = makeSmallPic(msg.strPictureUrl, threadid);
			msg.strSmallPictureUrl = smallpic;
		}
		return msg;
	}

	/**
	 * The progress dialog is posted with a one-second delay and removed in the finally block, so
	 * it appears only when loading takes longer than that.
	 */
	private void processPickResultAll(Intent data) {

		final Set<String> keySet = BatchSelectContacts.allSelectedContacts.keySet();
		final int recipientCount = keySet.size();

		final Handler handler = new Handler();
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getText(R.string.pick_too_many_recipients));
		progressDialog.setMessage(getText(R.string.adding_recipients));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);

		final Runnable showProgress = new Runnable() {
			@Override
			public void run() {
				progressDialog.show();
			}
		};

		handler.postDelayed(showProgress, 1000);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					// Each key is read as an int contact id and appended to Phone.CONTENT_URI. A
					// key that is not numeric or is out of int range throws into the catch, so
					// mToConfirmDialog is not posted.
					Uri[] newuris = new Uri[recipientCount];
					int i = 0;
					for (Iterator<String> iterator = keySet.iterator(); iterator
							.hasNext();) {
						String id = iterator.next();
						newuris[i++] = ContentUris.withAppendedId(
								Phone.CONTENT_URI, Integer.parseInt(id));
					}
					// clist is written here on the worker thread and read on the main thread by
					// mToConfirmDialog, which is posted only after this assignment.
					clist = ContactList.blockingGetByUris(newuris);
					end = true;
					mhandler.post(mToConfirmDialog);
					if (DEBUG)
						Log.d(TAG, "===getc end====");

				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					handler.removeCallbacks(showProgress);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (progressDialog.isShowing())
								progressDialog.dismiss();
						}
					});
				}
			}
		}).start();

	}

	public boolean checkDefaultLimit() {
		return flagMMsSend;
	}

}
