/*
 * Shows a screen of eight fixed shortcut views above a grid of twelve titled cells, each of which
 * opens LifeWebActivity with a web address passed under the "web_uri" extra. onCreate inflates the
 * layout, and initView makes this activity the click listener for every shortcut and for the grid.
 * onClick maps a shortcut's view id to a position in lifeUris, while onItemClick uses the grid
 * position directly as the index into lifeDownUris. The grid cells come from LifeAdapter, which
 * draws its titles from titleIds, so titleIds and lifeDownUris pair up by position.
 */
package com.galtedex.coshipdialer.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.utils.BaseActivity;
import com.galtedex.coshipdialer.widget.StyleTextView;

public class LifeActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Filled in initView by position; an entry stays null when the layout has no view with the
	 * matching id, and that entry gets no listener.
	 */
	private TextView[] mTextViews = new TextView[8];
	/**
	 * Order matters: onClick maps life1..life8 to indexes 0..7, and those indexes must line up
	 * with lifeUris.
	 */
	private int[] textViewIds = { R.id.life1, R.id.life2, R.id.life3,
			R.id.life4, R.id.life5, R.id.life6, R.id.life7, R.id.life8 };

	/**
	 * Grid titles. LifeAdapter reports this array's length as its count, so the grid has one cell
	 * per entry, and the title at index N pairs with lifeDownUris[N].
	 */
	private int[] titleIds = { R.string.settings_life_down1,
			R.string.settings_life_down2, R.string.settings_life_down3,
			R.string.settings_life_down4, R.string.settings_life_down5,
			R.string.settings_life_down6, R.string.settings_life_down7,
			R.string.settings_life_down8, R.string.settings_life_down9,
			R.string.settings_life_down10, R.string.settings_life_down11,
			R.string.settings_life_down12 };
	private String[] lifeUris = {
			"http://m.ctrip.com/webapp/Hotel/",
			"http://m.ctrip.com/webapp/train/",
			"http://m.46644.com/tool/caipiao/",
			"http://baidu365.duapp.com/uc/Calendar.html",
			"http://m.weather.com.cn/mweather/101280601.shtml",
			"http://fanyi.baidu.com/#auto/en/",
			"http://gj.aibang.com",
			"http://m.ctrip.com/webapp/tour/vacations/index?from=ctrip_home" };
	/**
	 * Indexed by grid position in onItemClick; for example, tapping the third cell (position 2)
	 * opens the third entry here.
	 */
	private String[] lifeDownUris = {
			"http://m.46644.com/tool/zipcode/?tpltype=uc",
			"http://m.ctrip.com/webapp/flight/#index",
			"http://m.ctrip.com/webapp/train/#index?bus=1",
			"http://m.46644.com/duanxin/",
			"http://m.fang.com/esf/hz/",
			"http://m.kiees.cn",
			"http://cha.wcar.net.cn/mobile",
			"http://m.ctrip.com/html5/Flight/Schedule/",
			"http://m.46644.com/tool/tv/",
			" http://map.baidu.com/mobile/webapp/index/index",
			"http://wap.eastmoney.com",
			"http://m.46644.com/tool/loan/person.php" };
	
	private GridView lifeDown;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.life_activity);
		initView();
	}

	private void initView() {
		for (int i = 0; i < textViewIds.length; i++) {
			mTextViews[i] = (TextView) findViewById(textViewIds[i]);
			if (mTextViews[i] != null)
				mTextViews[i].setOnClickListener(this);
		}
		
		lifeDown = (GridView) findViewById(R.id.scroll_down);
		lifeDown.setAdapter(new LifeAdapter());
		lifeDown.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Ids not listed below leave index at 0, so such a click opens the first address in
		// lifeUris.
		int index = 0;
		switch (v.getId()) {
		case R.id.life1:
			index = 0;
			break;
		case R.id.life2:
			index = 1;
			break;
		case R.id.life3:
			index = 2;
			break;
		case R.id.life4:
			index = 3;
			break;
		case R.id.life5:
			index = 4;
			break;
		case R.id.life6:
			index = 5;
			break;
		case R.id.life7:
			index = 6;
			break;
		case R.id.life8:
			index = 7;
			break;
		default:
			break;
		}

		Intent mIntent = new Intent(LifeActivity.this, LifeWebActivity.class);
		mIntent.putExtra("web_uri", lifeUris[index]);
		startActivity(mIntent);
	}


	class LifeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return titleIds.length;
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
			// The grid may hand back a recycled view. Only a freshly created view gets the
			// centered gravity and the background, while the text is set on every call so a reused
			// cell never shows a stale title.
			if (convertView == null) {
				StyleTextView mTextView = new StyleTextView(LifeActivity.this);
				convertView = mTextView;
				mTextView.setGravity(Gravity.CENTER);
				convertView.setBackgroundResource(R.drawable.life_down_back);
			}
			((TextView) convertView).setText(titleIds[position]);
			return convertView;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent mIntent = new Intent(LifeActivity.this, LifeWebActivity.class);
		mIntent.putExtra("web_uri", lifeDownUris[position]);
		startActivity(mIntent);
	}

}
