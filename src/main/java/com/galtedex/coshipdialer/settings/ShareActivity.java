/*
 * Shows a list of share targets and, when one is tapped, sends a share message through the
 * matching channel: two WeChat scenes, QQ, Weibo or a plain-text send intent. The `icons` array
 * drives the whole screen. `ShareAdapter` renders one row per entry, and the click listener
 * switches on the tapped entry's drawable id to choose the channel. `onCreate` fixes the shared
 * title and description once, then builds the Weibo, QQ and WeChat API handles that the click
 * branches and helper methods read later. Weibo results come back through `onResponse`, and QQ
 * results come back through a listener passed to `shareToQQ`.
 */
package com.galtedex.coshipdialer.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.utils.BaseActivity;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.exception.WeiboShareException;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;

public class ShareActivity extends BaseActivity implements IWeiboHandler.Response{
    /**
     * Row order and click dispatch both come from this array. Row i shows icons[i] with the i-th
     * string of share_array, so that string array needs at least as many entries as this one. The
     * click switch matches drawable ids rather than positions, so rows can be reordered freely.
     */
    int[] icons = new int[] {
            R.drawable.more_share_weixin_friends_icon,
            R.drawable.more_share_weixin_icon,
            R.drawable.more_share_qq_icon,
            R.drawable.more_share_sms_icon,
            R.drawable.more_share_xinlang_icon
    };

    ListView mShareList;
    ShareAdapter mAdapter;
    
    private String titleString, contentString;
    private QQShare mQQShare = null;
    private IWeiboShareAPI mWeiboShareAPI;
    private Tencent  mTencent;
    private IWXAPI api;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_activity);
        mShareList = (ListView) findViewById(R.id.share_list);
        mAdapter = new ShareAdapter(this);
        mShareList.setAdapter(mAdapter);
        String tmpTitle = getIntent().getStringExtra("titleString");
        String tmpContent = getIntent().getStringExtra("contentString");
        
        // Treats a missing extra and an empty extra the same way, so the share messages never
        // carry a blank title or description.
        if( tmpTitle == null || tmpTitle.isEmpty()) {
        	titleString = getString(R.string.app_share_freecall_title);
		} else {
			titleString = tmpTitle;
		}
        if( tmpContent == null || tmpContent.isEmpty() ) {
        	contentString = getString(R.string.share_description);
		} else {
			contentString = tmpContent;
		}

        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "WEIBO_APP_KEY");
        // Only on recreation is the launching intent handed to the Weibo API, which may then
        // report a result through `onResponse`.
        if (savedInstanceState != null) {
            mWeiboShareAPI.handleWeiboResponse(this.getIntent(), this);
        } 
        //qq
        mTencent = Tencent.createInstance("QQ_APP_ID", getApplicationContext() );
        api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID");
        api.registerApp("WECHAT_APP_ID");
        
        //item
        mShareList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                switch (mAdapter.getItem(position)) {
                // Posts to the WeChat timeline scene. Unlike the session branch below, this branch
                // also checks that the installed app supports the API, and shows a separate toast
                // when it does not.
                case R.drawable.more_share_weixin_friends_icon:{
                	MobclickAgent.onEvent(parent.getContext(), "share_free");
                    if(api.isWXAppInstalled()){
                        if (api.isWXAppSupportAPI()) {
                            WXWebpageObject webpage = new WXWebpageObject();
                            webpage.webpageUrl = getString(R.string.share_wx_url);
                            WXMediaMessage msg = new WXMediaMessage(webpage);
                            msg.title = titleString;
                            msg.description = contentString;

                            // Decodes a fresh launcher bitmap on every tap, because
                            // `bmpToByteArray` recycles it after compressing.
                            Bitmap thumb = BitmapFactory.decodeResource(ShareActivity.this.getResources(), R.drawable.ic_launcher);
                            msg.thumbData = bmpToByteArray(thumb, true);

                            SendMessageToWX.Req req = new SendMessageToWX.Req();
                            // The transaction id is "webpage" followed by the current
                            // milliseconds, so repeated taps get distinct ids.
                            req.transaction = buildTransaction("webpage");
                            req.message = msg;
                            req.scene= SendMessageToWX.Req.WXSceneTimeline;
                            api.sendReq(req);
                        }else {
                            Toast.makeText(ShareActivity.this, R.string.toast_weixin_unsupport, Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(ShareActivity.this, R.string.toast_weixin_uninstall, Toast.LENGTH_SHORT).show();
                    }
                }
                    break;
                // Sends the same webpage message to a WeChat chat session. Only installation is
                // checked here.
                case R.drawable.more_share_weixin_icon:{
                	MobclickAgent.onEvent(parent.getContext(), "share_free");
                	
                	if(api.isWXAppInstalled()){
	                    WXWebpageObject webpage = new WXWebpageObject();
	                    webpage.webpageUrl = getString(R.string.share_wx_url);
	                    WXMediaMessage msg = new WXMediaMessage(webpage);
	                    msg.title = titleString;
	                    msg.description = contentString;
	                    
	                    Bitmap thumb = BitmapFactory.decodeResource(ShareActivity.this.getResources(), R.drawable.ic_launcher);
	                    msg.thumbData = bmpToByteArray(thumb, true);
	
	                    SendMessageToWX.Req req = new SendMessageToWX.Req();
	                    req.transaction = buildTransaction("webpage");
	                    req.message = msg;
	                    req.scene = SendMessageToWX.Req.WXSceneSession;
	                    api.sendReq(req);
                	}else
                	{
                		Toast.makeText(ShareActivity.this, R.string.toast_weixin_uninstall, Toast.LENGTH_SHORT).show();
                	}
                }
                    break;
                case R.drawable.more_share_xinlang_icon:
                {
                	MobclickAgent.onEvent(parent.getContext(), "share_free");
                    // Registration comes first, before the environment check and the send.
                    // `checkEnvironment(true)` either returns false, in which case nothing is
                    // sent, or throws `WeiboShareException`, whose message is shown in a long
                    // toast.
                    mWeiboShareAPI.registerApp();
                    try
                    {
                        if (mWeiboShareAPI.checkEnvironment(true)) { 
                            WeiboMultiMessage weiboMessage = new WeiboMultiMessage(); 
                            // The Weibo message carries both a webpage object and an image object,
                            // and each decodes its own copy of the launcher bitmap.
                            weiboMessage.mediaObject = getWebpageObj();
                            weiboMessage.imageObject = getImageObj();
                            SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest(); 
                            // For Weibo, the raw millisecond time alone is used as the transaction
                            // id.
                            request.transaction = String.valueOf(System.currentTimeMillis());
                            request.multiMessage = weiboMessage; 
                            mWeiboShareAPI.sendRequest(request);
                        }
                    }
                    catch(WeiboShareException e)
                    {
                        e.printStackTrace();
                        Toast.makeText(ShareActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }

                    break;
                }
                case R.drawable.more_share_qq_icon: {
                	MobclickAgent.onEvent(parent.getContext(), "share_free");
                    onQQClickShare();
                    break;        
                }
                case R.drawable.more_share_sms_icon: {
                	// This row logs "invite_join" instead of "share_free". It sends the invite
                	// text through a generic `ACTION_SEND` intent, so any app that accepts
                	// text/plain can handle it.
                	MobclickAgent.onEvent(parent.getContext(), "invite_join");
                    Intent smsIntent = new Intent(Intent.ACTION_SEND);
                    smsIntent.setType("text/plain");
                    smsIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_message));
                    smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(smsIntent);
                    break;
                }
                default:
                    break;
                }
            }
            
        });
    }
    /**
     * Appends the current milliseconds to the given prefix. For example, "webpage" at time 12345
     * gives "webpage12345", and a null prefix gives just "12345".
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    /**
     * Builds the Weibo link card: a fresh GUID, the resolved title and description, the launcher
     * icon as thumbnail and share_url as the target. The description doubles as the default text.
     */
    private WebpageObject getWebpageObj() {
        WebpageObject mediaObject = new WebpageObject();
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = titleString;
        mediaObject.description = contentString;
        Bitmap imageData = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        mediaObject.setThumbImage(imageData);
        mediaObject.actionUrl=getString(R.string.share_url);
        mediaObject.defaultText = contentString;
        return mediaObject;
    }
    private ImageObject getImageObj() {
        ImageObject imageObject = new ImageObject();
        Bitmap imageData = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        imageObject.setImageObject(imageData);
        return imageObject;
    }
    
    /**
     * Encodes the bitmap as PNG. The quality value of 100 is ignored for PNG because PNG is
     * lossless. Compression has to finish before any recycle, and once `needRecycle` is true the
     * caller must not touch the bitmap again.
     */
    private byte[] bmpToByteArray(Bitmap bm, boolean needRecycle) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
	
        if( needRecycle ) {
        	bm.recycle();
        }
        
        byte[] result = baos.toByteArray();
	
        return result;
    }
    
    /**
     * Adapter whose row count and items come straight from the outer `icons` array, with labels
     * taken from share_array at the same index.
     */
    class ShareAdapter extends BaseAdapter{
        String[] arrays;
        LayoutInflater mInflater;
        Context mContext;

        public ShareAdapter(Context context){
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            arrays = context.getResources().getStringArray(R.array.share_array);
            mContext = context;
        }

        public int getCount() {
            return icons.length;
        }

        /**
         * Returns the drawable id, which is the value the click listener switches on.
         */
        public Integer getItem(int position) {
            return icons[position];
        }

        /**
         * Every row reports id 0. Clicks are identified through `getItem`, not the id.
         */
        public long getItemId(int position) {
            return 0;
        }

        /**
         * A recycled row reuses the `ViewHolder` stored in its tag, which avoids repeated
         * `findViewById` calls. Only a brand-new row is inflated and gets a holder attached.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if ( convertView == null)
            {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.share_item, null);
                viewHolder.mIcon = (ImageView) convertView.findViewById(R.id.share_icon);
                viewHolder.mShareText = (TextView) convertView.findViewById(R.id.share_text);
                convertView.setTag(viewHolder);
            } else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.mIcon.setImageResource(icons[position]);
            viewHolder.mShareText.setText(arrays[position]);
            return convertView;
        }
    }

  final class ViewHolder {
      ImageView mIcon;
      TextView mShareText;
  }
    
    /**
     * Shares a default-type link card to QQ using the same title and description as the other
     * channels, the share_url target and a launcher image served from the configured domain. Each
     * of the three outcomes reported to the listener is shown as its own short toast.
     */
    private void onQQClickShare(){
         Bundle params = new Bundle();
         params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
         params.putString(QQShare.SHARE_TO_QQ_TITLE, titleString);
         params.putString(QQShare.SHARE_TO_QQ_SUMMARY, contentString);
         params.putString(QQShare.SHARE_TO_QQ_TARGET_URL,  getString(R.string.share_url) );
         params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, "http://"+ com.gallavio.android.Constants.DOMAIN_NAME + "/images/ic_launcher.png");
         params.putString(QQShare.SHARE_TO_QQ_APP_NAME, "eCall");
         
         mTencent.shareToQQ(this, params, new IUiListener() {
             
             @Override
             public void onError(UiError e) {
                 Toast.makeText(ShareActivity.this, R.string.errcode_failer, Toast.LENGTH_SHORT).show();
             }
             
             @Override
             public void onComplete(Object response) {
                 Toast.makeText(ShareActivity.this, R.string.errcode_success, Toast.LENGTH_SHORT).show();
             }
             
             @Override
             public void onCancel() {
                 Toast.makeText(ShareActivity.this, R.string.errcode_cancel, Toast.LENGTH_SHORT).show();
             }
         });
    }
    
    /**
     * Paired with `onPause` so the analytics agent can time how long this screen is visible.
     */
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    };

    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    };
    
    //IWeiboHandler.Response
    @Override
    public void onResponse(BaseResponse baseResp)
    {
        // Only two result codes give feedback. Code 0 shows the success string and code 2 shows
        // the deny string. Every other code is ignored silently.
        switch (baseResp.errCode)
        {
            case 0:
            	Toast.makeText(this, R.string.errcode_success, Toast.LENGTH_SHORT).show();
                break;
            case 2: {
            	Toast.makeText(ShareActivity.this, R.string.errcode_deny, Toast.LENGTH_SHORT).show();
                break;
            }
            default:
                break;
        }
    }
 }
