/*
 * Frame that switches between a progress view and an empty-message text, both found among its
 * children by id. The loading flag can be set before attach; attach looks up the two views and
 * shows the progress state if loading had already begun. stopLoading uses the looked-up views
 * directly, so it is meant to run after attach.
 */
package com.galtedex.coshipdialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;

public class Loading extends FrameLayout {
	private View progressView;
	private TextView emptyView;
	public Loading(Context context) {
		this(context,null);
	}
	public Loading(Context context, AttributeSet attrs) {
		super(context,attrs);
	}
	public Loading(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		progressView = findViewById(R.id.contacts_list_loading);
		emptyView = (TextView) findViewById(R.id.list_empty);
		// Replays a startLoading call that came before the child views were looked up.
		if(isLoading){
			progressView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.INVISIBLE);
		}
	}
	boolean isLoading = false;
	public void startLoading(){
		isLoading = true;
		// Before attach only the flag is set; the visibility change waits for onAttachedToWindow.
		if(progressView != null){
			progressView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * When empty, stringType fills the no_info format, unless it equals the ignore string, in
	 * which case the text is cleared. When not empty the text view is hidden and keeps its old
	 * text.
	 */
	public void stopLoading(boolean isEmpty,String stringType){
		isLoading = false;
		progressView.setVisibility(View.INVISIBLE);
		emptyView.setVisibility((isEmpty) ? View.VISIBLE : View.INVISIBLE);
		if(isEmpty){
			if(getContext().getString(R.string.ignore).equals(stringType)){
				emptyView.setText(null);
			}else{
				emptyView.setText(getResources().getString(R.string.no_info, stringType));
			}
		}
	}
	
}
