/*
 * Attachment bar with three buttons: a phrase picker, a camera capture and a single-photo picker.
 * Each starts an activity for a result through the hosting Context, which is cast to Activity. The
 * host matches results by the request codes below. For a camera result it reads getPicPath,
 * because the capture is written to the file path stored just before launch. onFinishInflate wires
 * the buttons, and onAttachedToWindow then gives them icons and text colour, so it relies on those
 * buttons already being found.
 */
package com.galtedex.coshipdialer.mms.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.ConversationNew;
import com.galtedex.coshipdialer.mms.SelectPhraseAct;
import com.galtedex.coshipdialer.mms.pic.PicDirActivity;
import com.galtedex.coshipdialer.mms.transaction.MmsModule.CommonMethods;
import com.galtedex.coshipdialer.utils.ResourceHelp;

import java.io.File;

public class MediaLayout extends LinearLayout {
	/**
	 * Request codes that the host Activity uses to tell the results of the three launched pickers
	 * apart.
	 */
	public static final int REQ_CAMERA = 0x101;
	public static final int REQPHRASE = 0x103;
	public static final int REQ_FORMYPHOTOSINGLE = 0x104;
	protected static final String TAG = "MediaLayout";
	/**
	 * Set to the target file just before a camera launch and cleared when the launch fails; it
	 * holds the latest path until the next capture.
	 */
	protected String mPath;
    private Button camera;
    private Button ph;
    private Button expressV;
	public MediaLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public MediaLayout(Context context) {
		super(context);
	}
	private void init() {
	}

	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onFinishInflate()
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
        // The phrase picker hides this bar once launched.
        expressV = (Button) findViewById(R.id.useful_express);
        expressV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(getContext(), SelectPhraseAct.class);
                ((Activity)getContext()).startActivityForResult(in, REQPHRASE);
                setVisibility(View.GONE);
            }
        });
        camera = (Button) findViewById(R.id.cam);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A capture needs mounted external storage for its temp file; otherwise a toast is
                // shown and nothing starts.
                if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                    MessageBox.shortShow(getContext(), R.string.mms_sdcard_failed);
                    return ;
                }
                // When the host is ConversationNew and checkDefaultLimit returns false, the user
                // is asked to make this app the default SMS app and the capture does not start.
                if( getContext() instanceof ConversationNew &&  !((ConversationNew)getContext()).checkDefaultLimit( ) ){
                    CommonMethods.SetDefaultSmsApp(getContext(), getContext().getPackageName());
                    return ;
                }
                // Each capture targets a new file named from the current time in milliseconds plus
                // ".png", inside a temp folder on external storage.
                String tDir = Environment.getExternalStorageDirectory()+File.separator+"eCall"+File.separator+"temp" ;
                String localTempImgFileName = System.currentTimeMillis()+".png";
                // Any exception here is logged, mPath is cleared and the user is told that no
                // camera app could start.
                try {
                    File dir = new File(tDir);
                    if(!dir.exists()){
                        dir.mkdirs();
                    }
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File f = new File(dir, localTempImgFileName);
                    // The path is stored before launch, and any old file with that name is removed
                    // so the result file comes only from this capture.
                    mPath = f.getPath();
                    Log.d(TAG, "===filepath==="+mPath);
                    if(f.exists()){
                        f.delete();
                    }
                    Uri u = Uri.fromFile(f);
                    intent.putExtra("orientation", 0);
                    // EXTRA_OUTPUT makes the camera app write the full image to this file rather
                    // than return a small bitmap in the result.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
                    ((Activity)getContext()).startActivityForResult(intent, REQ_CAMERA  );
                } catch (Exception e) {
                    Log.e(TAG, "camera capture could not start", e);
                    mPath = null;
                    MessageBox.shortShow(getContext(), R.string.photoPickerNotFoundText);
                }
            }
        });
        ph = (Button) findViewById(R.id.photo);
        ph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The photo picker applies the same default-SMS-app check as the camera, and
                // otherwise opens the picker with "ismulit" false for a single pick.
                if( getContext() instanceof ConversationNew &&  !((ConversationNew)getContext()).checkDefaultLimit( ) ){
                    CommonMethods.SetDefaultSmsApp(getContext(), getContext().getPackageName());
                    return ;
                }else{
                    Intent intent = new Intent(getContext(), PicDirActivity.class);
                    intent.putExtra("ismulit" , false );
                    ((Activity)getContext()).startActivityForResult(intent, REQ_FORMYPHOTOSINGLE);
                }
            }
        });
	}
	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
    /**
     * Returns the file path of the last started camera capture, or null after a failed launch.
     */
    public String getPicPath(){
        return mPath ;
    }

	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow() {
		// Icon size comes from dimensions. setCompoundDrawables draws each drawable at its own
		// bounds, so the bounds must be set or the icon would not be sized. Each icon is a
		// selector of a default and a pressed image, placed above the text.
		super.onAttachedToWindow();
		int sizeWidth = (int) getResources().getDimension(R.dimen.mms_media_width);
        int sizeHight = (int) getResources().getDimension(R.dimen.mms_media_hight);
        Drawable mDrawable = ResourceHelp.getSelectDrawable(R.drawable.mms_useful_express_but_def, 
        		R.drawable.mms_useful_express_but_clk, 0, ".png");
        mDrawable.setBounds(new Rect(0, 0, sizeWidth, sizeHight));
        expressV.setCompoundDrawables(null, mDrawable, null, null);
        
        int color = ResourceHelp.getColor(R.color.mms_media_but);
        expressV.setTextColor(color);
        
        mDrawable = ResourceHelp.getSelectDrawable(R.drawable.mms_cam_def, 
        		R.drawable.mms_cam_clk, 0, ".png");
        mDrawable.setBounds(new Rect(0, 0, sizeWidth, sizeHight));
        camera.setCompoundDrawables(null, mDrawable, null, null);
        camera.setTextColor(color);
        
        mDrawable = ResourceHelp.getSelectDrawable(R.drawable.mms_photo_def, 
        		R.drawable.mms_photo_clk, 0, ".png");
        mDrawable.setBounds(new Rect(0, 0, sizeWidth, sizeHight));
        ph.setCompoundDrawables(null, mDrawable, null, null);
        ph.setTextColor(color);
        
	}

}
