/*
 * Shows a full-window picker of canned message phrases and returns the tapped one to the caller.
 * The list is rebuilt from scratch on each change: built-in phrases from a string array first,
 * then user-added phrases read through MessDBHander. The adapter reads the shared mplist directly,
 * so list positions and mplist indices match. The add button reveals an input field and stores
 * non-empty text as a new user phrase. The delete icon, shown only on user phrases, removes that
 * phrase from the database. After either change the list is reloaded and the add button's
 * visibility is rechecked.
 */
package com.galtedex.coshipdialer.mms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.db.MessDBHander;
import com.galtedex.coshipdialer.mms.view.MessageBox;
import com.galtedex.coshipdialer.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class SelectPhraseAct extends Activity implements View.OnClickListener{
	private static final String TAG=SelectPhraseAct.class.getSimpleName();
	private PhraseAdapter adapter;
	
	private ListView lv ;
	private ArrayList<Phrase> mplist = new ArrayList<Phrase>();
	private TextView add;
	private EditText input;
	private View pop_layout;
	private View root;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.phrase_select_layout);
		
		// Fills the whole screen, so the area around the popup belongs to this window, and a touch
		// there that no view consumes reaches onTouchEvent below, which finishes the activity.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		root = findViewById(R.id.root);
		
		pop_layout = findViewById(R.id.pop_layout);
		
		lv=(ListView) findViewById(R.id.list);
		lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
		input=(EditText) findViewById(R.id.input);
		add=(TextView) findViewById(R.id.but_add);
		add.setOnClickListener(this);
		
		
		Utils.setBottomTextViewStyle(add, Utils.BOTTOM_TEXT_TYPE_SINGLE);
		add.setOnClickListener(this);
		// Swallow clicks on the popup so they don't fall through and close the activity
		pop_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		intiListV();
		
		// Runs after intiListV has filled mplist, since the add button's visibility depends on the
		// list's size.
		this.checkAddVisiable();
	}
	@SuppressWarnings("unchecked")
	private void intiListV(){
		updateData();
		
		
		adapter=new PhraseAdapter(this);
		lv.setAdapter(adapter);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
					Intent data=new Intent();
					// Returns the tapped phrase's text under the "message_phrase" extra; position
					// can index mplist directly because the adapter is backed by that same list.
					data.putExtra("message_phrase", mplist.get(position).getText());
					setResult(Activity.RESULT_OK, data);
					finish();
			}
		});
	}
	private void checkAddVisiable(){
		// The count includes the built-in phrases. With, say, 10 built-ins, the button disappears
		// once 11 user phrases exist (21 > 20); at exactly 20 entries it stays visible.
		if(mplist.size()>20){
			add.setVisibility(View.GONE); //增加隐藏
		}else{
			add.setVisibility(View.VISIBLE);
		}
	}
	private void updateData() {//更新短语
		// Clearing first keeps built-in phrases from being appended again on each reload;
		// built-ins are added before the stored user phrases, so they fill the top rows.
		mplist.clear();
		loadApp();		
		List<Phrase> tplist = MessDBHander.getInstance(this).findAllPhrase(Phrase.TYPE_ADD);
		mplist.addAll(tplist);
		Log.d(TAG,"=========add size======="+tplist.size());
	}
	
	private void loadApp() {
		String[] arr = getResources().getStringArray(R.array.mms_phrase_array);
		for (String tstring : arr) {
			mplist.add(new Phrase(tstring));
		}
	}

	class PhraseAdapter extends BaseAdapter{
		
		public Context mc;
		public PhraseAdapter(Context context) {
			mc = context;
		}

		@Override
		public int getCount() {
			return  mplist.size();
		}

		@Override
		public Object getItem(int position) {
			return mplist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Phrase mp = mplist.get(position);
			View  rr=convertView;
			// Rows are recycled: a new view with its ViewHold tag is inflated only when no
			// convertView is offered, and the holder is then rebound to this position.
			if(null==convertView){
				rr =getItemView(position);
			}
			ViewHold  vh= (ViewHold) rr.getTag();
			// Keeps the current position in the holder, so a later tap on the delete icon finds
			// the right mplist entry even after the row has been recycled.
			vh.pos  = position ; 
			vh.tv.setText(mp.getText());
			if(mp.isUserAdd()){
				
				vh.del.setVisibility(View.VISIBLE);
				
			}else{
				// INVISIBLE rather than GONE keeps the icon's space reserved in the row layout.
				vh.del.setVisibility(View.INVISIBLE);
			}
			return rr;
		}
		
		private View getItemView(int position){
			View resV=LayoutInflater.from(mc).inflate(R.layout.phrase_item, null);
			ViewHold  vh =new ViewHold();
			vh.tv = (TextView) resV.findViewById(R.id.ptext);
			vh.del = (ImageView) resV.findViewById(R.id.del);
			resV.setTag(vh);
			// The delete icon shares the activity's onClick, which tells it apart from the add
			// button by its view id.
			vh.del.setOnClickListener(SelectPhraseAct.this);
			// Inflating with a null parent drops the layout's own root parameters, so the row
			// height is set here from the dimension resource.
			int ITEM_HEIGHT = getResources().getDimensionPixelOffset(R.dimen.mms_phraselist_item_height);
			AbsListView.LayoutParams  lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ITEM_HEIGHT);
			resV.setLayoutParams(lp);
			return resV;
		}	
		
		class ViewHold{
			TextView tv;
			int  pos;
			ImageView del;
		}
	}
	public static class Phrase{
		public static final int TYPE_ADD=1;
		public static final int  TYPE_APP=0;
		/**
		 * Defaults to TYPE_APP, a built-in phrase; only TYPE_ADD phrases count as user-added and
		 * show the delete icon.
		 */
		int mtype  = TYPE_APP;
		String mtext = null ;
		/**
		 * Database id passed to deletePhrase; neither constructor sets it, so it stays 0 unless
		 * setId is called.
		 */
		private int id;
		public Phrase(String con) {
			mtype = TYPE_APP;
			mtext = con;
		}
		public Phrase(String con,int  type) {
			mtype = type;
			mtext = con;
		}
		public String getText(){
			return mtext;
		}
		
		public void setId(int id) {
			this.id = id;
		}
		public int getId() {
			return id;
		}
		public boolean  isUserAdd(){
			return mtype==TYPE_ADD;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no child view consumes, such as taps outside the popup, close the picker
		// without setting a result.
		finish();
		return true;
	}
	@Override
	public void onClick(View v) {
		if(v==add){
			// A press while the field is hidden reveals it with focus and the soft keyboard. The
			// visibility is then checked again, and non-empty text is saved and the field hidden.
			if(input.getVisibility()==View.GONE){
				input.setVisibility(View.VISIBLE);
				input.requestFocus();
				InputMethodManager imm =(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);

			}
			if(input.getVisibility()==View.VISIBLE){
				if(TextUtils.isEmpty(input.getText())){
					MessageBox.shortShow(this.getApplicationContext(), R.string.mms_phrase_input_hint_blank);
				}else{
					input.setVisibility(View.GONE);
					MessDBHander md=MessDBHander.getInstance(this);
					md.insertPhrase(new Phrase(input.getText().toString(), Phrase.TYPE_ADD));
					// Reloads the whole list from resources and database instead of appending to
					// mplist, so the shown rows match what is stored; the list then scrolls to its
					// last row.
					updateData();
					this.checkAddVisiable();

					input.setText("");
					adapter.notifyDataSetChanged();
					int  lastposition =  mplist.size()-1; ;
					lv.setSelection(lastposition);
				}
			}
		}else if(v.getId()==R.id.del){
			// The ViewHold tag sits on the inflated row root. This lookup finds it only while the
			// delete icon is a direct child of that root; otherwise the instanceof check fails and
			// nothing is deleted.
			View parent = (View)v.getParent();
			Object o = parent.getTag();
			this.checkAddVisiable();

			if (o instanceof PhraseAdapter.ViewHold) {
				int  pos = ((PhraseAdapter.ViewHold)o).pos;
				MessDBHander md = MessDBHander.getInstance(this);
			
				// Deletes by the phrase's database id, not its list position; the returned value
				// is only logged.
				int  i=md.deletePhrase( mplist.get(pos).getId());
				Log.d(TAG,"==del====="+i+"=="+mplist.get(pos).getId());
				updateData();
				this.checkAddVisiable(); //在更新
				
				adapter.notifyDataSetChanged();
				int  lastposition =  mplist.size()-1; ;
			
				lv.setSelection(lastposition);
			
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Umeng analytics session tracking; this call and the one in onPause must stay paired.
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
