/*
 * Runs the screen for editing a user's profile: nickname, mood text, head photo and background
 * image. The launching intent supplies the current values, which are copied into the views. Text
 * edits, and new or default images, are copied into the `account` packet as they happen. Images
 * are saved as JPEG files under a folder per account, and only their paths go into the packet.
 * Camera and gallery results pass through CutPicActivity before onActivityResult stores them. Done
 * uploads `account` on a worker thread, and mHandler reports the result back on the UI thread.
 */
package com.galtedex.coshipdialer.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.contacts.editor.PhotoActionPopup;
import com.galtedex.coshipdialer.mms.pic.CutPicActivity;
import com.galtedex.coshipdialer.mms.pic.PicDirActivity;
import com.galtedex.coshipdialer.packet.PacketAccountInfo;
import com.galtedex.coshipdialer.utils.BaseActivity;
import com.galtedex.coshipdialer.utils.ContactPhotoUtils;
import com.galtedex.coshipdialer.utils.DialogUtils;
import com.galtedex.coshipdialer.utils.FileUtils;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.utils.PhotoLoder;
import com.galtedex.coshipdialer.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for all four tappable views and its own TextWatcher for
 * both edit fields; afterTextChanged tells the two fields apart by comparing Editable instances.
 */
public class UserInfoEdit extends BaseActivity implements View.OnClickListener, TextWatcher{
	
	private final static String TAG = "UserInfoEdit";
	
	/**
	 * The camera codes start a two-step chain: their results are forwarded to CutPicActivity under
	 * the matching PICKED code, so every finished image, from camera or gallery, arrives in the
	 * PICKED cases of onActivityResult.
	 */
	private static final int REQUEST_CODE_CAMERA_WITH_HEAD = 1;
	private static final int REQUEST_CODE_CAMERA_WITH_BACKGROUND = 2;
	private static final int REQUEST_CODE_PHOTO_PICKED_WITH_HEAD = 3;
	private static final int REQUEST_CODE_PHOTO_PICKED_WITH_BACKGROUND = 4;
	
	private ImageView headBack;
	private ImageView mContactHeadImage;
	private TextView nickname;
	private TextView nameCount;
	private TextView mood;
	private TextView signCount;
	private EditText nicknameEdit;
	private EditText moodEdit;
	private Context mContext;
	/**
	 * Maximum characters for the nickname and for the mood text; the counters show how many
	 * characters remain.
	 */
	private static final int NAME_MAX_INPUT = 16;
	private static final int MAX_INPUT = 40;
	int name_input_count;
	int mood_input_count;
	/**
	 * The square head-photo size comes from the contacts provider's display-photo limit. The
	 * background box is the screen width by a 400/1080 share of it.
	 */
	private int mPhotoPickSize;
	private int mPhotoPickSizeX;
	private int mPhotoPickSizeY;
	public static final Uri infoUri = Uri.parse("content://com.galtedex.coshipdialer.information/calllog");
	public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().toString();
	/**
	 * Saved images go to USER_PATH/<accountId>/ using the three file names below, so each account
	 * has its own folder and a new save replaces the old file.
	 */
	public static final String USER_PATH = SDCARD_PATH + File.separator + "eCall" + File.separator + "User";
	public static final String bigHead = "big_head.jpg";
	public static final String smallHead = "small_head.jpg";
	public static final String backGround = "back_ground.jpg";
	ProgressDialog pd;
	/**
	 * accountInfo holds the values passed in for display, while `account` starts empty and
	 * collects only what this screen sets; `account` is the packet that is uploaded.
	 */
	PacketAccountInfo accountInfo;
	long accountId = -1;
	PacketAccountInfo account = new PacketAccountInfo();
	
	/**
	 * mCurrentPhotoFile names the temp file of the capture or pick in progress; onActivityResult
	 * uses it to rebuild the camera photo path.
	 */
	byte[] photoData = null;
	String mCurrentPhotoFile;
	Bitmap smallImage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending temp file name so a camera result can still be found if the
        // activity was recreated while the camera was open.
        if (savedInstanceState != null) {
            mCurrentPhotoFile = savedInstanceState.getString("current_photo_file");
        }

        setContentView(R.layout.settings_userinfo_edit);
        mContactHeadImage = (ImageView) findViewById(R.id.contact_head);
        headBack = (ImageView) findViewById(R.id.head_back);
        nickname = (TextView) findViewById(R.id.nickname);
        nameCount = (TextView) findViewById(R.id.name_input_count);
        nameCount.setText(String.valueOf(NAME_MAX_INPUT));
        mood = (TextView) findViewById(R.id.mood);
        signCount = (TextView) findViewById(R.id.mood_input_count);
        signCount.setText(String.valueOf(MAX_INPUT));
        nicknameEdit = (EditText) findViewById(R.id.nikename_edit);
        // The watcher is attached before initUserInfo fills the fields, so the initial text also
        // runs afterTextChanged and is copied into account.strNickname and account.strMood.
        nicknameEdit.addTextChangedListener(this);
        moodEdit = (EditText) findViewById(R.id.mood_edit);
        moodEdit.addTextChangedListener(this);
        mContext = this;
        TextView cancelEdit = (TextView)findViewById(R.id.cancel_edit);
        TextView doneEdit = (TextView)findViewById(R.id.done_edit);
        cancelEdit.setOnClickListener(this);
        doneEdit.setOnClickListener(this);
        
        headBack.setOnClickListener(this);
        mContactHeadImage.setOnClickListener(this);
        Utils.setBottomTextViewStyle(cancelEdit, Utils.BOTTOM_TEXT_TYPE_LEFT);
        Utils.setBottomTextViewStyle(doneEdit, Utils.BOTTOM_TEXT_TYPE_LAST);
        
     		// getPhotoPickSize returns 0 if the provider query fails while reading the value.
     		mPhotoPickSize = getPhotoPickSize();
     		DisplayMetrics displayMetrics = getApplication().getResources().getDisplayMetrics();
    		int nScreenWidth = displayMetrics.widthPixels;  // 屏幕宽度（像素）
    		mPhotoPickSizeX = nScreenWidth;
    		// Multiplying before dividing keeps integer precision: a 1080-pixel-wide screen gives
    		// 400, and a 720-pixel screen gives 288000/1080 = 266.
    		mPhotoPickSizeY = mPhotoPickSizeX * 400/1080;
        
    	// Must run last, because it scales the background to mPhotoPickSizeX by mPhotoPickSizeY
    	// and relies on the text watchers already being attached.
    	initUserInfo();
    }
    
    private void initUserInfo(){
    	
    	Intent intent = getIntent();
    	// Without an "info" extra, accountId stays -1 and the views keep their layout defaults,
    	// since every step below is inside the null check.
    	accountInfo = (PacketAccountInfo) intent.getParcelableExtra("info");
    	photoData = getIntent().getByteArrayExtra("photo_data");
    	if (null != accountInfo) {
			accountId = accountInfo.lAccount;
		}
    	if (accountInfo != null) {
    		if (!TextUtils.isEmpty(accountInfo.strNickname)){
	    		nickname.setText(accountInfo.strNickname);
	    		nicknameEdit.setText(accountInfo.strNickname);
	    	}else{
	    		nickname.setText(R.string.default_nickname);
	    	}
	    	if (!TextUtils.isEmpty(accountInfo.strMood)){
	    		mood.setText(accountInfo.strMood);
	    		moodEdit.setText(accountInfo.strMood);
	    	}else{
	    		mood.setText(R.string.default_mood);
	    	}
	    	// The background URL is used as a local file path; if decoding fails, the layout's
	    	// image stays.
	    	if (accountInfo.strBackgroundUrl != null && !TextUtils.isEmpty(accountInfo.strBackgroundUrl)) {
	    		Bitmap back = BitmapFactory.decodeFile(accountInfo.strBackgroundUrl);
	    		if (back != null) {
	    			Bitmap bm = creatScaleBitmap(back, mPhotoPickSizeX, mPhotoPickSizeY, true);
	    			headBack.setImageBitmap(bm);
				}
			}
	    	// Photo bytes come straight from the intent; without them the built-in default head is
	    	// shown. Either way the bitmap is passed through PhotoLoder.maskBitmap and kept in
	    	// smallImage so onDestroy can recycle it.
	    	if (photoData != null && photoData.length > 0) {
	    		Bitmap head = BitmapFactory.decodeStream(new ByteArrayInputStream(photoData));
	    		if (head != null) {
	    			smallImage = PhotoLoder.maskBitmap(head, mContext);
					mContactHeadImage.setImageBitmap(smallImage);
				}
			}else {
    				Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.contact_head01);
    				smallImage = PhotoLoder.maskBitmap(bitmap, mContext);
    				mContactHeadImage.setImageBitmap(smallImage);
			}
		}
    }

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.contact_head:
			createPhotoPopup(true);
			break;
			
		case R.id.head_back:
			createPhotoPopup(false);
			break;
			
		case R.id.cancel_edit:
			// The cancel button and the back key show the same confirm dialog. The dialog is found
			// through the clicked view's tag, dismissed, and then the activity finishes.
			DialogUtils.doneCancelDialog(this, R.string.alert_dialog_cancel, R.string.cancel_edit_info, new View.OnClickListener() {

	            @Override
	            public void onClick(View view) {
	                AlertDialog mAlertDialog = (AlertDialog) view.getTag();
	                if (mAlertDialog != null && mAlertDialog.isShowing()) {
	                    mAlertDialog.dismiss();
	                }
	                finish();
	            }
	        }, null);
			break;
			
		case R.id.done_edit:
			
			// Fields never set on this screen are sent as empty strings instead of null.
			if (account.strNickname == null) {
				account.strNickname = "";
			}
			if (account.strMood == null) {
				account.strMood = "";
			}
			// The non-cancelable progress dialog blocks input until mHandler gets the upload
			// result and dismisses it.
			pd = new ProgressDialog(this);
			pd.setCancelable(false);
			pd.setMessage(getResources().getString(R.string.progress));
			pd.show();
			MobclickAgent.onEvent(this, "modify_nickname");
			// The network call runs off the UI thread. Its int result is boxed into msg.obj and
			// posted to mHandler.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					int upload = NetUtils.setAccountInfo(account);
	                Message msg = new Message();
	                msg.obj = upload;
	                mHandler.sendMessage(msg);
				}
			}).start();
                
			break;
		default:
			break;
		}
	}
	
	/**
	 * Created during activity construction on the main thread, so handleMessage runs on the UI
	 * thread, where touching pd and showing toasts is allowed.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			int success = (Integer) msg.obj;
			pd.dismiss();
			// A result of 0 means the upload succeeded, and the screen closes. Any other value
			// shows a failure toast and keeps the screen open so the user can retry.
			if (success == 0) {
				Toast.makeText(mContext, R.string.save_success, Toast.LENGTH_SHORT).show();
				finish();
			}else{
				Toast.makeText(mContext, R.string.save_fail, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the head bitmap created in initUserInfo is tracked here; bitmaps set later are not
		// recycled by this method.
		if (smallImage != null && !smallImage.isRecycled()) {
			smallImage.recycle();
		}
	}
	
	/**
	 * `flag` is true for the head photo and false for the background. It picks the request codes,
	 * the crop size and the anchor view for the popup.
	 */
	private void createPhotoPopup(final boolean flag) {
		final ArrayList<PhotoActionPopup.ChoiceListItem> choices = new ArrayList<PhotoActionPopup.ChoiceListItem>(2);
        choices.add(new PhotoActionPopup.ChoiceListItem(1,
                getString(R.string.take_photo)));
        choices.add(new PhotoActionPopup.ChoiceListItem(2,
                getString(R.string.pick_photo)));
        choices.add(new PhotoActionPopup.ChoiceListItem(3,
                getString(R.string.set_default)));

        ListAdapter adapter = new ArrayAdapter<PhotoActionPopup.ChoiceListItem>(mContext,
                R.layout.select_dialog_item, choices);
        final ListPopupWindow listPopupWindow = new ListPopupWindow(mContext);
        AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PhotoActionPopup.ChoiceListItem choice = choices.get(position);
                switch (choice.getId()) {
                    case 1:
                    	// take a photo
                    	if (flag) {
                			takePhotoActivityResult(REQUEST_CODE_CAMERA_WITH_HEAD);
						}else {
							takePhotoActivityResult(REQUEST_CODE_CAMERA_WITH_BACKGROUND);
						}
                    	listPopupWindow.dismiss();
                        break;
                    case 2:
                    	// pick an existing photo
                    	if (flag) {
                    		pickPhotoActivityResult(REQUEST_CODE_PHOTO_PICKED_WITH_HEAD,flag);
						}else{
							pickPhotoActivityResult(REQUEST_CODE_PHOTO_PICKED_WITH_BACKGROUND,flag);
						}
                    	listPopupWindow.dismiss();
                        break;
                    case 3:
                    	// restore the default image
                    	if (flag) {
                    		Bitmap head = BitmapFactory.decodeResource(getResources(), R.drawable.contact_head01);
                    		// Restoring the default head writes the same full-size drawable to
                    		// both the big and the small head files, unlike a picked photo, whose
                    		// small copy is scaled to 91x91.
                    		account.strPictureUrl = USER_PATH +File.separator+accountId+File.separator + bigHead;
                    		account.strSmallPictureUrl = USER_PATH +File.separator+accountId+File.separator + smallHead;
                    		saveBitmap(USER_PATH +File.separator+accountId,account.strPictureUrl,head);
                    		saveBitmap(USER_PATH +File.separator+accountId,account.strSmallPictureUrl,head);
                    		Bitmap photo = PhotoLoder.maskBitmap(head, mContext);
        					mContactHeadImage.setImageBitmap(photo);
						}else{
							// For the background, the default drawable is shown unscaled, and the
							// same bitmap is saved as back_ground.jpg.
							Bitmap back = BitmapFactory.decodeResource(getResources(), R.drawable.user_background);
							headBack.setImageBitmap(back);
							account.strBackgroundUrl = USER_PATH +File.separator+accountId+File.separator + backGround;
							saveBitmap(USER_PATH +File.separator+accountId,account.strBackgroundUrl,back);
						}
                    	listPopupWindow.dismiss();
                        break;
                    default:
                        break;
                }
            }
        };
        if (!flag) {
        	listPopupWindow.setAnchorView(headBack);
		}else {
			listPopupWindow.setAnchorView(mContactHeadImage);
		}
        listPopupWindow.setAdapter(adapter);
        listPopupWindow.setOnItemClickListener(clickListener);
        listPopupWindow.setModal(true);
        // No keyboard is needed for this popup; the width is set to a fixed minimum dimension from
        // resources.
        listPopupWindow.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
        int minWidth = mContext.getResources().getDimensionPixelSize(
                R.dimen.photo_action_popup_min_width);
        listPopupWindow.setWidth(minWidth);
        listPopupWindow.show();
    }
	
	/**
     * Creates an intent that can be sent to the camera application to take a photo.
     */
    private static Intent getTakePhotoIntent(String fileName) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        // ContactPhotoUtils builds the capture path from the temp name; onActivityResult rebuilds
        // that same path from mCurrentPhotoFile to find the photo.
        String newPhotoPath = ContactPhotoUtils.pathForNewCameraPhoto(fileName);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(newPhotoPath)));
        return intent;
    }
    
    /**
     * Constructs an intent for picking a photo with the requested crop size.
     */
    private Intent getPhotoPickIntent(String photoFile,boolean flag) {
        String croppedPhotoPath = ContactPhotoUtils.pathForCroppedPhoto(mContext, photoFile);
        Uri croppedPhotoUri = Uri.fromFile(new File(croppedPhotoPath));
        // The photo is picked through the app's own PicDirActivity, which receives the target
        // width and height for the crop: a square for the head or the screen-width box for the
        // background. The crop result comes back with a "save_file" extra.
        Intent intent = new Intent(UserInfoEdit.this,PicDirActivity.class);
        if (flag) {
        	intent.putExtra("width", mPhotoPickSize);
    	    intent.putExtra("height", mPhotoPickSize);
		}else{
			intent.putExtra("width", mPhotoPickSizeX);
    	    intent.putExtra("height", mPhotoPickSizeY);
		}
        intent.putExtra("ismulit", false);
        return intent;
    }
    
    private void doCropPhoto(String file,int RESULT_REQUEST_CODE,boolean flag) {
        try {
            // Add the image to the media store
        	String newPath = ContactPhotoUtils.pathForNewCameraPhoto(file);
        	String croppedPath = ContactPhotoUtils.pathForCroppedPhoto(mContext, file);
            // Scanning the new file registers it with the media store before the crop intent is
            // built from its path.
            MediaScannerConnection.scanFile(
                    mContext,
                    new String[] { newPath },
                    new String[] { null }, null);

            // Launch gallery to crop the photo
            final Intent intent = getCropImageIntent(newPath,croppedPath,flag);
            // If no activity handles the crop intent, the exception is caught and a "picker not
            // found" toast is shown instead.
            startActivityForResult(intent, RESULT_REQUEST_CODE);
        } catch (Exception e) {
            Log.e("TAG", "Cannot crop image", e);
            Toast.makeText(mContext, R.string.photoPickerNotFoundText,
                    Toast.LENGTH_LONG).show();
        }
    }
    
    private void pickPhotoActivityResult(int askRequest,boolean flag) {
		// The temp name is stored before launching so the result handler knows which file this
		// request refers to.
		final String photoFile = ContactPhotoUtils.generateTempPhotoFileName();
		mCurrentPhotoFile = photoFile;
		Intent intent = getPhotoPickIntent(photoFile,flag); 
		startActivityForResult(intent, askRequest);
	}
    
    /**
     * Constructs an intent for image cropping.
     */
    private Intent getCropImageIntent(String inputPhotoPath,String croppedPhotoPath,boolean flag) {
    	Uri inputPhotoUri = Uri.fromFile(new File(inputPhotoPath));
    	Uri croppedPhotoUri = Uri.fromFile(new File(croppedPhotoPath));
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(inputPhotoUri, "image/*");
        if (flag) {
        	// Head crops use one square size, while background crops pass separate width and
        	// height to the gallery extras.
        	ContactPhotoUtils.addGalleryIntentExtras(intent, croppedPhotoUri, mPhotoPickSize);
		} else {
			ContactPhotoUtils.addGalleryIntentExtras(intent, croppedPhotoUri, mPhotoPickSizeX, mPhotoPickSizeY);
		}
        return intent;
    }
    
    private int getPhotoPickSize() {
        Cursor c = mContext.getContentResolver().query(ContactsContract.DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI,
                new String[] { ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM }, null, null, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } catch (Exception e) {
            return 0;
        } finally {
            c.close();
        }
    }
    
    private void takePhotoActivityResult(int code) {
		try {
			// A missing camera app raises ActivityNotFoundException from startActivityForResult,
			// which is turned into a toast.
			final String photoFile = ContactPhotoUtils.generateTempPhotoFileName();
			mCurrentPhotoFile = photoFile;
	        Intent intent = getTakePhotoIntent(photoFile);
			startActivityForResult(intent, code);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mContext,
					R.string.photoPickerNotFoundText, Toast.LENGTH_LONG).show();
		}
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Canceled or failed results are ignored, so a previous image and its path in `account`
    	// stay unchanged.
    	if (resultCode == RESULT_OK) {
    		
    		switch (requestCode) {
				
			case REQUEST_CODE_CAMERA_WITH_HEAD:
				//相机获取
				Intent intent = new Intent(UserInfoEdit.this, CutPicActivity.class);
				intent.putExtra("path", ContactPhotoUtils.pathForNewCameraPhoto(mCurrentPhotoFile));
				intent.putExtra("width", mPhotoPickSize);
	    	    intent.putExtra("height", mPhotoPickSize);
				startActivityForResult(intent, REQUEST_CODE_PHOTO_PICKED_WITH_HEAD);
				break;
				
			case REQUEST_CODE_CAMERA_WITH_BACKGROUND:
				//相机获取
				Intent intent2 = new Intent(UserInfoEdit.this, CutPicActivity.class);
				intent2.putExtra("path", ContactPhotoUtils.pathForNewCameraPhoto(mCurrentPhotoFile));
				intent2.putExtra("width", mPhotoPickSizeX);
	    	    intent2.putExtra("height", mPhotoPickSizeY);
				startActivityForResult(intent2, REQUEST_CODE_PHOTO_PICKED_WITH_BACKGROUND);
				break;
				
			case REQUEST_CODE_PHOTO_PICKED_WITH_HEAD:
				Log.d("user_edit", "head camera");
				// The cropping activity returns the path of its saved output in "save_file"; if
				// that file can't be decoded, nothing is changed.
				String path = data.getStringExtra("save_file");// 剪裁后保存的文件路径
				Bitmap bitmap = BitmapFactory.decodeFile(path);
				if (bitmap != null) {
					// A 91x91 copy is made, and the input is not recycled because it is still
					// saved below as the big head.
					Bitmap smallBitmap = creatScaleBitmap(bitmap, 91, 91, false);
					account.strPictureUrl = USER_PATH + File.separator +accountId + File.separator + bigHead;
					account.strSmallPictureUrl = USER_PATH + File.separator + accountId + File.separator +smallHead;
					saveBitmap(USER_PATH +File.separator+accountId,account.strPictureUrl,bitmap);
					saveBitmap(USER_PATH +File.separator+accountId,account.strSmallPictureUrl,smallBitmap);
					Bitmap photo = PhotoLoder.maskBitmap(smallBitmap, mContext);
					mContactHeadImage.setImageBitmap(photo);
				}
				
				break;
				
			case REQUEST_CODE_PHOTO_PICKED_WITH_BACKGROUND:
				Log.d("user_edit", "background camera");
				String p = data.getStringExtra("save_file");
				Bitmap bit = BitmapFactory.decodeFile(p);
				if (bit != null) {
					// Scaling to the background box recycles the decoded input. For example, a
					// 2160x800 crop becomes 1080x400 on a 1080-pixel screen with scale 0.5 on each
					// axis.
					Bitmap bm = creatScaleBitmap(bit, mPhotoPickSizeX, mPhotoPickSizeY, true);
					headBack.setImageBitmap(bm);
					account.strBackgroundUrl = USER_PATH + File.separator +accountId + File.separator + backGround;
					saveBitmap(USER_PATH +File.separator+accountId,account.strBackgroundUrl,bm);
				}
				break;

			default:
				break;
			}
		}
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,int after) {
        
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,int count) {
    }

    @Override
    public void afterTextChanged(Editable s) { 
    	// Each field keeps its own Editable, so identity comparison is enough to tell which field
    	// changed.
    	if (s == nicknameEdit.getEditableText()) {
    		int selectionStart = nicknameEdit.getSelectionStart(); 
    		int selectionEnd = nicknameEdit.getSelectionEnd();  
            int count = s.length();  
            // When a keystroke goes past the limit, the character before the cursor is removed.
            // Typing a 17th nickname character at the end gives selectionStart 17 and deletes
            // range [16,17). If the cursor is at 0, everything from the limit to the end is cut
            // instead.
            if(count > NAME_MAX_INPUT){  
                name_input_count = 0;  
                s.delete(selectionStart > 0 ? selectionStart - 1 : NAME_MAX_INPUT, selectionStart > 0 ? selectionEnd : count);  
                // setText runs this watcher again with the trimmed text, which then takes the else
                // branch. The cursor is then moved to the end, since setText resets it.
                nicknameEdit.setText(s);  
                nicknameEdit.setSelection(s.length());  
            }else   
                name_input_count = NAME_MAX_INPUT -count;  
            // Newlines are removed both for the preview label and for the value that is uploaded,
            // while the edit field itself keeps them.
            nickname.setText(s.toString().replaceAll("\n", ""));
            account.strNickname = s.toString().replaceAll("\n", "");
            nameCount.setText(String.valueOf(name_input_count));
		}else if (s == moodEdit.getEditableText()) {
			int selectionStart = moodEdit.getSelectionStart(); 
    		int selectionEnd = moodEdit.getSelectionEnd();
            int count = s.length();  
            // The mood field uses the same trimming rule with MAX_INPUT; for example, a 41st
            // character typed at the end deletes range [40,41).
            if(count > MAX_INPUT){  
                mood_input_count = 0;  
                s.delete(selectionStart > 0 ? selectionStart - 1 : MAX_INPUT, selectionStart > 0 ? selectionEnd : count);  
                moodEdit.setText(s);  
                moodEdit.setSelection(s.length());  
            }else   
                mood_input_count = MAX_INPUT -count;  
            mood.setText(s.toString().replaceAll("\n", ""));
            account.strMood = s.toString().replaceAll("\n", "");
            signCount.setText(String.valueOf(mood_input_count));
		}
    }
    
    @Override
    public void onBackPressed() {
    	// Back shows the same discard-changes confirmation as the cancel button instead of closing
    	// at once.
    	DialogUtils.doneCancelDialog(this, R.string.alert_dialog_cancel, R.string.cancel_edit_info, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AlertDialog mAlertDialog = (AlertDialog) view.getTag();
                if (mAlertDialog != null && mAlertDialog.isShowing()) {
                    mAlertDialog.dismiss();
                }
                finish();
            }
        }, null);
    }
    
    
	/**
	 * Returns false only if the folder or file can't be created or opened. Compression and flush
	 * outcomes don't change the true result.
	 */
	public static boolean saveBitmap(String path,String fullPath,Bitmap mBitmap) {
		if (!FileUtils.createDirectory(path)) {
			return false;
		}
	    File f = new File(fullPath);
	    try {
	        // The result of createNewFile is ignored, so an existing file is allowed;
	        // FileOutputStream then truncates and overwrites it.
	        f.createNewFile();
	    } catch (IOException e) {
	        e.printStackTrace();
	        return false;
	    }
	    FileOutputStream fOut = null;
	    try {
	        fOut = new FileOutputStream(f);
	    } catch (FileNotFoundException e1) {
	        e1.printStackTrace();
	        return false;
	    }
	    // Always writes JPEG at quality 80, whatever the file extension.
	    mBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
	    try {
	        fOut.flush();
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	    	if (fOut != null) {
		    	try {
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    }
	    return true;
	}
	
	/**
	 * Returns the same bitmap unchanged, never recycled, when it already has the target size.
	 * Otherwise it returns a new bitmap stretched on each axis separately, so the aspect ratio is
	 * not kept.
	 */
	public static Bitmap creatScaleBitmap(Bitmap bitmap,int newWidth,int newHeight,boolean recycleInput) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width != newWidth || height != newHeight) {
			float scaleWidth = ((float) newWidth) / width;
		    float scaleHeight = ((float) newHeight) / height;
		    Matrix matrix = new Matrix();
		    matrix.postScale(scaleWidth, scaleHeight);
		    // Filtering is off, so scaling uses nearest-neighbour sampling.
		    Bitmap createBmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,
		            false);
		    // Callers must not use the input bitmap again after passing true.
		    if (recycleInput) {
		    	bitmap.recycle();
		    }
		    bitmap = createBmp;
		}
		
	    return bitmap;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate so a camera result can still find its temp file.
		outState.putString("current_photo_file", mCurrentPhotoFile);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Session tracking for the analytics SDK is paired with the onPause call below.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
    
}
