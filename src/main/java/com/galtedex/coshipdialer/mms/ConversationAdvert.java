/*
 * Shows the adverts stored for one company account as a list of web pages, newest first. onCreate
 * reads the account id and name from the intent and builds the views through initWindow. It then
 * hands QueryBase a query on the advert table sorted by adv_time descending, and QueryBase reports
 * the result to afterSelect, which gives the cursor to AdvertAdapter. Each row loads default.html
 * from the folder named in the row's content column, and its delete icon lets onClick confirm and
 * delete that advert. onResume and onPause tell MessagingNotification whether this account is on
 * screen.
 */
package com.galtedex.coshipdialer.mms;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.DialerApplication;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.transaction.MessagingNotification;
import com.galtedex.coshipdialer.mms.transaction.NetmsgDB;
import com.galtedex.coshipdialer.utils.BaseListActivity;
import com.galtedex.coshipdialer.utils.DialogUtils;
import com.galtedex.coshipdialer.utils.QueryBase;
import com.galtedex.coshipdialer.utils.Utils;
import com.galtedex.coshipdialer.widget.Loading;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class ConversationAdvert extends BaseListActivity implements QueryBase.QueryBasetListener,
		View.OnClickListener, AbsListView.OnScrollListener {
	/**
	 * Intent extra keys: onCreate reads COMPANY_ID as a long, with -1 when absent, and uses
	 * COMPANY_NAME as the title.
	 */
	public static final String COMPANY_ID = "company_id";
	public static final String COMPANY_NAME = "company_name";
	public static final String COMPANY_POSITION = "company_position";
	private AdvertAdapter mAdvertAdapter;

	private Loading mAdvertLoading;

	private String name;
	private Long id;

	private ImageView cancel;
	private TextView titleView;

	private QueryBase mQueryBase;

	private ListView advertListView;

	/**
	 * Column positions within projection. getView reads the time through ADV_TIME but reads the id
	 * and content by the raw indexes 0 and 4, which match ADV_ID and ADV_CONTENT.
	 */
	private static final int ADV_ID = 0;
	private static final int ADV_ACCOUNT_ID = 1;
	private static final int ADV_TITLE = 2;
	private static final int ADV_TYPE = 3;
	private static final int ADV_CONTENT = 4;
	private static final int ADV_TIME = 5;
	private static final int ADV_READ = 6;
	/**
	 * Page opened inside each advert's content folder, so a row whose content is /data/ad1 loads
	 * /data/ad1/default.html.
	 */
	public static final String PAGE_NAME = "default.html";

	private String[] projection = new String[] { "adv_id",
			"adv_account_id", "adv_title",
			"adv_type", "adv_content",
			"adv_time", "adv_read", };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mms_advert_main);
		// Defaults to -1 when the extra is missing, and the selection then becomes
		// adv_account_id=-1.
		id = getIntent().getLongExtra(COMPANY_ID, -1);
		name = getIntent().getStringExtra(COMPANY_NAME);
		mQueryBase = new QueryBase(this, "ConversationAdvert");
		// Must run before setText, because initWindow is what looks up titleView.
		initWindow();
		titleView.setText(name);

		mQueryBase.initInfo(NetmsgDB.NETMSG_ADV_URI, projection, "adv_time"
				+ " desc", mAdvertLoading, R.string.title_mms);
		mQueryBase.registerContentObserver(new int[] { 0 });
		mQueryBase.setQueryBasetListener(this);
		startSearch();
	}

	private void startSearch() {
		// only the adverts of this company's account
		String selection = "adv_account_id" + "=" + id;
		mQueryBase.addRefreshHandlerIndex(0);
		// The id is concatenated into the selection and no arguments are passed, so with id 42 the
		// selection is adv_account_id=42.
		mQueryBase.startQuerySelectionAndArg(selection, null);

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		mQueryBase.onResume();
		MessagingNotification.setCurrentlyDisplayedAccountId(id.toString());
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		mQueryBase.onPause();
		// Pausing clears the displayed account by setting it to the string none, then marks this
		// account's adverts through MarkAdvsAsReadOfAccount.
		MessagingNotification.setCurrentlyDisplayedAccountId("none");
		MessagingNotification.MarkAdvsAsReadOfAccount(DialerApplication
				.getApplication().getApplicationContext(), String.valueOf(id),
				false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mQueryBase.onDestroy();
	}

	protected void initWindow() {
		// The null check makes the view lookups and adapter creation happen only once per activity
		// instance.
		if (null == mAdvertLoading) {
			mAdvertLoading = (Loading) findViewById(R.id.laoding_control);
			titleView = (TextView) findViewById(R.id.company_name);
			cancel = (ImageView) findViewById(R.id.cancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			advertListView = getListView();
			mAdvertAdapter = new AdvertAdapter();
			advertListView.setAdapter(mAdvertAdapter);
			advertListView.setOnScrollListener(this);
		}
	}

	class AdvertAdapter extends BaseAdapter {
		private Cursor cursor;
		private LayoutInflater mLayoutInflater;

		public AdvertAdapter() {
			mLayoutInflater = LayoutInflater.from(ConversationAdvert.this);
		}

		@Override
		public int getCount() {
			// A missing or closed cursor counts as an empty list instead of throwing.
			return null == cursor || cursor.isClosed() ? 0 : cursor.getCount();
		}

		@Override
		public Object getItem(int position) {
			// Rows are identified only by position; their data is read from the cursor in getView.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// If the cursor is missing or closed, or cannot move to the position, convertView is
			// returned unchanged, which may be null.
			if (cursor != null && !cursor.isClosed()) {
				if (cursor.moveToPosition(position)) {
					ViewContent mViewContent;
					if (null == convertView) {
						convertView = mLayoutInflater.inflate(
								R.layout.mms_ad_webview_item, parent, false);
					}
					if (null == convertView.getTag()) {
						mViewContent = new ViewContent();
						mViewContent.index = (TextView) convertView
								.findViewById(R.id.mms_ad_view_index);
						mViewContent.date = (TextView) convertView
								.findViewById(R.id.mms_ad_view_time);
						mViewContent.deleteImage = (ImageView) convertView
								.findViewById(R.id.delete);
						mViewContent.setMessageWebView((WebView) convertView
								.findViewById(R.id.mms_ad_view));
						// The id and folder path come from the row the cursor was just moved to.
						mViewContent.id = cursor.getInt(0);
						mViewContent.filePath = cursor.getString(4);
					} else {
						mViewContent = (ViewContent) convertView.getTag();
					}
					long time = cursor.getLong(ADV_TIME);
					// The shown index is 1-based, so position 0 displays 1.
					mViewContent.index.setText(Integer.valueOf(position + 1)
							.toString());
					mViewContent.date.setText(Utils.formetTime(
							getResources(), time));
					String filePath = mViewContent.filePath;
					File file = new File(filePath + File.separator + PAGE_NAME);
					// A file that does not exist reports length 0, so both absent and empty pages
					// take the else branch.
					if (file != null && file.length() > 0) {
						mViewContent.messageWebView.loadUrl(Uri.fromFile(file)
								.toString());
					} else {
						mViewContent.messageWebView.loadUrl(null);
					}
					// The holder is stored as the icon's tag so that the activity-wide onClick can
					// recover which advert to delete.
					mViewContent.deleteImage.setTag(mViewContent);
					mViewContent.deleteImage.setOnClickListener(ConversationAdvert.this);
				}
			}
			return convertView;
		}

		public void setCursor(Cursor cursor) {
			this.cursor = cursor;
			notifyDataSetChanged();
		}
	}

	@Override
	public void afterSelect(Cursor[] mCursors) {
		// Only a result holding exactly one open cursor replaces the adapter's data; any other
		// result leaves the previous cursor in place.
		if (mCursors != null && mCursors.length == 1) {
			if (null != mCursors[0] && !mCursors[0].isClosed()) {
				mAdvertAdapter.setCursor(mCursors[0]);
			}
		}
		// Resets the title to the plain name until the next onScroll call rewrites it.
		titleView.setText(name);
	}

	@Override
	public void onCursorChange(int index) {

	}

	@Override
	public void onClick(View v) {
		if (null != v.getTag()) {
			final ViewContent mViewContent = (ViewContent) v.getTag();
			// The delete runs only from the dialog's confirm handler. That handler expects the
			// clicked view's tag to hold the dialog, and dismisses it before deleting.
			DialogUtils.doneCancelDialog(this, R.string.mms_del,
					R.string.mms_del_yes_or_no, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog mAlertDialog = (AlertDialog) v.getTag();
							if (mAlertDialog != null
									&& mAlertDialog.isShowing()) {
								mAlertDialog.dismiss();
							}
							// Builds the row URI by appending the advert id to the advert table
							// URI, so id 7 becomes that URI followed by /7.
							Uri advUri = ContentUris.withAppendedId(
									NetmsgDB.NETMSG_ADV_URI, mViewContent.id);
							getContentResolver().delete(advUri, null, null);
						}
					}, null);
		}
	}

	class ViewContent {
		private TextView index;
		private TextView date;
		private WebView messageWebView;
		private ImageView deleteImage;
		String filePath;
		int id;

		public void setMessageWebView(final WebView messageWebView) {
			this.messageWebView = messageWebView;
			messageWebView.getSettings().setJavaScriptEnabled(true);
			messageWebView.requestFocus();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// With 12 adverts and the top visible row at position 2, the title is formatted from
		// company_mms_count with the name, 3 and 12. An empty list shows just the name.
		titleView
				.setText((totalItemCount == 0 ? name : getResources().getString(
						R.string.company_mms_count, name, (firstVisibleItem + 1),
						totalItemCount)));

	}
}
