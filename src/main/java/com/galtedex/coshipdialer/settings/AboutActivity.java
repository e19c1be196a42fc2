/*
 * Shows an about screen with contact details and the app version. Three of the entries open web
 * pages when tapped. initData formats the WeChat and QQ group strings and colours only the
 * inserted identifier. onResume and onPause report the screen's session to MobclickAgent.
 */
package com.galtedex.coshipdialer.settings;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.settings.otaupdate.OtaUpdate;
import com.galtedex.coshipdialer.utils.BaseActivity;
import com.gallavio.android.Constants;
import com.umeng.analytics.MobclickAgent;

public class AboutActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Both values are formatted into string resources, then located again in the result so that
	 * only they are coloured.
	 */
	private static final String WECHAT_NUMBER = "example_wechat";
	private static final String QQ_GROUP = "100000000";
	TextView mWechat;
	TextView mQQGroup;
	TextView mSinaWeibo;
	TextView mQQWeibo;
	TextView mVersion;
	TextView mWebsite;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
		mWechat =(TextView) findViewById(R.id.wechat_number);
		mQQGroup =(TextView) findViewById(R.id.qqgroup_number);
		mSinaWeibo =(TextView) findViewById(R.id.sina_weibo);
		mQQWeibo =(TextView) findViewById(R.id.tecent_weibo);
		mVersion =(TextView) findViewById(R.id.ecall_version);
		mWebsite = (TextView) findViewById(R.id.website);
		mSinaWeibo.setOnClickListener(this);
		mQQWeibo.setOnClickListener(this);
		mWebsite.setOnClickListener(this);
		initData();
	};
	
	private void initData() {
		String wechat= getResources().getString(R.string.wechat_number,WECHAT_NUMBER);
		// indexOf finds where the identifier landed in the formatted text. If a translation left
		// it out, start would be -1 and setSpan would throw.
		int start =wechat.indexOf(WECHAT_NUMBER);
		SpannableStringBuilder style=new SpannableStringBuilder(wechat);
		// With SPAN_EXCLUSIVE_INCLUSIVE, text inserted at the span's end takes the colour, but
		// text inserted at its start does not.
		style.setSpan(new ForegroundColorSpan(Color.BLACK),start,start+WECHAT_NUMBER.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		mWechat.setText(style);
		
		String qqgourp= getResources().getString(R.string.qqgroup_number, QQ_GROUP);
		int start1 =qqgourp.indexOf(QQ_GROUP);
		SpannableStringBuilder style1=new SpannableStringBuilder(qqgourp);
		style1.setSpan(new ForegroundColorSpan(Color.BLACK),start1,start1+QQ_GROUP.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		mQQGroup.setText(style1);
		
		// The version text comes from OtaUpdate.getVersion and is formatted into the ecall_version
		// string.
		String version =getResources().getString(R.string.ecall_version, OtaUpdate.getVersion(this));
		mVersion.setText(version);
	}
	
	@Override
	public void onClick(View v) {
		Uri uri;
		Intent it;
		// Only the three views given this listener in onCreate can reach this switch.
		switch (v.getId()) {
		case R.id.sina_weibo:
				uri = Uri.parse("http://weibo.com/1000000000/profile?topnav=1&wvr=5&user=1");
				it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			break;
		case R.id.tecent_weibo:
				uri = Uri.parse("http://t.qq.com/exampleaccount?preview");
				it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			break;
		case R.id.website:
			uri=Uri.parse("http://"+Constants.DOMIN_NAME_);
			it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause so that each visible stretch counts as one analytics session.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
