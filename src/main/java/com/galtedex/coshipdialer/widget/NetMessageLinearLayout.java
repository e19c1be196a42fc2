/*
 * Banner that queues incoming text messages and slides into view to show them one at a time, with
 * previous and next arrows, a counter and a dismiss button. onNetMessage appends to the queue and
 * posts a delayed handler message; a second later showNetMessage slides the banner in if it sits
 * above its resting place and shows the first entry. Dismiss slides it back up and empties the
 * queue, and the arrows step position through the list. The view consumes all touches so nothing
 * beneath it reacts.
 */
package com.galtedex.coshipdialer.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;

import java.util.ArrayList;

public class NetMessageLinearLayout extends LinearLayout implements
		 View.OnClickListener {

	private ArrayList<String> messages = new ArrayList<String>();
	private Button mButton;
	private TextView messageText,messageTextProgress;
	private ImageButton lastImageButton;
	private ImageButton nextImageButton;
	public NetMessageLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this constructor creates the handler; with the one-argument constructor the null
		// check in onNetMessage skips the delayed show.
		showHandler = new Handler() {
			public void handleMessage(Message msg) {
				showNetMessage();
			};
		};
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mButton = (Button) findViewById(R.id.i_know);
		messageTextProgress = (TextView) findViewById(R.id.message_progress);
		messageText = (TextView) findViewById(R.id.message);
		lastImageButton = (ImageButton) findViewById(R.id.last_info);
		nextImageButton = (ImageButton) findViewById(R.id.next_info);
		// Only the dismiss button is checked; the arrow buttons are expected to be present
		// whenever it is.
		if (mButton != null) {
			mButton.setOnClickListener(this);
			lastImageButton.setOnClickListener(this);
			nextImageButton.setOnClickListener(this);
		}
	}

	public NetMessageLinearLayout(Context paramContext) {
		super(paramContext);
	}

	/**
	 * Each call posts its own refresh one second later; showNetMessage ignores refreshes once the
	 * banner has settled at zero translation.
	 */
	public void onNetMessage(String netMessageString) {
		messages.add(netMessageString);
		if (showHandler != null) {
			showHandler.sendEmptyMessageDelayed(0, 1000);
		}
	}

	public void onNetMessage(ArrayList<String> netMessages) {
		messages.addAll(netMessages);
		if (showHandler != null) {
			showHandler.sendEmptyMessageDelayed(0, 1000);
		}
	}

	private Handler showHandler;

	public void showNetMessage() {
		// Runs only with queued messages while the banner is translated upward, and always
		// restarts from the first message.
		if (messages != null && messages.size() > 0 && getTranslationY() < 0.0F) {
			// Parks the banner exactly one height up so the downward animation ends at its resting
			// place.
			setTranslationY(-getHeight());
			scrool(true);
			position = 0;
			messageTextProgress.setText(getResources().getString(R.string.message_progress, position +1, messages.size()));
			lastImageButton.setEnabled(false);
			nextImageButton.setEnabled(messages.size() > 1);
			messageText.setText(messages.get(position));
		}
	
	}

	private void scrool(final boolean show) {
		final int mTranslationY = getHeight();
		// Moves by a full height, down to show and up to hide. The animation only shifts drawing,
		// so onAnimationEnd clears it and sets the real translation: 0 when shown, minus the
		// height when hidden, which lets a later showNetMessage pass its check again.
		Animation mTranslateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, show? mTranslationY: -mTranslationY);
		mTranslateAnimation.setFillAfter(true);
		mTranslateAnimation.setDuration(500);
		startAnimation(mTranslateAnimation);
		mTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				 clearAnimation();
				 setTranslationY(show? 0:-mTranslationY);
			}
		});
		((ViewGroup) getParent()).invalidate();
	}
	 /**
	  * Index of the message on screen; -1 until the first show.
	  */
	 int position = -1;
	@Override
	public void onClick(View v) {
		// Ignores every button while the queue is empty, including after dismiss.
		if(messages.size()==0){
			return;
		}
		switch (v.getId()) {
		case R.id.i_know:
			scrool(false);
			// The next onNetMessage starts a fresh list.
			messages.clear();
			break;
		case R.id.last_info:
			if(position>0){
				position --;
			}
			// Clamped at the first message. The arrow states follow the current position.
			lastImageButton.setEnabled(position > 0);
			nextImageButton.setEnabled(position < messages.size() - 1);
			messageTextProgress.setText(getResources().getString(R.string.message_progress, position + 1, messages.size()));
			messageText.setText(messages.get(position));
			break;
		case R.id.next_info:
			// Clamped at the last message: with 3 queued, position stays at 2 and the counter
			// shows 3 of 3.
			if(position < messages.size()-1){
				position ++;
			}
			lastImageButton.setEnabled(position > 0);
			nextImageButton.setEnabled(position < messages.size() - 1);
			messageTextProgress.setText(getResources().getString(R.string.message_progress,  position +1, messages.size()));
			messageText.setText(messages.get(position));
			break;
		default:
			break;
		}
	}

	/**
	 * Returning true keeps touches on the banner from reaching views beneath it.
	 */
	public boolean onTouchEvent(MotionEvent paramMotionEvent) {
		return true;
	}
	
}
