package com.galtedex.coshipdialer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galtedex.coshipdialer.DialerApplication;
import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.packet.PacketAccountLoginInfo;
import com.galtedex.coshipdialer.packet.PacketAccountState;
import com.galtedex.coshipdialer.service.INetService;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.utils.PhotoLoder;
import com.galtedex.coshipdialer.utils.ResourceHelp;

import java.util.LinkedList;

/**
 * The round head picture of a contact, bound by contact id or by phone number, with a small
 * badge in the bottom right corner telling whether the contact's account is online. The pictures
 * come from one PhotoLoder shared by all heads; the static refresh methods update every attached
 * head, e.g. when the service reports a new state or picture.
 */
public class ContactHeadImage extends ImageView {
	/** Online states as the service reports them. NONE: no account, so no badge. */
	public static final int OFFLINE = 0;
	public static final int ONLINE = 1;
	public static final int NONE = 2;

	/** Shared by every ContactHeadImage and CompanyHeadImage; made by the first one. */
	public static PhotoLoder mPhotoLoder;
	private final static LinkedList<ContactHeadImage> allContactHeadImage = new LinkedList<ContactHeadImage>();
	/** The service callbacks arrive on other threads; the heads are changed on the main thread. */
	private static final Handler mMainHandler = new Handler(Looper.getMainLooper());

	private boolean bound = false;
	private long contactId = -1;
	private String number;
	private int position;
	private boolean useOnline = true;
	private int onlineType = NONE;

	public ContactHeadImage(Context context) {
		this(context, null);
	}

	public ContactHeadImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ContactHeadImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getPhotoLoder(context);
	}

	static PhotoLoder getPhotoLoder(Context context) {
		if (mPhotoLoder == null) {
			// the loader's default heads are made through ResourceHelp
			MainActivity.initStyle(context.getApplicationContext());
			mPhotoLoder = new PhotoLoder(context.getApplicationContext());
		}
		return mPhotoLoder;
	}

	/**
	 * Shows the contact's picture. position picks the default head (see PhotoLoder), and the
	 * negative PhotoLoder positions show the own or friends head instead.
	 */
	public void setContactId(long contactId, int position) {
		this.bound = true;
		this.contactId = contactId;
		this.number = null;
		this.position = position;
		getPhotoLoder(getContext()).loadBitmap(this, contactId, position);
		refreshOnlineState();
	}

	/**
	 * Shows the picture of the contact that has this number, or the default head, replaced by the
	 * number's account picture when it has an account.
	 */
	public void setContactNumber(String number, int position) {
		this.bound = true;
		this.contactId = -1;
		this.number = number;
		this.position = position;
		long id = TextUtils.isEmpty(number) ? -1 : NetUtils.getContactIdByPhoneNumber(number);
		if (id > 0) {
			getPhotoLoder(getContext()).loadBitmap(this, id, position);
		} else {
			setImageBitmap(PhotoLoder.getDefaultHead(position));
			if (!TextUtils.isEmpty(number)) {
				getPhotoLoder(getContext()).loadCompanyBitmap(this, number, position);
			}
		}
		refreshOnlineState();
	}

	/** Shows the badge of this state (OFFLINE, ONLINE or NONE) until the head is bound again. */
	public void setOnlineType(int onlineType) {
		this.onlineType = onlineType;
		invalidate();
	}

	/** false: the head shows no online badge. */
	public void setUseOnline(boolean useOnline) {
		this.useOnline = useOnline;
		if (!useOnline) {
			onlineType = NONE;
		}
		invalidate();
	}

	private void refreshOnlineState() {
		int state = NONE;
		if (useOnline && (number != null || contactId > 0)) {
			try {
				INetService mINetService = DialerApplication.getApplication().getService();
				if (mINetService != null) {
					state = number != null ? mINetService.getPhoneNumberState(number)
							: mINetService.getContactIdState((int) contactId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		setOnlineType(state);
	}

	private void reload() {
		if (bound) {
			if (number != null) {
				setContactNumber(number, position);
			} else {
				setContactId(contactId, position);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (useOnline && (onlineType == ONLINE || onlineType == OFFLINE)) {
			Drawable badge = ResourceHelp.getDrawable(onlineType == ONLINE ? R.drawable.online : R.drawable.offlin,
					ResourceHelp.SUFFIX_PNG);
			if (badge != null) {
				int size = Math.min(getWidth(), getHeight()) / 3;
				badge.setBounds(getWidth() - size, getHeight() - size, getWidth(), getHeight());
				badge.draw(canvas);
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		allContactHeadImage.add(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		allContactHeadImage.remove(this);
	}

	/**
	 * An account changed state: the heads of its contact or number ask the service again.
	 */
	public static void refreshAllOnlineState(final PacketAccountState accountState) {
		mMainHandler.post(new Runnable() {
			public void run() {
				for (ContactHeadImage head : allContactHeadImage) {
					if ((head.contactId > 0 && head.contactId == accountState.lContactId)
							|| (head.number != null && PhoneNumberUtils.compare(head.number, accountState.strPhoneNumber))) {
						head.refreshOnlineState();
					}
				}
			}
		});
	}

	/**
	 * The service went offline and marked every account offline: online badges turn offline.
	 */
	public static void refreshAllOfflineState() {
		mMainHandler.post(new Runnable() {
			public void run() {
				for (ContactHeadImage head : allContactHeadImage) {
					if (head.onlineType == ONLINE) {
						head.setOnlineType(OFFLINE);
					}
				}
			}
		});
	}

	/**
	 * The picture of an account changed: the cached pictures of the contact and account are
	 * dropped, and the heads showing them load them again.
	 */
	public static void refreshOneImage(final int contactId, final int accountId, String newImqNo) {
		mMainHandler.post(new Runnable() {
			public void run() {
				if (mPhotoLoder == null) {
					return;
				}
				mPhotoLoder.refreshInfo(contactId, accountId);
				PacketAccountLoginInfo self = NetUtils.getAccountLoginInfo();
				for (ContactHeadImage head : allContactHeadImage) {
					if ((contactId > 0 && head.contactId == contactId)
							|| (head.number != null && accountId > 0 && NetUtils.getAccount(head.number) == accountId)
							|| (head.position == PhotoLoder.SELF_POSITION && self != null && self.lAccount == accountId)) {
						head.reload();
					}
				}
			}
		});
	}

	/**
	 * Switches between the account (network) pictures and the phone book ones, and reloads all
	 * heads.
	 */
	public static void refreshAllImage(boolean useNetHead) {
		PhotoLoder.USE_NET_HEAD = useNetHead;
		for (ContactHeadImage head : allContactHeadImage) {
			head.reload();
		}
	}

	/**
	 * Frees the cached phone book pictures. The attached heads fall back to their default head,
	 * so none draws a freed picture.
	 */
	public static void onDestroy() {
		for (ContactHeadImage head : allContactHeadImage) {
			if (head.bound) {
				head.setImageBitmap(PhotoLoder.getDefaultHead(head.position));
			}
		}
		if (mPhotoLoder != null) {
			mPhotoLoder.onDestroy();
		}
	}

	/** The style changed: pictures and badges are loaded again. */
	public static void callBackRefresh() {
		for (ContactHeadImage head : allContactHeadImage) {
			head.reload();
			head.invalidate();
		}
	}
}
