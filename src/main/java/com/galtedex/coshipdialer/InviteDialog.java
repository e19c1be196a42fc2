/*
 * Activity shown as an invite prompt for the phone number passed in the number extra. Each button
 * is handled in onClick: cancel just closes, not_remind toggles a check image and saves the invite
 * setting, the WeChat button shares a web page link through the WeChat SDK or shows a toast if
 * WeChat is missing, and the MMS button opens MessageListAct with the number and a prefilled
 * invite text. Both sharing paths close the activity afterwards.
 */
package com.galtedex.coshipdialer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.galtedex.coshipdialer.mms.free.MessageListAct;
import com.galtedex.coshipdialer.settings.SettingsMain;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;
import com.umeng.analytics.MobclickAgent;

public class InviteDialog extends Activity implements View.OnClickListener {
    /**
     * Filled in onCreate from the launching intent, which must carry extras with a number string.
     */
    String number = "";
    Button cancel;
    Button wechat;
    Button mms;
    ImageView remind;
    /**
     * Starts false on each creation; it is not read back from SettingsMain.
     */
    private boolean isNotRemind;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.invite_dialog);
        number = this.getIntent().getExtras().getString("number");
        remind = (ImageView)findViewById(R.id.not_remind);
        cancel = (Button)findViewById(R.id.cancel);
        wechat = (Button)findViewById(R.id.wechat);
        mms = (Button)findViewById(R.id.mms);
        cancel.setOnClickListener(this);
        wechat.setOnClickListener(this);
        mms.setOnClickListener(this);
        remind.setOnClickListener(this);
    }

    
    @Override
    public void onClick(View v) {
        boolean tempIsSelect;
    	switch(v.getId()) {
            case R.id.cancel:
                finish();
                break;
            case R.id.not_remind:
            	// Every tap flips the flag and saves the remind setting (its inverse) at once.
            	tempIsSelect = !isNotRemind;
        		isNotRemind = tempIsSelect;
        		if(isNotRemind){
        			((ImageView)v).setImageResource(R.drawable.btn_check_def);
        		}else {
        			((ImageView)v).setImageResource(R.drawable.btn_check_checked);
                }
        		// First tap: isNotRemind becomes true, the image switches to btn_check_def, and
        		// SetInviteFlag(false) is saved; a second tap saves true again.
        		SettingsMain.SetInviteFlag(!isNotRemind);
            	break;
            case R.id.wechat:
                // The API object needs registerApp with the same app ID before requests are sent.
                IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
                api.registerApp("YOUR_WECHAT_APP_ID");
                if (api.isWXAppInstalled()) {
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = this.getString(R.string.share_wx_url);

                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = this.getString(R.string.app_share_freecall_title);
                    msg.description = this.getString(R.string.share_description);

                    Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                    msg.thumbData = Util.bmpToByteArray(thumb, true);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // Gives each request a distinct tag, "webpage" followed by the current time in
                    // milliseconds.
                    req.transaction = buildTransaction("webpage");
                    req.message = msg;
                    // WXSceneSession sends the page into a chat rather than a shared feed.
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                    api.sendReq(req);
                } else {
                	Toast.makeText(this, R.string.toast_weixin_uninstall, Toast.LENGTH_SHORT).show();
                }
                // Closes in both branches, after sending the request or after showing the toast.
                finish();
                break;
            case R.id.mms:
                // Records an analytics event before the compose screen opens.
                MobclickAgent.onEvent(this, "invite_join");
            	Intent intent = new Intent(this, MessageListAct.class);
    			// The number travels as a one-element array; conv_from and message_text go along
    			// for the compose screen to read.
    			intent.putExtra("CONATCT_NUMBERS",
    			        new String[]{number});
    			intent.putExtra("conv_from", 3);
    			intent.putExtra("message_text",
    			        getString(R.string.invite_message));
    			startActivity(intent);
    			finish();
                break;
    	}
    	
    }

    /**
     * The ternary binds looser than +, so a non-null type gives type followed by the millis and
     * null gives just the millis.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
            + System.currentTimeMillis();
    }
}
