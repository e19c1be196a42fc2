/*
 * Shows a searchable grid of companies from the account contact table and refreshes it as the
 * search text changes. onCreate builds the views, gives QueryBase the content URI, projection and
 * loading view, registers the activity as its listener, and starts the first query. QueryBase then
 * calls afterSelect with the result cursor, which feeds the inner GridAdapter and the count label.
 * Each change to the search text reruns the query. Tapping a cell opens CompanyInfoActivity with
 * the company id and position read back from the cell's tag, and lifecycle calls are passed on to
 * QueryBase.
 */
package com.galtedex.coshipdialer.contacts;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.provider.DialerDatabase;
import com.galtedex.coshipdialer.utils.BaseActivity;
import com.galtedex.coshipdialer.utils.QueryBase;
import com.galtedex.coshipdialer.utils.ResourceHelp;
import com.galtedex.coshipdialer.widget.CompanyHeadImage;
import com.galtedex.coshipdialer.widget.Loading;
import com.umeng.analytics.MobclickAgent;

public class CompanyActivity extends BaseActivity implements QueryBase.QueryBasetListener {
	/**
	 * Column order must match the index constants below, because getView reads the cursor by these
	 * indices.
	 */
	public static String[] projection = new String[] { "_id", "name", "smallpicture","phonenumber"};
	
	public static final int _ID = 0;
	public static final int NAME = 1;
	public static final int SMALLPICTURE = 2;
	public static final int PHONENUMBER = 3;
	/**
	 * Static, so it is shared by every instance of this activity; the scroll listener sets it true
	 * only while the grid is flinging.
	 */
	public static boolean isFling = false;
	private Loading mCompanyLoading;
	private QueryBase mQueryBase;
	private GridAdapter mCompanyAdapter;
	private TextView companyFriend;
	private GridView  mGridView;
	private EditText searchText;
	private ImageView cancel;
	/**
	 * Starts empty, so the first query's argument is "%%", which matches every type 1 name.
	 */
	private String  searchTextStr = "";
	private LayoutInflater mLayoutInflater;
	private InputMethodManager inputMethodManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_gread);
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mLayoutInflater = LayoutInflater.from(this);
		mQueryBase = new QueryBase(this, "CompanyActivity");
		initView();
		// Must come after initView, because mCompanyLoading is only assigned there and would
		// otherwise be passed as null.
		mQueryBase.initInfo(DialerDatabase.AccountContactInfo.CONTENT_URI, projection, "_id",
				mCompanyLoading, R.string.company);
		mQueryBase.registerContentObserver(new int[] {0});
		mQueryBase.setQueryBasetListener(this);
		startSearch();
	}
	/**
	 * Text "ab" becomes the argument "%ab%", matching any name that contains ab. The text is
	 * passed as a bound argument and is not joined into the where string.
	 */
	private void startSearch(){
		mQueryBase.addRefreshHandlerIndex(0);
		String whereBas = "type=1 and name like ?";
		mQueryBase.startQuerySelectionAndArg(whereBas,  new String[] { "%" + searchTextStr + "%" });
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		mQueryBase.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		mQueryBase.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mQueryBase.onDestroy();
	}

	@Override
	public void onCursorChange(int loaderId) {

	}

	private void initView() {
		// mCompanyLoading is assigned inside this block, so a second call does nothing.
		if(mCompanyLoading == null) {
			searchText=(EditText)findViewById(R.id.search_text);
			searchText.setBackgroundDrawable(ResourceHelp.getDrawable(R.drawable.search_bg, ".9.png"));
			searchText.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Requeries only when the text differs from the last searched string, so
					// setting the same text again starts no duplicate query.
					if(searchTextStr != null && !searchTextStr.equals(s.toString())) {
						searchTextStr = s.toString();
						startSearch();
					}
				}
			});
			mCompanyLoading = (Loading) findViewById(R.id.laoding_control);
			companyFriend=(TextView) findViewById(R.id.company_friend);
		mGridView = (GridView) findViewById(R.id.company_content);
		cancel=(ImageView) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mCompanyAdapter = new GridAdapter();
		mGridView.setAdapter(mCompanyAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				String mString = null;
				if(view.getTag() == null) {
					mString = null;
				} else {
					mString = view.getTag().toString();
				}
				if(mString != null ) {
					// tag has the form "<companyId>_<position>"
					int idPositions = mString.indexOf("_");
					Intent intent = new Intent(CompanyActivity.this, CompanyInfoActivity.class);
					// A tag of "42_3" gives company_id 42 as a Long and company_position "3" as a
					// String.
					intent.putExtra("company_id", Long.valueOf(mString.substring(0,idPositions)));
					intent.putExtra("company_position", mString.substring(idPositions+1));
					startActivity(intent);
				}
			}
		});
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int state) {
				// Hides the keyboard as soon as the user starts dragging the grid.
				if(state == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && inputMethodManager != null && mGridView != null) {
					inputMethodManager.hideSoftInputFromWindow(mGridView.getWindowToken(), 0);
				}
				isFling = state == AbsListView.OnScrollListener.SCROLL_STATE_FLING ;
				// Once scrolling stops, rebinds all visible cells so those bound during the fling
				// are redrawn.
				if(state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					mCompanyAdapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		}
	}

	/**
	 * Item and item id are just the position; the real company id travels in each cell's view tag.
	 */
	class GridAdapter extends BaseAdapter {
		 private Cursor mCompany;
		 public void setCursor(Cursor mCompanyCursor) { 
			 mCompany = mCompanyCursor;
			 notifyDataSetChanged();
		 }
		@Override
		public int getCount() {
			// A null, closed or empty cursor counts as 0 items, so getView is never asked to read
			// from it.
			return (mCompany == null || mCompany.isClosed() || mCompany.getCount() <= 0)? 0 : mCompany.getCount();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views keep their old text and tag if moveToPosition fails below.
			if(convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.company_item, parent,false);
			}
			if(mCompany.moveToPosition(position)) {
				LinearLayout mLinearLayout = (LinearLayout) convertView;
				TextView mTextView = (TextView) mLinearLayout.findViewById(R.id.company_name);
				CompanyHeadImage imageView = (CompanyHeadImage) mLinearLayout.findViewById(R.id.company_head);
				String name = mCompany.getString(NAME);
				mTextView.setText(name);
				long companyId = mCompany.getLong(_ID);
				// The click listener splits this tag at the first underscore.
				mLinearLayout.setTag(companyId+"_"+position);
				imageView.setCompanyId(companyId, position );
				mLinearLayout.setBackgroundDrawable(ResourceHelp.getSelectDrawable(R.drawable.ic_instru_narrow_bg, R.drawable.ic_instru_press_bg,  0,".9.png"));
			}
			return convertView;
		}

	}

	@Override
	public void afterSelect(Cursor[] mCursors) {
		int count = 0;
		// Accepts only a single open cursor; otherwise the adapter keeps its previous cursor and
		// the count stays 0.
		if(mCursors != null && mCursors.length == 1 && mCursors[0] != null && !mCursors[0].isClosed()) {
			mCompanyAdapter.setCursor(mCursors[0]);
			count = mCursors[0].getCount();
		}
		// mCursors[0] is only read when count is nonzero, which can happen only after the guard
		// above passed, so a null or empty array never reaches it.
		companyFriend.setText((count == 0) ? getResources().getString(R.string.company_count, 0) : getResources().getString(R.string.company_count, mCursors[0].getCount()));
	}

}
