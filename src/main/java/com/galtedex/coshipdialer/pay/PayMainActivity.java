/*
 * Lists purchasable products. onCreate builds the views and then starts a thread whose run fetches
 * product XML from Constants.ORDER_INFO_URL, parses it into payItemBeans, and posts
 * EVENT_REQUEST_DATE_FINISH to mHandler. handleMessage runs on the main thread and either shows
 * the list through PayAdapter or, if no items were parsed, shows an error toast. Tapping a row
 * opens PaySureActivity with that item's fields joined by "&", and the account text opens
 * BookActivity. The list is written only on the worker thread before the message is sent, and read
 * on the main thread after it.
 */
package com.galtedex.coshipdialer.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.utils.ResourceHelp;
import com.galtedex.coshipdialer.widget.StyleTextView;
import com.gallavio.android.Constants;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class PayMainActivity extends Activity implements AdapterView.OnItemClickListener,
		Handler.Callback, Runnable, View.OnClickListener {

	private String Tag = "PayMainActivity";
	private static final int EVENT_REQUEST_DATE_FINISH = 100;
	/**
	 * On this event the handler rebuilds the adapter over the current list without changing any
	 * view visibility.
	 */
	private static final int EVENT_QUERY_DATE_FINISH = 101;

	/**
	 * Created in initView on the main thread with this activity as its callback, so messages sent
	 * from run are handled on the UI thread.
	 */
	private Handler mHandler;
	private StyleTextView bottomText;
	private ListView payListView;
	private FrameLayout progressLayout;
	private PayAdapter payAdapter;
	private LayoutInflater layoutInflater;
	private List<PayItemBean> payItemBeans;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must run before the thread starts, because run uses mHandler and payItemBeans,
		// which are created there.
		initView();
		new Thread(this).start();
	}

	private void initView() {
		setContentView(R.layout.pay_main);
		bottomText = (StyleTextView) findViewById(R.id.bottom_text);
		progressLayout = (FrameLayout) findViewById(R.id.progress_layout);
		findViewById(R.id.book_Text).setOnClickListener(this);
		payListView = (ListView) findViewById(R.id.list);
		payItemBeans = new ArrayList<PayItemBean>();
		layoutInflater = LayoutInflater.from(this);
		payListView.setOnItemClickListener(this);
		payListView.setLayoutAnimation(getAnimationController());
		mHandler = new Handler(this);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case EVENT_REQUEST_DATE_FINISH:
			// An empty list means the fetch returned nothing or parsing produced no items. In that
			// case the progress overlay stays visible and only a toast is shown.
			if (payItemBeans.size() > 0) {
				progressLayout.setVisibility(View.GONE);
				bottomText.setVisibility(View.VISIBLE);
				payListView.setVisibility(View.VISIBLE);
				payAdapter = new PayAdapter();
				payListView.setAdapter(payAdapter);
			}else {
				Toast.makeText(this, getResources().getString(R.string.pay_center_excption), 
						Toast.LENGTH_LONG).show();
			}
			break;
		case EVENT_QUERY_DATE_FINISH:
			payAdapter = new PayAdapter();
			payListView.setAdapter(payAdapter);
			break;
		}

		// Returning false lets the Handler's own handleMessage also run after this callback.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes straight into payItemBeans, the same list the adapter reads, so
		// rows and items line up.
		PayItemBean payItemBean = payItemBeans.get(position);
		Intent intent = new Intent(this, PaySureActivity.class);
		// Packs the item into one string as pay&give&unitPrice&totalTime&id. For example, 10.00,
		// 2.0, 0.15, 60 and 3 become "10.00&2.0&0.15&60&3". The type and subject fields are not
		// passed on.
		StringBuffer stringBuffer = new StringBuffer(payItemBean.pay);
		stringBuffer.append("&" + payItemBean.give);
		stringBuffer.append("&" + payItemBean.unitPrice);
		stringBuffer.append("&" + payItemBean.totalTime);
		stringBuffer.append("&" + payItemBean.id);
		intent.putExtra("stringBuffer", stringBuffer.toString());
		startActivity(intent);
	}

	/**
	 * Fields are filled from the item child tags: price goes to pay, gift_price to give,
	 * unit_price to unitPrice, minutes to totalTime, and type and subject to fields of the same
	 * name.
	 */
	public class PayItemBean {
		String pay;
		String give;
		String unitPrice;
		String totalTime;
		int id;
		int type;
		String subject;
	}
	
	/**
	 * 
	 * <products> 
     *   <item> 
     *   	<id>1</id> 
     *   	<subject>TEST</subject> 
     *   	<type>1</type> 
     *   	<price>1.00</price> 
     *   	<minutes>5</minutes>     充值的通话时长（单位：分钟） 
     *   	<unit_price>0.2</unit_price>     单价（单位：元/分钟） 
     *   	<gift_price>1.0</gift_price>     赠送的价值（元） 
     *   	<showprice>1.0</showprice> 
     *   </item> 
     *   </products> 
     * @param xmlString 
	 */

	private void analyzeProducts(String xmlString) {
		// A null or empty response leaves the list unchanged, which leads to the error toast in
		// handleMessage.
		if (null == xmlString || xmlString.equals("") || xmlString.length() == 0) {
			Log.e(Tag, "xmlString is empty");
			return;
		}

		XmlPullParser xmlPullParser = null;
		PayItemBean payItemBean = null;
		try {
			xmlPullParser = Xml.newPullParser();
			xmlPullParser.setInput(
					new ByteArrayInputStream(xmlString.getBytes()),
					"utf-8");
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// Each item start tag begins a new bean. The child tags that follow fill it,
					// with nextText reading each element's text and moving the parser to its end
					// tag.
					if (xmlPullParser.getName().equals("item")) {
						payItemBean = new PayItemBean();
						break;
					}
					if (xmlPullParser.getName().equals("")) {
						payItemBean.id = Integer.parseInt(xmlPullParser.nextText());
						break;
					}
					if (xmlPullParser.getName().equals("type")) {
						payItemBean.type = Integer.parseInt(xmlPullParser.nextText());
						break;
					}
					if (xmlPullParser.getName().equals("price")) {
						payItemBean.pay = xmlPullParser.nextText();
						break;
					}
					if (xmlPullParser.getName().equals("gift_price")) {
						payItemBean.give = xmlPullParser.nextText();
						break;
					}
					if (xmlPullParser.getName().equals("unit_price")) {
						payItemBean.unitPrice = xmlPullParser.nextText();
						break;
					}
					if (xmlPullParser.getName().equals("minutes")) {
						payItemBean.totalTime = xmlPullParser.nextText();
						break;
					}
					if (xmlPullParser.getName().equals("subject")) {
						payItemBean.subject = xmlPullParser.nextText();
						break;
					}
					break;
				case XmlPullParser.END_TAG:
					// A closing item tag appends the finished bean and clears the reference before
					// the next item begins.
					if (xmlPullParser.getName().equals("item")) {
						payItemBeans.add(payItemBean);
						payItemBean = null;
						break;
					}
				}
				eventType = xmlPullParser.next();
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads payItemBeans directly, so a new adapter must be set after the list changes for the
	 * rows to update.
	 */
	private class PayAdapter extends BaseAdapter {

		public PayAdapter() {}

		@Override
		public int getCount() {
			return payItemBeans.size();
		}

		@Override
		public Object getItem(int position) {
			return payItemBeans.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; onItemClick uses the position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is not reused, so no
			// visibility state carries over from an earlier row.
			convertView = layoutInflater.inflate(R.layout.pay_list_item, null);
			ImageView rightView = (ImageView) convertView
					.findViewById(R.id.detail_bt);
			TextView payText = (TextView) convertView
					.findViewById(R.id.pay_item_text);
			TextView payConText2 = (TextView) convertView
					.findViewById(R.id.pay_item_con1);
			TextView payConText3 = (TextView) convertView
					.findViewById(R.id.pay_item_con2);
			ImageView tagFavourableImg = (ImageView) convertView
					.findViewById(R.id.especial_favourable);
			ImageView tagHotImg = (ImageView) convertView
					.findViewById(R.id.especial_hot);
			PayItemBean payItemBean = payItemBeans.get(position);
			payText.getPaint().setFakeBoldText(true);
			payText.setTextSize(10);
			String pay = "";
			String give = "";
			String unitPrice = "";
			// Shows only the integer part of the price: "10.00" becomes "10". A value with no "."
			// leaves pay empty. give is handled the same way.
			if (payItemBean.pay.indexOf(".") != -1) {
				pay = (String) payItemBean.pay.subSequence(0,
						payItemBean.pay.indexOf("."));
			}
			if (payItemBean.give.indexOf(".") != -1) {
				give = payItemBean.give.substring(0,
						payItemBean.give.indexOf("."));
			}
			if (payItemBean.unitPrice.indexOf(".") != -1) {
				// Keeps at most two decimals: "0.125" has its "." at index 1, and 1+3=4 is at most
				// the length 5, so it becomes "0.12". "0.2" gives 4, which is more than the length
				// 3, so it is kept whole.
				if (payItemBean.unitPrice.indexOf(".") + 3 <= payItemBean.unitPrice
						.length()) {
					unitPrice = (String) payItemBean.unitPrice.subSequence(0,
							payItemBean.unitPrice.indexOf(".") + 3);
				} else {
					unitPrice = payItemBean.unitPrice;
				}
				
			} else {
				unitPrice = payItemBean.unitPrice;
			}

			payText.setText(pay);
			payConText2
					.setText(getString(R.string.pay_item_content1, pay, give));
			payConText3.setText(getString(R.string.pay_item_content2,
					unitPrice, payItemBean.totalTime));
			// Type 1 shows the favourable badge, type 2 the hot badge, and any other type hides
			// the hot badge and uses the middle background.
			if (payItemBean.type == 1) {
				tagFavourableImg.setVisibility(View.VISIBLE);
				payText.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.pay_one_level));
			} else if (payItemBean.type == 2) {
				tagHotImg.setVisibility(View.VISIBLE);
				payText.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.pay_thread_level));
			} else {
				tagHotImg.setVisibility(View.GONE);
				payText.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.pay_tow_level));
			}
			rightView.setBackgroundDrawable(ResourceHelp.getDrawable(
					R.drawable.a2_expander_close_light, ".png"));

			return convertView;
		}

	}

	/**
	 * FUN getAnimationController
	 * 
	 * @return LayoutAnimationController PAR VOID
	 */
	protected LayoutAnimationController getAnimationController() {
		// Each row fades in while sliding down from one row-height above over 300 ms. The 0.5
		// delay factor starts each next row 150 ms after the previous one.
		int duration = 300;
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(duration);
		set.addAnimation(animation);
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(duration);
		set.addAnimation(animation);
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);
		controller.setOrder(LayoutAnimationController.ORDER_NORMAL);

		return controller;
	}

	@Override
	public void run() {
		// Runs on the worker thread, so the network request stays off the main thread; the UI is
		// touched only through the posted message.
		String orderString = PayNetUtils.getRequest(Constants.ORDER_INFO_URL, null);
		analyzeProducts(orderString);
		mHandler.sendEmptyMessage(EVENT_REQUEST_DATE_FINISH);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The account text opens BookActivity.
		case R.id.book_Text:// 点击账户信息
		{
			startActivity(new Intent(this, BookActivity.class));
		}
			break;
		}
	}

}
