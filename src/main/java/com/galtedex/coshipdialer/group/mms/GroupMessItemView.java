/*
 * Renders one group-chat message as a list row that holds both a sent-side and a received-side set
 * of child views, and shows only one side per message. onFinishInflate caches the child views.
 * bind stores the item and hands it to bindSms, which picks a layout for picture, GIF emoticon,
 * still emoticon, voice or text messages and picks the side by box id. The row also serves as a
 * download-progress listener (setProgress, setProgressFinish) and drives voice animation and click
 * handling for GroupMmsAdapter. Nearly every method reads mMessageItem, so bind must run first,
 * and setBmCache must run before a picture row is bound.
 */
package com.galtedex.coshipdialer.group.mms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ClipDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.contacts.detail.DetailActivity;
import com.galtedex.coshipdialer.group.GroupMessageItem;
import com.galtedex.coshipdialer.group.GroupMmsAdapter;
import com.galtedex.coshipdialer.mms.Contact;
import com.galtedex.coshipdialer.mms.CustomTextView;
import com.galtedex.coshipdialer.mms.MListBitmapCache;
import com.galtedex.coshipdialer.mms.MessUtil;
import com.galtedex.coshipdialer.mms.MyLinkMovementMethod;
import com.galtedex.coshipdialer.mms.transaction.DownloadManager;
import com.galtedex.coshipdialer.mms.transaction.TransactionService;
import com.galtedex.coshipdialer.mms.ui.Presenter;
import com.galtedex.coshipdialer.mms.view.gif.GifView;
import com.galtedex.coshipdialer.utils.PhotoLoder;
import com.galtedex.coshipdialer.utils.Utils;
import com.galtedex.coshipdialer.widget.ContactHeadImage;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A row view whose child views come from XML, so any view looked up in onFinishInflate is null if
 * the layout lacks it. It also implements the download manager's view callback so picture
 * downloads can report progress straight to the row.
 */
public class GroupMessItemView extends LinearLayout implements View.OnClickListener, DownMannager2.MessViewIterface {

    private static final String TAG = GroupMessItemView.class.getSimpleName();
    private static final boolean DEBUG_DONT_LOAD_IMAGES = false;
    private static final boolean DEBUG = false;
    /**
     * Extra key under which the message URI is passed to TransactionService when a download is
     * cancelled.
     */
    private static final String CANCEL_URI = "canceluri";

    public static String PREFIX_SEND = null;
    public static String PREFIX_RECEIVE = null;
    
    private ContactHeadImage imgHeadSend;
    private ContactHeadImage imgHeadIn;
    private CustomTextView msendtextV;
    private TextView senddateV;
    private CustomTextView mintextV;
    private TextView inDateV;
    private GifView sendGif;
    private GifView inGif;
    private ImageView imagV_In;
    private ImageView imagV_Send;
    private ImageView send_netflag;
    private ImageView in_netflag;
    private FrameLayout inframev;
    private ProgressBar inProgress;
    private ProgressBar send_progress;
    private ImageView inCover;
    private ImageView sendVoiceV;
    private ImageView inVoiceV;
    private View inVoiceVout;
    private View sendVoiceVout;
    private ImageView inVoiceReadIcon;
    private TextView inlenV;
    private TextView sendlenV;
    /**
     * Looping animations for the received and sent voice bubbles. They are built lazily in
     * startSoundAnim and dropped in stopSoundAnim.
     */
    private AnimationDrawable ad;
    private AnimationDrawable ad_right;
    private CheckBox check;
    private TextView dayTextv;
    /**
     * When true, setInheadImg shows the shared robot avatar instead of looking up the sender by
     * phone number. Set through setRobot.
     */
    private boolean isrobot;
    
    public static final String TYPESMS = "sms";
    
    private View mMessageBlock;
    private LinearLayout mMmsLayout;
    private TextView mDateView;
    private ImageView mLockedIndicator;
    private ImageView mDeliveredIndicator;
    private ImageView mDetailsIndicator;
    private ImageView mSimIndicatorView;
    private TextView mSimMessageAddress;
    private ImageView mNotMediaIcon;

    /**
     * The item bound most recently. Progress callbacks compare their message id against it to
     * decide whether the update still belongs to this row.
     */
    private GroupMessageItem mMessageItem;
    private int mPosition;
    /**
     * Thumbnail cache keyed by image path, supplied by the adapter through setBmCache and used
     * only in the picture branch of bindSms.
     */
    private MListBitmapCache mListBmCache;

    /**
     * Error code that makes setfailedText show the specific "no e-call" failure string instead of
     * the generic one.
     */
    public static final int ERROR_NOECALL=-1000;

    static final int MSG_LIST_EDIT   = 1;
    static final int MSG_LIST_PLAY   = 2;
    static final int MSG_LIST_DETAILS = 3;
    static final int MSG_LIST_IMPORT_CONTACT = 4;

    /**
     * Chooses in inflateDownloadControls whether mDownloading becomes a cancel button with a
     * confirmation dialog or a plain label.
     */
    private boolean isMmsCancelable = false;

    private TextView mBodyTopTextView;
    private TextView mBodyButtomTextView;
    private Button mDownloadButton;
    private View mDownloading;
    private CheckBox mChecked;
    private ImageView mImageView;
    private ImageButton mSlideShowButton;
    private View mMmsView;
    private Presenter mPresenter;
    
    public GroupMessItemView(Context context) {
        super(context);
        mContext = context;
        inti();
    }

    public GroupMessItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        inti();
    }

    private void inti() {

    }

    @Override
    protected void onFinishInflate() {
       super.onFinishInflate();
        
        check=(CheckBox) findViewById(R.id.selected_check);
        dayTextv=(TextView)findViewById(R.id.dateText);
        imgHeadSend = (ContactHeadImage) findViewById(R.id.img_send);
        imgHeadIn = (ContactHeadImage) findViewById(R.id.img_in);
        msendtextV=(CustomTextView) findViewById(R.id.sendtext);
        senddateV=(TextView)findViewById(R.id.senddate);
        mintextV=(CustomTextView)findViewById(R.id.intext);
        inDateV=(TextView)findViewById(R.id.indate);
        imagV_In= (ImageView) findViewById(R.id.in_pic);
        imagV_Send= (ImageView) findViewById(R.id.send_pic);
        send_netflag=(ImageView) findViewById(R.id.send_net_flag);
        in_netflag=(ImageView)findViewById(R.id.in_net_flag);
        inProgress=(ProgressBar)findViewById(R.id.in_progress);
        send_progress=(ProgressBar)findViewById(R.id.send_progress);
        inCover=(ImageView)findViewById(R.id.in_pic_cover);
        inframev=(FrameLayout)findViewById(R.id.in_layout);
        sendVoiceV=(ImageView)findViewById(R.id.send_voice);
        inVoiceV=(ImageView)findViewById(R.id.in_voice);
        inVoiceReadIcon=(ImageView)findViewById(R.id.in_net_flag2);
        inVoiceVout=findViewById(R.id.in_voice_out);
        sendVoiceVout=findViewById(R.id.send_voice_out);
        inlenV=(TextView)findViewById(R.id.in_leng);
        sendlenV=(TextView)findViewById(R.id.send_leng);
        sendGif=(GifView)findViewById(R.id.send_gif);
        inGif=(GifView)findViewById(R.id.in_gif);
        
    }

    public void markAsSelected(boolean b){

    }

    /**
     * mMessageItem is assigned before bindSms runs, because bindSms picks its branch from
     * mMessageItem rather than from its argument. flagbeginDate shows the day header above the
     * first message of a day. isSelMode shows the checkbox, ticked when the host's selection list
     * holds this message.
     */
    public void bind(GroupMessageItem msgItem, boolean isSelMode, int position, boolean flagbeginDate) {

        mMessageItem=msgItem;
        mPosition=position;
        
        if (dayTextv!=null){
            if(flagbeginDate==true){
                dayTextv.setVisibility(View.VISIBLE);
                dayTextv.setText(msgItem.getDayString(getContext()));
            }else{
                dayTextv.setVisibility(View.GONE);
            }
        }
        
        if(check!=null){

            if(isSelMode==true){
                check.setVisibility(View.VISIBLE);
                // Only works when the view's context implements GroupMmsAdapter.UIface; any other
                // context makes this cast throw in selection mode.
                List<Integer> list = ((GroupMmsAdapter.UIface) mContext).getSelectMsg();
                Log.d(TAG, "==check id==="+msgItem.getMsgId());
                // The long id is cast to int so that contains boxes it as an Integer. A boxed Long
                // would never equal the list's Integer entries, so no row would ever show as
                // checked.
                if(list.contains((int) msgItem.getMsgId())){
                    check.setChecked(true);
                }else{
                    check.setChecked(false);
                }
            }else{
                check.setVisibility(View.GONE);
            }
        }
        bindSms(msgItem);

        
    }

    private boolean isSimCardMessage() {
        return false;
    }

    public void onMessageListItemClick() {
        Log.d(TAG, "=====messclk=========");
    }

    private void setOnClickListener(GroupMessageItem msgItem) {
        Log.d(TAG, "======setclk for img ==="+msgItem);
    }

    private void showMmsView(boolean visible) {
        
    }

    private CharSequence formatMessage(GroupMessageItem msgItem, String body,
            int subId, String subject, Pattern highlight, String contentType) {
    
        SpannableStringBuilder buf = new SpannableStringBuilder();

        return buf;

    }
    
    private String buildTimestampLine(String timestamp) {
        return timestamp;
    }
    
    private void showDownloadingAttachment() {
        // Must run first, since mDownloading and mDownloadButton stay null until the controls are
        // set up.
        inflateDownloadControls();
        mDownloading.setVisibility(View.VISIBLE);
        mDownloadButton.setVisibility(View.GONE);
    }

    /**
     * mDownloadButton doubles as the "already set up" marker, so the lookups and the listener
     * wiring happen only once per view.
     */
    private void inflateDownloadControls() {
        if (mDownloadButton == null) {
            //Inflate the download controls
            findViewById(R.id.mms_downloading_view_stub)
                    .setVisibility(View.VISIBLE);
            mDownloadButton = (Button) findViewById(R.id.btn_download_msg);
            // With cancel enabled, tapping the cancel control asks for confirmation first. Only
            // the positive button acts, through mCancelLinstener.
            if (isMmsCancelable) {
                mDownloading = (Button) findViewById(R.id.btn_cancel_download);
                mDownloading.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        new AlertDialog.Builder(mContext)
                                .setTitle(R.string.cancel_downloading)
                                .setIconAttribute(android.R.attr.alertDialogIcon)
                                .setCancelable(true)
                                .setPositiveButton(R.string.yes, mCancelLinstener)
                                .setNegativeButton(R.string.no, null)
                                .setMessage(R.string.confirm_cancel_downloading)
                                .show();
                    }
                });
            } else {
                mDownloading = (TextView) findViewById(R.id.label_downloading);
            }
        }
    }

    /**
     * Asks TransactionService to cancel the transfer for the bound message URI, then records a new
     * state for that URI in DownloadManager. It uses mMessageItem at click time, so it acts on
     * whatever message the row holds when the user confirms.
     */
    DialogInterface.OnClickListener mCancelLinstener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            Intent intent = new Intent(mContext, TransactionService.class);
            intent.putExtra(CANCEL_URI, mMessageItem.mMessageUri.toString());
            mContext.startService(intent);
            DownloadManager.getInstance().markState(mMessageItem.mMessageUri,
                    128);
        }
    };

    /**
     * Assumes inflateDownloadControls has already run; otherwise both fields are null.
     */
    private void startDownloadAttachment() {
        mDownloading.setVisibility(View.VISIBLE);
        mDownloadButton.setVisibility(View.GONE);
    }

    private Context mContext;

    
    
    /**
     * Returns early from each media branch, so only plain text falls through to the text section.
     * Each branch hides the other side's views and shows its own, because recycled rows may still
     * show the previous message's side.
     */
    private void bindSms(GroupMessageItem msgItem) {
        Log.d(TAG, "===bindSms>>>=="+"msgItem===="+msgItem);

        // box ids 2, 4 and 5 are outgoing messages, everything else is shown as incoming
        if (mMessageItem.isPic()) {
            inCover.setVisibility(View.GONE);
            send_progress.setVisibility(View.GONE);
            inProgress.setVisibility(View.GONE);
            if(msgItem.getBoxid() != 2
                    && msgItem.getBoxid() != 4
                    && msgItem.getBoxid() != 5){
                imagV_Send.setVisibility(View.GONE);
                senddateV.setVisibility(View.GONE);
                send_netflag.setVisibility(View.GONE);
                imgHeadSend.setVisibility(View.GONE);

                // Asks the shared download manager how far a download for this message has got. A
                // positive value means a transfer is under way for a row that may have been
                // rebound.
                int inTask = GroupMmsAdapter. dm.getTaskProgress(mMessageItem.getMsgId());

                // While the full-size picture is still missing and a task is running, the row
                // shows the current percentage and passes itself to checkDownTask. That way later
                // progress and finish callbacks can reach the row.
                if(mMessageItem.hasDownBigPic()==false && inTask>0){
                    setProgress(mMessageItem.getMsgId(), inTask);
                    GroupMmsAdapter. dm.checkDownTask(mMessageItem.getMsgId(),this);
                }

                // The thumbnail comes from the cache first. On a miss the screen size is read from
                // the activity, then the file is decoded. Only a successful decode is cached, so a
                // failed one is tried again on the next bind.
                String iconpath=mMessageItem.getImgNail();
                Bitmap bim=getbm().get(iconpath);
                if(bim==null){
                    MessUtil.getWHForAct((Activity)getContext());
                    bim=MessUtil.decodeBitmap(iconpath);
                    if(bim==null){
                        Log.e(TAG, "*****decodeBitmap null*******"+iconpath);
                        // A second log tells a missing thumbnail file apart from a file that
                        // exists but could not be decoded.
                        File file=new File(iconpath);
                        if(file.exists()==false){
                            Log.e(TAG, "==nailnoexist error======="+iconpath);
                        }
                    }else{
                        getbm().put(iconpath, bim);
                    }
                }
                // The same placeholder drawable covers both a missing file and an undecodable
                // file.
                if(bim==null){
                    imagV_In.setImageResource(R.drawable.nail_down_failed);
                }else{
                    imagV_In.setImageBitmap(bim);
                }

                setInheadImg(imgHeadIn);
                
                inframev.setVisibility(View.VISIBLE);
                imgHeadIn.setVisibility(View.VISIBLE);
                imagV_In.setVisibility(View.VISIBLE);
                inDateV.setVisibility(View.VISIBLE);
                
                in_netflag.setVisibility(View.VISIBLE);
                inDateV.setText(msgItem.getTimeString());
                
            }else{
                
                imagV_In.setVisibility(View.GONE);
                inDateV.setVisibility(View.GONE);
                in_netflag.setVisibility(View.GONE);
                imgHeadIn.setVisibility(View.GONE);
                inframev.setVisibility(View.GONE);
                
                imagV_Send.setVisibility(View.VISIBLE);
                senddateV.setVisibility(View.VISIBLE);
                send_netflag.setVisibility(View.VISIBLE);
                imgHeadSend.setVisibility(View.VISIBLE);
                imgHeadSend.setVisibility(View.VISIBLE);
                
                String iconpath=mMessageItem.getImgNail();
                Bitmap bim=getbm().get(iconpath);
                if(bim==null){
                    MessUtil.getWHForAct((Activity) getContext());
                    bim=MessUtil.decodeBitmap(iconpath);
                    if(bim==null){
                        Log.e(TAG, "*****decodeBitmap null*******"+iconpath);
                        File file=new File(iconpath);
                        if(file.exists()==false){
                            Log.e(TAG, "==nailnoexist error======="+iconpath);
                        }
                    }else{
                         getbm().put(iconpath, bim);
                    }
                }
                if(bim==null){
                    imagV_Send.setImageResource(R.drawable.nail_down_failed);
                }else{
                    imagV_Send.setImageBitmap(bim);
                }

                // The outgoing avatar gets no online marker and fixed contact arguments instead of
                // a number lookup.
                imgHeadSend.setUseOnline(false);
                imgHeadSend.setContactId(0L, -100);

                // For outgoing rows, box 4 shows the "sending" string, box 5 a failure string
                // chosen by error code, and any other outgoing box the timestamp.
                if(msgItem.getBoxid()==4){
                    senddateV.setText(R.string.mms_is_sending);
                }else if(msgItem.getBoxid() == 5){
                    setfailedText(msgItem);
                }else{
                    senddateV.setText(msgItem.getTimeString());
                }
            }
            
            return ;
        }else if(mMessageItem.isEmo() && mMessageItem.isEmoGif()){
            Log.d(TAG, "====item >>gif");
            if(msgItem.getBoxid() != 2
                    && msgItem.getBoxid() != 4
                    && msgItem.getBoxid() != 5){
                sendGif.setVisibility(View.GONE);
                senddateV.setVisibility(View.GONE);
                send_netflag.setVisibility(View.GONE);
                imgHeadSend.setVisibility(View.GONE);
        
                setInheadImg(imgHeadIn);
                bindGif(inGif, msgItem.getEmoPath());
                
                
                inframev.setVisibility(View.VISIBLE);
                imgHeadIn.setVisibility(View.VISIBLE);
                inGif.setVisibility(View.VISIBLE);
                inDateV.setVisibility(View.VISIBLE);
                
                in_netflag.setVisibility(View.VISIBLE);
                inDateV.setText(msgItem.getTimeString());
                
            }else{
                
                inGif.setVisibility(View.GONE);
                inDateV.setVisibility(View.GONE);
                in_netflag.setVisibility(View.GONE);
                imgHeadIn.setVisibility(View.GONE);
                inframev.setVisibility(View.GONE);
                
                sendGif.setVisibility(View.VISIBLE);
                senddateV.setVisibility(View.VISIBLE);
                send_netflag.setVisibility(View.VISIBLE);
                imgHeadSend.setVisibility(View.VISIBLE);
                imgHeadSend.setVisibility(View.VISIBLE);
                
                
                bindGif(sendGif, msgItem.getEmoPath());
                imgHeadSend.setUseOnline(false);
                imgHeadSend.setContactId(0L, -100);

                if(msgItem.getBoxid()==4){
                    senddateV.setText(R.string.mms_is_sending);
                }else if(msgItem.getBoxid() == 5){
                    setfailedText(msgItem);
                }else{
                    senddateV.setText(msgItem.getTimeString());
                }
            }
            
            return ;
        }else if(mMessageItem.isEmo() && mMessageItem.isEmoGif()==false){
            
            if(msgItem.getBoxid() != 2
                    && msgItem.getBoxid() != 4
                    && msgItem.getBoxid() != 5){
                imagV_Send.setVisibility(View.GONE);
                senddateV.setVisibility(View.GONE);
                send_netflag.setVisibility(View.GONE);
                imgHeadSend.setVisibility(View.GONE);
                
               
                // Still emoticons are decoded directly with decodeBitmapDef on every bind. Unlike
                // thumbnails, they skip the bitmap cache.
                Bitmap bim=MessUtil.decodeBitmapDef(msgItem.getEmoPath());
                if(bim==null){
                    imagV_In.setImageResource(R.drawable.nail_down_failed);
                }else{
                    imagV_In.setImageBitmap(bim);
                }
    
                setInheadImg(imgHeadIn);
                
                inframev.setVisibility(View.VISIBLE);
                imgHeadIn.setVisibility(View.VISIBLE);
                imagV_In.setVisibility(View.VISIBLE);
                inDateV.setVisibility(View.VISIBLE);                
                in_netflag.setVisibility(View.VISIBLE);
                inDateV.setText(msgItem.getTimeString());
                
            }else{
                
                imagV_In.setVisibility(View.GONE);
                inDateV.setVisibility(View.GONE);
                in_netflag.setVisibility(View.GONE);
                imgHeadIn.setVisibility(View.GONE);
                inframev.setVisibility(View.GONE);
                
                imagV_Send.setVisibility(View.VISIBLE);
                senddateV.setVisibility(View.VISIBLE);
                send_netflag.setVisibility(View.VISIBLE);
                imgHeadSend.setVisibility(View.VISIBLE);
                imgHeadSend.setVisibility(View.VISIBLE);
                
                
                
                Bitmap bim= MessUtil.decodeBitmapDef(msgItem.getEmoPath());
                if(bim==null){
                    imagV_Send.setImageResource(R.drawable.nail_down_failed);
                }else{
                    imagV_Send.setImageBitmap(bim);
                }

                imgHeadSend.setUseOnline(false);
                imgHeadSend.setContactId(0L, -100);

                if(msgItem.getBoxid()==4){
                    senddateV.setText(R.string.mms_is_sending);
                }else if(msgItem.getBoxid() == 5){
                    setfailedText(msgItem);
                }else{
                    senddateV.setText(msgItem.getTimeString());
                }
            }
            
            return ;
        }else if(mMessageItem.isYuyin()){
            if(msgItem.getBoxid() != 2
                    && msgItem.getBoxid() != 4
                    && msgItem.getBoxid() != 5){
                sendVoiceV.setVisibility(View.GONE);
                senddateV.setVisibility(View.GONE);
                send_netflag.setVisibility(View.GONE);
                imgHeadSend.setVisibility(View.GONE);
        
                sendVoiceVout.setVisibility(View.GONE);
                
                setInheadImg(imgHeadIn);
                
                // The duration text goes through formatVLen, so a length of "12" is shown as 12".
                inlenV.setText(formatVLen(mMessageItem.getVoiceLen()));
                inlenV.setVisibility(View.VISIBLE);
                imgHeadIn.setVisibility(View.VISIBLE);
                inVoiceVout.setVisibility(View.VISIBLE);
                inVoiceV.setVisibility(View.VISIBLE);
                inDateV.setVisibility(View.VISIBLE);
                in_netflag.setVisibility(View.VISIBLE);
                // The unread marker appears only on received voice messages. onItemclk clears the
                // read state before playback starts.
                boolean isUnRead=mMessageItem.isUnreadVoice();
                Log.d(TAG, "==Read22==="+isUnRead);
                if(isUnRead){
                    inVoiceReadIcon.setVisibility(View.VISIBLE);                
                }else{
                    inVoiceReadIcon.setVisibility(View.GONE);                
                }
                inDateV.setText(msgItem.getTimeString());
                
            }else{
                
                inVoiceV.setVisibility(View.GONE);
                inDateV.setVisibility(View.GONE);
                in_netflag.setVisibility(View.GONE);
                imgHeadIn.setVisibility(View.GONE);
                inVoiceVout.setVisibility(View.GONE);
                inVoiceReadIcon.setVisibility(View.GONE);                
                
                imgHeadSend.setUseOnline(false);
                imgHeadSend.setContactId(0L, -100);
                

                if(msgItem.getBoxid()==4){
                    senddateV.setText(R.string.mms_is_sending);
                }else if(msgItem.getBoxid() == 5){
                    setfailedText(msgItem);
                }else{
                    senddateV.setText(msgItem.getTimeString());
                }
                
                sendlenV.setText(formatVLen(mMessageItem.getVoiceLen()));
                sendlenV.setVisibility(View.VISIBLE);
                imgHeadSend.setVisibility(View.VISIBLE);
                sendVoiceVout.setVisibility(View.VISIBLE);
                sendVoiceV.setVisibility(View.VISIBLE);
                senddateV.setVisibility(View.VISIBLE);
                send_netflag.setVisibility(View.VISIBLE);
            }
            
            return ;
        
        }
       
        // Plain-text path. Unlike the media branches, box 6 also counts as outgoing here, and only
        // box 1 is shown as received.
        String body = msgItem.getBody();
        if(msgItem.getBoxid()==2
                || msgItem.getBoxid() == 5
                || msgItem.getBoxid() == 4
                || msgItem.getBoxid() == 6){
            mintextV.setVisibility(View.GONE);
            inDateV.setVisibility(View.GONE);
            in_netflag.setVisibility(View.GONE);
            imgHeadIn.setVisibility(View.GONE);
        
            imgHeadSend.setVisibility(View.VISIBLE);
            msendtextV.setVisibility(View.VISIBLE);
            senddateV.setVisibility(View.VISIBLE);
            if(isNetText()){
                send_netflag.setVisibility(View.VISIBLE);
            }else{
                send_netflag.setVisibility(View.GONE);
            }

            imgHeadSend.setUseOnline(false);
            imgHeadSend.setContactId(0L, -100);
            
            // handMsgText prepares the body, and the custom movement method makes links in it
            // clickable.
            msendtextV.setText(MessUtil.handMsgText(body,getContext()));
            msendtextV.setMovementMethod(MyLinkMovementMethod.getInstance());

            // In this branch box 2 shows the timestamp, box 5 a failure string, and boxes 4 and 6
            // the "sending" string.
            if(msgItem.getBoxid()==2){
                senddateV.setText(msgItem.getTimeString());
            }else if(msgItem.getBoxid() == 5){
                setfailedText(msgItem);
            }else{
                senddateV.setText(R.string.mms_is_sending);
            }
        }else if(msgItem.getBoxid()==1 ){

            msendtextV.setVisibility(View.GONE);
            senddateV.setVisibility(View.GONE);
            send_netflag.setVisibility(View.GONE);
            imgHeadSend.setVisibility(View.GONE);
        
            imgHeadIn.setVisibility(View.VISIBLE);
            
            mintextV.setVisibility(View.VISIBLE);
            inDateV.setVisibility(View.VISIBLE);
            if(isNetText()){
                in_netflag.setVisibility(View.VISIBLE);
            }else{
                in_netflag.setVisibility(View.GONE);
            }
            setInheadImg(imgHeadIn);
            
            mintextV.setText(MessUtil.handMsgText(body,getContext()));
            mintextV.setMovementMethod(MyLinkMovementMethod.getInstance());

            inDateV.setText(msgItem.getTimeString());
            
        }else{
            // Any other box id only logs. The row keeps whatever visibility the previous bind left
            // on these views.
            Log.e(TAG, "========unhandle==="+msgItem.getBoxid());
        }
    }

    private void setfailedText(GroupMessageItem msgItem) {
        // An error code of -1000 selects the "no e-call" string; every other code gets the generic
        // failure text.
        if(msgItem.geterrorcode()==ERROR_NOECALL){
            senddateV.setText(R.string.mms_send_error_noecall);
        }else{
            senddateV.setText(R.string.mms_send_failed);
        }
    }

    private boolean isNetText() {
        return true;
    }

    public boolean isTextMsg(){
        return mMessageItem.isTextMsg();
    }
    
    /**
     * Only GIF emoticon rows have work here: both GIF views go back to their cover and stop. The
     * views are null-checked because a layout may omit either one.
     */
    public void unbind() {
        if(mMessageItem.isEmo() && mMessageItem.isEmoGif()){
            if(sendGif!=null){
                sendGif.showCover();
            }
            if(inGif!=null){
                inGif.showCover();
            }
            
            if(sendGif!=null){
                sendGif.stop2();
            }
            if(inGif!=null){
                inGif.stop2();
            }

        }
    }

    public GroupMessageItem getMessageItem() {
        return mMessageItem;
    }

    public void setTextcont(String string) {
        msendtextV.setText(string);
    }

    /**
     * Picture click: a received picture whose full image is downloaded opens it. A sent picture
     * opens too, except in box 4, where the click is ignored. A received picture that is not yet
     * downloaded is queued for download. Voice click: if stopVoice returns true nothing else
     * happens; otherwise the voice is marked read and playback starts.
     */
    public void onItemclk(GroupMmsAdapter adp2) {
        if(mMessageItem.isPic()){
            if(mMessageItem.isOutMess()==false && mMessageItem.hasDownBigPic()){
                adp2.showBigPic(this);
            }else{
                if(mMessageItem.isOutMess()){
                    if(mMessageItem.getBoxid()!=4){
                        adp2.showBigPic(this);
                    }else{
                        Log.d(TAG, "====clk ignore========"+4);
                    }
                }else{
                    adp2.addDownQueen(this);
                }
            }
        }else if(mMessageItem.isYuyin()){
            if(adp2.stopVoice(this)){
                
            }else{
                mMessageItem.markSoundRead(mContext);
                adp2.startVoice(this);            
            }
        }else{
            Log.d(TAG, "======text item clk");
        }
    }

    
    public String getSoundPath() {
        return mMessageItem.getVoicePath();
    }

    /**
     * Outgoing boxes 2, 4 and 5 animate the right-hand bubble and every other box the left one.
     * Each animation is loaded once and then reused until stopSoundAnim drops it.
     */
    public void startSoundAnim() {
        Log.d("mess", "----start voice anim----------");
        if(mMessageItem.getBoxid()==2
                || mMessageItem.getBoxid() == 4
                || mMessageItem.getBoxid() == 5){
            if(ad_right==null){
                ad_right= (AnimationDrawable) getResources().getDrawable(R.drawable.right_voice_anmi);
            }
            sendVoiceV.setBackgroundDrawable(ad_right);
            ad_right.setOneShot(false);
            ad_right.start();
        }else{
            if(ad==null){
                ad= (AnimationDrawable) getResources().getDrawable(R.drawable.left_voice_anmi);
            }
            inVoiceV.setBackgroundDrawable(ad);
            ad.setOneShot(false);
            ad.start();
        }    
    }

    /**
     * The animations are set to null after stopping, so the next start loads fresh drawables. The
     * bubble background is then reset to its still image for the bound message's side.
     */
    public void stopSoundAnim() {
        Log.d("mess", "----stop voice anim----------");
        if(ad!=null && ad.isRunning()){
            ad.stop();
            ad=null;
        }
        if(ad_right!=null && ad_right.isRunning()){
            ad_right.stop();
            ad_right=null;
        }
        if(mMessageItem.getBoxid()==2
                || mMessageItem.getBoxid() == 4
                || mMessageItem.getBoxid() == 5){
            
            sendVoiceV.setBackgroundResource(R.drawable.mms_right_voice_bg);
        }else{
            inVoiceV.setBackgroundResource(R.drawable.mms_left_voice_bg);
        }
    }

    public boolean isFailtureMsg() {
        return mMessageItem.getBoxid()==5;
    }

    /**
     * Returns null for picture and voice messages, so callers can tell that there is no copyable
     * text.
     */
    public CharSequence getText() {
        if(mMessageItem.isPic()){
            return null;
        }
        if(mMessageItem.isYuyin()){
            return null;
        }
        return mMessageItem.getBody();
    }

    /**
     * Builds a four-line forward text: a hint string plus the name, the address, the day and time,
     * and the body with its prefix removed by movePrefix. The name is the contact's name when
     * Contact.get finds one, the raw number otherwise, and empty when there is no address. Returns
     * null for pictures and voice.
     */
    public String getDetailForwardText(Context c) {
        if(mMessageItem.isPic()){
            return null;
        }
        if(mMessageItem.isYuyin()){
            return null;
        }
        String phone=mMessageItem.getAddr();
        
        StringBuffer sb=new StringBuffer();
        Contact ct;
        GroupMessageItem msgItem=mMessageItem;
        String name="";
        if(TextUtils.isEmpty(phone)==false){
            ct = Contact.get(phone, false);
            if(ct!=null){
                name=ct.getName();
            }else{
                name=phone;
            }
        }
        // The hint string is chosen by box id with the same outgoing set as the text branch (2, 4,
        // 5, 6): outside that set mms_send_hint is used, inside it mms_receive_hint.
        if(msgItem.getBoxid() != 2
                && msgItem.getBoxid() != 5
                && msgItem.getBoxid() != 4
                && msgItem.getBoxid() != 6){
            sb.append(getResources().getString(R.string.mms_send_hint)).append(name).append("\n");
        }else{
            sb.append(getResources().getString(R.string.mms_receive_hint)).append(name).append("\n");
        }
        sb.append(mMessageItem.getAddr()).append("\n");
        sb.append(mMessageItem.getDayAndTime()).append("\n");
        sb.append(MessUtil.movePrefix(mMessageItem.getBody(), c));

        return sb.toString();
    }
    

    public String getForwardText() {
        return mMessageItem.getBody();
    }

    /**
     * Appends a double-quote mark as the seconds sign, so "7" becomes 7".
     */
    public static String formatVLen(String t) {
        return t+"\"";
    }

    @Override
    public void setProgress(long msgid,int nFileDownloadPercent) {
        if(msgid==mMessageItem.getMsgId()){
            inCover.setVisibility(View.VISIBLE);
            inProgress.setVisibility(View.VISIBLE);
            
            inProgress.setProgress(nFileDownloadPercent);
            ClipDrawable cd= (ClipDrawable) inCover.getBackground();
            cd.setLevel(10000-nFileDownloadPercent*100);
        }else{
            Log.e(TAG, "===ignore======="+msgid+"=="+mMessageItem.getMsgId());
        }
    }

    @Override
    public void setProgressFinish(long msgid,boolean isSuccess,String fullname) {
        if(msgid==mMessageItem.getMsgId()){
            Log.d(TAG, "===update res==="+isSuccess);
            if(isSuccess){
                inCover.setVisibility(View.INVISIBLE);
                inProgress.setVisibility(View.INVISIBLE);            
                if(inCover.getContext() instanceof GroupMmsAdapter.UIface){
                    if(((GroupMmsAdapter.UIface)inCover.getContext()).isRuning()){
                        Intent toshow=new Intent("android.intent.action.VIEW");
                        Uri data=Uri.fromFile(new File(fullname));
                        toshow.setDataAndType(data, "image/jpeg");
                        ((Activity)inCover.getContext()).startActivity(toshow);
            
                    }else{
                        Log.d(TAG, "=====ignore pview===="+fullname);
                    }
                }else{
                    Log.e(TAG, "=====ignore preview==for ctx=="+fullname);
                }
            }else{
                inCover.setVisibility(View.INVISIBLE);
                inProgress.setVisibility(View.INVISIBLE);            
                
            }
        }else{
            Log.e(TAG, "===update view ignore======="+msgid+"=="+mMessageItem.getMsgId());
        }
        
        // This completion handler runs after any successful download, even when the id no longer
        // matches this row. The id is narrowed to int for it.
        if(isSuccess==true){
            NetMessageReceiverForGroup.HandleDownloadComplete(getContext(), (int) msgid,null,fullname);
        }
    }

    
    
    /**
     * Shows the GIF at a fixed 200 by 200 size. If the file is missing, the error GIF is set
     * first; opening the stream then throws, and the catch sets the error GIF again.
     */
    private void bindGif(GifView gifv,String fullName){
        
        gifv.setShowDimension(200, 200);
        if(new File(fullName).exists()==false){
            gifv.setGifImage(R.drawable.gif_error);
        }
        try {
            gifv.setGifImage(new FileInputStream(fullName));
            gifv.setdebugName(fullName);
        } catch (Exception e) {
            e.printStackTrace();
            gifv.setGifImage(R.drawable.gif_error);
        }
        

    }
    
    public void setBmCache(MListBitmapCache tmListBmCache) {
        mListBmCache=tmListBmCache;
    }
    
    /**
     * Returns the cache given to setBmCache and does no null check, so picture rows need
     * setBmCache to have been called.
     */
    private MListBitmapCache getbm(){
        return mListBmCache;
    }

    private Handler mHandler;
    public void setMsgListItemHandler(Handler mMsgListItemHandler) {
        mHandler=mMsgListItemHandler;
    }

    @Override
    public String getImgUrl() {
        return mMessageItem.getImgPath();
    }

    @Override
    public long getMsgid() {
        return mMessageItem.getMsgId();
    }

    @Override
    public long getThreadId() {
        return mMessageItem.getThreadId();
    }

    public void markChecked(boolean b) {
        check.setChecked(b);
    }

    /**
     * Robot rows share one masked avatar bitmap stored statically on GroupMmsAdapter, so it is
     * built only once for all rows. Other rows load the avatar from the host's phone number and
     * list position, store the number as the view's tag for onClick, and register this view as the
     * click listener.
     */
    private void setInheadImg(ContactHeadImage timgHeadIn) {
        if(getContext() instanceof GroupMmsAdapter.UIface ){
            if(isrobot){
                if(GroupMmsAdapter.robotHead==null){
                    Bitmap original = Utils.drawable2Bitmap(this.getContext().getResources().getDrawable(R.drawable.robot_img));
                    Bitmap bm = PhotoLoder.maskBitmap(original, this.getContext());
                    GroupMmsAdapter.robotHead = bm;
                }
                timgHeadIn.setImageBitmap(GroupMmsAdapter.robotHead);
            }else{
                int p = ((GroupMmsAdapter.UIface)getContext()).getConvPoseInList();
                String phone=((GroupMmsAdapter.UIface)getContext()).getPhone();
                timgHeadIn.setUseOnline(false);
                timgHeadIn.setContactNumber(phone, p);
                timgHeadIn.setOnClickListener(this);
                timgHeadIn.setTag(phone);
            }
        }else{
            Log.e(TAG, "======sethead error");
        }
    }

    @Override
    public void onClick(View v) {
        if(v==imgHeadIn){
            String phone=(String) v.getTag();
            if (!TextUtils.isEmpty(phone)) {

                Contact contact=Contact.get(phone, false);
                if(TextUtils.isEmpty(contact.getNameOnly())==false){
                    Intent intent = new Intent();
                    intent.setClass(v.getContext(), DetailActivity.class);
                    intent.setData(contact.getUri());
                    v.getContext().startActivity(intent);
                }else{
                    Log.d(TAG, " ====clk ignore");
                }
            }else{
                Log.w(TAG, " =phone null===clk ignore");
            }
        }else 
            if(mSlideShowButton==v){
            
        }else{
            Log.w(TAG, "================clk ignore==");
        }
    }

    public void setRobot(boolean t) {
        isrobot=t;
    }
    
    /**
     * Callbacks a row can ask of its host for voice playback and full-size picture display.
     */
    public static interface itemClk{
        public boolean stopVoice(GroupMessItemView vi);
        public void startVoice(GroupMessItemView vi);
        public void showBigPic(GroupMessItemView vi) ;
    }
}
