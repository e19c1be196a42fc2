/*
 * Shows one contact's details and actions. onResume turns the intent's contact URI into a lookup
 * URI and starts a ContactLoader. The finished Contact is posted to the main thread, where
 * setupBar fills the header and buildEntrys sorts each raw contact's data items into per-kind
 * lists. flattenList merges those lists into mAllEntries, which ViewAdapter renders. If the
 * contact maps to a positive account id, NetUtils supplies a background image and, on a photo tap,
 * a large photo. Each request is matched to its download callback through backUid or photoUid, and
 * the decoded bitmaps are applied through setBackHandler.
 */
package com.galtedex.coshipdialer.contacts.detail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.callback.IFileDownloadCallback;
import com.galtedex.coshipdialer.contacts.PhoneOperate;
import com.galtedex.coshipdialer.contacts.common.model.Contact;
import com.galtedex.coshipdialer.contacts.common.model.ContactLoader;
import com.galtedex.coshipdialer.contacts.common.model.DataKind;
import com.galtedex.coshipdialer.contacts.common.model.RawContact;
import com.galtedex.coshipdialer.contacts.common.model.account.AccountType;
import com.galtedex.coshipdialer.contacts.common.model.account.AccountWithDataSet;
import com.galtedex.coshipdialer.contacts.common.model.dataitem.DataItem;
import com.galtedex.coshipdialer.contacts.common.model.dataitem.EmailDataItem;
import com.galtedex.coshipdialer.contacts.common.model.dataitem.ImDataItem;
import com.galtedex.coshipdialer.contacts.common.model.dataitem.NoteDataItem;
import com.galtedex.coshipdialer.contacts.common.model.dataitem.PhoneDataItem;
import com.galtedex.coshipdialer.contacts.common.model.dataitem.RelationDataItem;
import com.galtedex.coshipdialer.contacts.common.model.dataitem.SipAddressDataItem;
import com.galtedex.coshipdialer.contacts.common.model.dataitem.StructuredPostalDataItem;
import com.galtedex.coshipdialer.contacts.common.model.dataitem.WebsiteDataItem;
import com.galtedex.coshipdialer.contacts.editor.ContactSaveService;
import com.galtedex.coshipdialer.packet.PacketAccountInfo;
import com.galtedex.coshipdialer.packet.PacketFileDownloadState;
import com.galtedex.coshipdialer.provider.DialerDatabase;
import com.galtedex.coshipdialer.utils.BaseActivity;
import com.galtedex.coshipdialer.utils.ContactsUtils;
import com.galtedex.coshipdialer.utils.DataStatus;
import com.galtedex.coshipdialer.utils.DialogUtils;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.utils.PhotoLoder;
import com.galtedex.coshipdialer.utils.ResourceHelp;
import com.galtedex.coshipdialer.utils.StructuredPostalUtils;
import com.galtedex.coshipdialer.utils.Utils;
import com.galtedex.coshipdialer.widget.ContactHeadImage;
import com.google.common.base.Objects;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 电话详细信息 */
public class DetailActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DetailActivity";

    // 加载数据
    private static final int LOADER_DETAILS = 1;
    private static final String KEY_CONTACT_URI = "contactUri";
    /**
     * Key for the Bundle that loadUri builds; onCreateLoader reads the lookup URI back from the
     * same key.
     */
    private static final String LOADER_ARG_CONTACT_URI = "contactUri";
    // 更新view
    private static final int BACKGROUND_HANDLER = 1;
    private static final int PHOTO_HANDLER = 2;
    private static final int NONE_HANDLER = 3;

    View mBackground, inviteText;
    ImageView bigPhoto, mBack, mDelete;
    Context mContext;
    Contact mContactData;
    TextView mMood, mName, menuEdit, menuSend;
    ListView mListView;
    ProgressBar mProgress;
    Cursor mCursor;
    ViewAdapter mAdapter;
    private ContactHeadImage mPhoto;
    // 电话
    ArrayList<String> phones = new ArrayList<String>();
    /** List of phone number entries. */
    private ArrayList<DetailViewEntry> mPhoneEntries = new ArrayList<DetailViewEntry>();
    /** List of sms entries. */
    private ArrayList<DetailViewEntry> mSmsEntries = new ArrayList<DetailViewEntry>();
    /** List of e-mail entries. */
    private ArrayList<DetailViewEntry> mEmailEntries = new ArrayList<DetailViewEntry>();
    /** List of postal address entries. */
    private ArrayList<DetailViewEntry> mPostalEntries = new ArrayList<DetailViewEntry>();
    /** List of Im entries. */
    private ArrayList<DetailViewEntry> mImEntries = new ArrayList<DetailViewEntry>();
    /** List of Nickname entries. */
    private ArrayList<DetailViewEntry> mNicknameEntries = new ArrayList<DetailViewEntry>();
    /** List of Organization entries. */
    private ArrayList<DetailViewEntry> mGroupEntries = new ArrayList<DetailViewEntry>();
    /** List of Relation entries. */
    private ArrayList<DetailViewEntry> mRelationEntries = new ArrayList<DetailViewEntry>();
    /** List of Note entries. */
    private ArrayList<DetailViewEntry> mNoteEntries = new ArrayList<DetailViewEntry>();
    /** List of Website entries. */
    private ArrayList<DetailViewEntry> mWebsiteEntries = new ArrayList<DetailViewEntry>();
    /** List of Sip entries. */
    private ArrayList<DetailViewEntry> mSipEntries = new ArrayList<DetailViewEntry>();
    /** List of Event entries. */
    private ArrayList<DetailViewEntry> mEventEntries = new ArrayList<DetailViewEntry>();
    /** List of Local Group entries. */
    private ArrayList<DetailViewEntry> mLocalGroupEntries = new ArrayList<DetailViewEntry>();
    /** List of other entries. */
    private final Map<AccountType, List<DetailViewEntry>> mOtherEntriesMap = new HashMap<AccountType, List<DetailViewEntry>>();

    /**
     * Rows the adapter shows, in display order: a KindTitleViewEntry followed by that kind's
     * DetailViewEntry items. bindData rebuilds it on every successful load.
     */
    private ArrayList<ViewEntry> mAllEntries = new ArrayList<DetailActivity.ViewEntry>();

    /**
     * The download callback is registered here, before onResume makes any request, so a completion
     * for backUid or photoUid cannot arrive unobserved. It is unregistered in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.contact_details_activity);
        initView();
        NetUtils.registerFileDownloadCallback(mIFileDownloadCallback);
        // Passed with the contact id to mPhoto.setContactId in onResume; 0 when the intent carries
        // no "lookup_index" extra.
        position = getIntent().getIntExtra("lookup_index", 0);

        TextView name = (TextView) findViewById(R.id.title_name);
        name.setTextColor(ResourceHelp.getColor(R.color.title_text_color));
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Clearing the remembered lookup URI makes the equality check in loadUri fail, so the
        // contact is reloaded on every resume, for example after returning from the editor.
        mLookupUri = null;
        mContactUri = getIntent().getData();
        Uri lookup = Contacts.getLookupUri(getContentResolver(),mContactUri);
        loadUri(lookup);
        long contactId = ContactsUtils.getContactIdFromUri(mContactUri);
        ContactHeadImage.mPhotoLoder.refreshInfo((int) contactId, -1);
        mPhoto.setContactId(contactId, position);
        // The first positive id in the returned array becomes accountId. For example {0, 17, 23}
        // gives 17. A null array or one with no positive value leaves accountId unchanged.
        long[] account = NetUtils.getAccountByContactId(contactId);
        if (account != null) {
            for (int i = 0; i < account.length; i++) {
                if (account[i] > 0) {
                    accountId = account[i];
                    break;
                }
            }
        }
        // The request goes out under a fresh GUID kept in backUid. A non-null path is decoded now,
        // and mIFileDownloadCallback later decodes the file again when a download with the same id
        // reports state 0.
        if (accountId > 0) {
            backUid = Utils.getGUID();
            String bmPath = NetUtils.getUserPhotoUrl(accountId, 3, backUid);
            if (bmPath != null)
                setImageHandler(bmPath, BACKGROUND_HANDLER);
        }
    }

    private Uri mLookupUri;
    /** 发送加载数据. */
    public void loadUri(Uri lookupUri) {
        // Objects.equal treats two nulls as equal, so repeating the same URI, null included,
        // neither restarts nor destroys the loader.
        if (Objects.equal(lookupUri, mLookupUri)) {
            // Same URI: Do not reload
            return;
        }
        mLookupUri = lookupUri;
        // With no URI, the loader is destroyed and onDetailsLoaded receives null. Because
        // onDetailsLoaded ignores null, the rows already shown stay in place.
        if (mLookupUri == null) {
            getLoaderManager().destroyLoader(LOADER_DETAILS);
            mContactData = null;
            onDetailsLoaded(mContactData);
        } else {
            Bundle args = new Bundle();
            args.putParcelable(LOADER_ARG_CONTACT_URI, mLookupUri);
            // restartLoader discards any load still running for LOADER_DETAILS, so only the newest
            // URI produces a result.
            getLoaderManager().restartLoader(LOADER_DETAILS, args, mDetailLoaderListener);
        }
    }

    /**
     * Callbacks for the single LOADER_DETAILS loader. The arguments passed to ContactLoader are
     * the labelled true flags shown.
     */
    private final LoaderManager.LoaderCallbacks<Contact> mDetailLoaderListener = new LoaderManager.LoaderCallbacks<Contact>() {

	    @Override
	    public Loader<Contact> onCreateLoader(int id, Bundle args) {
		Uri lookupUri = args.getParcelable(LOADER_ARG_CONTACT_URI);
		return new ContactLoader(DetailActivity.this, lookupUri, true, // saveToCache
			true, // loadGroupMetaData
			true, // loadInvitableAccountTypes
			true, // postViewNotification
			true); // computeFormattedPhoneNumber
	    }

	    @Override
	    public void onLoadFinished(Loader<Contact> loader, Contact data) {
		// Drops a result whose requested URI is not the one loadUri last asked for, such as a late
		// result from an earlier request.
		if (mLookupUri != null && !mLookupUri.equals(data.getRequestedUri())) {
		    Log.e("TAG", "Different URI: requested=" + mLookupUri + "  actual=" + data);
		    return;
		}

		if (data.isError()) {
		    // This shouldn't ever happen, so throw an exception. The
		    // Loader<Contact>
		    // should log the actual exception.
		    throw new IllegalStateException("Failed to load contact", data.getException());
		}

		// A missing contact clears mContactData and goes to onContactNotFound, which closes the
		// page instead of showing empty details.
		if (data.isNotFound()) {
		    Log.i("TAG", "No contact found: " + ((ContactLoader) loader).getLookupUri());
		    mContactData = null;
		} else {
		    mContactData = data;
		}

		if (mContactData == null) {
		    onContactNotFound();
		} else {
		    onDetailsLoaded(mContactData);
		}

		// Runs for both found and missing contacts, so the options menu is rebuilt from the
		// current mContactData.
		invalidateOptionsMenu();
	    }

	    @Override
	    public void onLoaderReset(Loader<Contact> loader) {
	    }
    };

    /** 用户加载并没有找到. */
    public void onContactNotFound() {
        // Closing is the only handling for a contact that cannot be found.
        finish();
    }

    /**
     * Created during construction on the main thread, so onDetailsLoaded's posted work runs there.
     */
    private Handler mHandler = new Handler();
    /** 完成页面加载. */
    public void onDetailsLoaded(final Contact result) {
        // Null results are ignored here. Non-null ones are posted rather than handled inline, and
        // the posted run skips everything if the activity is already finishing.
        if (result != null) {
            mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        mContactData = result;
                        // The lookup URI is taken from the loaded contact itself, so a later
                        // loadUri with that same URI is treated as unchanged.
                        mLookupUri = mContactData.getLookupUri();
                        invalidateOptionsMenu();
                        setupBar();
                        bindData();
                    }
		});
        }

    }
    /**
     * The order matters. buildEntrys fills phones and the per-kind lists, setInviteVisible reads
     * phones, and setupFlattenedList moves the lists into mAllEntries before the adapter is
     * created or notified.
     */
    private void bindData() {
        if (mContactData == null) {
            mAllEntries.clear();
            if (mAdapter != null) mAdapter.notifyDataSetChanged();
        } else {
            buildEntrys();
	    setInviteVisible();//判断邀请好友是否可见
            setupFlattenedList();
            // The adapter is created once on the first bind. Later binds only notify it, because
            // it reads mAllEntries directly.
            if (mAdapter == null) {
                mAdapter = new ViewAdapter(this);
                mListView.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * The invite view is shown only when buildEntrys found at least one number that qualifies for
     * an invitation.
     */
    private void setInviteVisible() {
	if (phones.size()>0) {
	    inviteText.setVisibility(View.VISIBLE);
	}else{
	    inviteText.setVisibility(View.GONE);
	}
    }
    /**
     * Rebuilds phones and mAllEntries from scratch. The per-kind lists are not cleared here; they
     * start empty because flattenList empties each one after copying it.
     */
    private void buildEntrys() {
        phones.clear();
        mAllEntries.clear();
	// Data items from every raw contact of the merged contact are merged into the same kind lists.
	for (RawContact rawContact : mContactData.getRawContacts()) {
	    final long rawContactId = rawContact.getId();
	    final AccountType accountType = rawContact.getAccountType(this);
            for (DataItem dataItem : rawContact.getDataItems()) {
                dataItem.setRawContactId(rawContactId);
		// Items without a mime type, or whose account type defines no DataKind for it, are skipped
		// entirely and never shown.
		if (dataItem.getMimeType() == null) continue;
		final DataKind kind = accountType.getKindForMimetype(dataItem.getMimeType());
		if (kind == null) continue;
                // fromValues fills id, uri, mimetype, kind label, display data and type label. The
                // branches below only set intents and icons and choose the target list.
                DetailViewEntry entry = DetailViewEntry.fromValues(this, dataItem, mContactData.isDirectoryEntry(), mContactData.getDirectoryId(), kind);
		boolean hasData = !TextUtils.isEmpty(entry.data);
		final boolean isSuperPrimary = dataItem.isSuperPrimary();
		// Each typed branch also requires non-empty data. For example, a phone item with an empty
		// number falls through to the final else branch, where its rebuilt string is added only if
		// it is non-empty.
		if (dataItem instanceof PhoneDataItem && hasData) {
		    PhoneDataItem phone = (PhoneDataItem) dataItem;
		    Intent iback = null;
		    // SMS intent addressed to the displayed number through an "smsto" URI.
		    Intent ism = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", entry.data, null));
		    entry.intent = iback;
		    entry.firstIntent = iback;
		    entry.secondaryIntent = null;
		    entry.thirdIntent = ism;
		    entry.firstIcon = R.drawable.btn_call;
		    entry.secondaryIcon = R.drawable.btn_freetalk;
		    entry.thirdIcon = R.drawable.btn_mms;
		    mPhoneEntries.add(entry);
		    // 未注册账号且非临时账号的号码可邀请
		    if(NetUtils.getAccount(entry.data)<=0&&!entry.data.contains(getString(R.string.msg_prefix_temp_account))){
			phones.add(entry.data);
		    }
		} else if (dataItem instanceof EmailDataItem && hasData) {
		    entry.intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", entry.data, null));
		    entry.isPrimary = isSuperPrimary;
		    // A super-primary address is inserted at index 0, so it is listed first under the
		    // email title. Others keep their load order.
		    if (entry.isPrimary) {
			mEmailEntries.add(0, entry);
		    } else {
			mEmailEntries.add(entry);
		    }
		} else if (dataItem instanceof StructuredPostalDataItem && hasData) {
		    entry.intent = StructuredPostalUtils.getViewPostalAddressIntent(entry.data);
		    mPostalEntries.add(entry);
                } else if (dataItem instanceof ImDataItem && hasData) {
                    final DataStatus status = mContactData.getStatuses().get(entry.id);
                    if (status != null) {
                    }
                    mImEntries.add(entry);
                } else if (dataItem instanceof NoteDataItem && hasData) {
                    entry.uri = null;// 备注信息一票否决
                    mNoteEntries.add(entry);
                } else if (dataItem instanceof WebsiteDataItem && hasData) {
                    entry.uri = null;// 网站信息一票否决
                    // ParseException is caught so that a website that cannot be parsed still
                    // appears, just without an intent.
                    try {
                        entry.intent = new Intent(Intent.ACTION_VIEW, Uri.parse(entry.data));
                    } catch (ParseException e) {
                        Log.e(TAG, "Couldn't parse website: " + entry.data);
                    }
                    mWebsiteEntries.add(entry);
                } else if (dataItem instanceof SipAddressDataItem && hasData) {
                    entry.uri = null;// SIP信息一票否决
                    entry.intent = null;
                    mSipEntries.add(entry);
                } else if (dataItem instanceof RelationDataItem&& hasData) {
                    // Tapping a relation searches contacts for the related name. The query is the
                    // entry's display data.
                    entry.intent = new Intent(Intent.ACTION_SEARCH);
                    entry.intent.putExtra(SearchManager.QUERY, entry.data);
                    entry.intent.setType("vnd.android.cursor.dir/contact");
                    mRelationEntries.add(entry);
                } else {
                    // Build an Intent for the content type
                    entry.intent = new Intent(Intent.ACTION_VIEW);
                    // Any remaining kind opens its own data row by URI and mime type. The display
                    // data is rebuilt from the item with the same DataKind.
                    entry.intent.setDataAndType(entry.uri, entry.mimetype);
    		    entry.data = dataItem.buildDataString(mContext, kind);
                    if (!TextUtils.isEmpty(entry.data)) {
                        // Entries are grouped per account type, so items from one account share a
                        // list. Items whose rebuilt data is empty are dropped.
                        if (mOtherEntriesMap.containsKey(accountType)) {
                            // Add another entry for the existing type
                            final List<DetailViewEntry> listEntries = mOtherEntriesMap.get(accountType);
                            listEntries.add(entry);
                        } else {
                            // Add a new type, and a new entry
                            final List<DetailViewEntry> listEntries = new ArrayList<DetailViewEntry>();
                            listEntries.add(entry);
                            mOtherEntriesMap.put(accountType, listEntries);
                        }
                    }
                }
            }
        }
    }
    /**
     * Fills the header: the display name, then a mood line from the dialer's account table when
     * accountId is positive, then an accessibility announcement of the name.
     */
    private void setupBar() {
        CharSequence displayName = mContactData.getDisplayName();
        final StringBuilder talkback = new StringBuilder();
        mName.setText(displayName);
        final long contactId = ContactsUtils.getContactIdFromUri(mContactUri);
        PacketAccountInfo packet = new PacketAccountInfo();
        if (accountId > 0) {
            Cursor cursor = null;
            try {
                // Reads name, mood and spaceurl for the account row whose _id is accountId. Query
                // errors are only printed, leaving those values null, and the cursor is closed in
                // every case.
                cursor = getContentResolver().query(DialerDatabase.AccountContactInfo.CONTENT_URI, new String[] { "name", "mood", "spaceurl" }, "_id = ? ", new String[] { accountId + "" }, null);
                if (cursor != null && cursor.moveToFirst()) {
                    packet.strNickname = cursor.getString(0);
                    packet.strMood = cursor.getString(1);
                    packet.strBackgroundUrl = cursor.getString(2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (packet != null) {
            // When both nickname and mood are non-blank they are combined through the contact_mood
            // format. Otherwise the mood alone is shown, or an empty string when it is null, so a
            // blank nickname never appears.
            if( packet.strNickname!=null&&packet.strNickname.trim().length()>0&&packet.strMood!=null&&packet.strMood.trim().length()>0){
                mMood.setText(getString(R.string.contact_mood, packet.strNickname,packet.strMood));
	    }else{
                mMood.setText(packet.strMood!=null?packet.strMood:"");
	    }
        }

        if (!TextUtils.isEmpty(displayName)) {
            talkback.append(displayName);
        }

        // Talk back the display name
        if (talkback.length() != 0) {
            // The name is announced only while accessibility is enabled, by setting it as the
            // window's description and sending a window-state event.
            final AccessibilityManager accessibilityManager =(AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (accessibilityManager.isEnabled()) {
                getWindow().getDecorView().setContentDescription(talkback);
                getWindow().getDecorView().sendAccessibilityEvent(
                        AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            }
        }
    }
    /**
     * Matches completed downloads to the two pending requests by id. The files are decoded here
     * and handed to setBackHandler so that views are changed only on the main thread.
     */
    IFileDownloadCallback mIFileDownloadCallback = new IFileDownloadCallback.Stub() {
            @Override
            public void onFileDownloadStateChanged(PacketFileDownloadState packetFileDownloadState) throws RemoteException {
                Log.d("tag", "packetFileDownloadState" + packetFileDownloadState.strFileDownloadID);
                // The background reacts only to state 0 for the backUid id. Other states for that
                // id are ignored.
                if (packetFileDownloadState.nFileDownloadState == 0 && backUid != null && backUid.equals(packetFileDownloadState.strFileDownloadID)) {
                    String bmPath = NetUtils.getUserPhotoUrl(accountId, 3, backUid);
                    setImageHandler(bmPath, BACKGROUND_HANDLER);
                }
                // For the photo id, state 0 loads the image and any other state hides the dialog's
                // progress bar.
                if (photoUid != null && photoUid.equals(packetFileDownloadState.strFileDownloadID)) {
                    if (packetFileDownloadState.nFileDownloadState == 0) {
                        String bmPath = NetUtils.getUserPhotoUrl(accountId, 2, photoUid);
                        setImageHandler(bmPath, PHOTO_HANDLER);
                    } else {
                        setBackHandler.sendEmptyMessage(NONE_HANDLER);
                    }
                }
            }
    };
    /**
     * Shared by onResume, setupBar, the photo click and the download callback. The -1 default
     * means no account, which disables the mood query and the network images.
     */
    long accountId = -1;
    Bitmap backImage = null;
    /**
     * GUIDs of the outstanding background and photo requests. Each new request overwrites them, so
     * only the latest download of each kind is applied.
     */
    String backUid = null, photoUid = null;
    /**
     * Decodes the file at bmPath and posts the bitmap under the given message code. A null or
     * empty path, or a decode that throws or returns null, sends nothing.
     */
    private void setImageHandler(String bmPath, int what) {
        if (bmPath == null || TextUtils.isEmpty(bmPath)) {
            return;
        }
        Bitmap bm = null;
        try {
            bm = BitmapFactory.decodeFile(bmPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bm != null) {
            if (setBackHandler != null)
                setBackHandler.obtainMessage(what, bm).sendToTarget();
        }
    }
    /**
     * Created during construction on the main thread, so its messages run there. A message carries
     * its own bitmap, which each case stores in backImage before showing it.
     */
    Handler setBackHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Each case runs on the main thread and may touch views. The photo cases assume
                // the dialog views were set by a photo click.
                switch (msg.what) {
                case BACKGROUND_HANDLER:
                    backImage = (Bitmap) msg.obj;
                    BitmapDrawable bd = new BitmapDrawable(backImage);
                    mBackground.setBackgroundDrawable(bd);
                    break;
                case PHOTO_HANDLER:
                    mProgress.setVisibility(View.GONE);
                    backImage = (Bitmap) msg.obj;
                    bigPhoto.setImageBitmap(backImage);
                    break;
                case NONE_HANDLER:
                    mProgress.setVisibility(View.GONE);
                    break;
                }
            }
    };
    /**
     * Unregistering keeps the service from calling back into a destroyed activity. backImage holds
     * whichever bitmap was handled last, background or photo, and that one is recycled.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        NetUtils.unregisterFileDownloadCallback(mIFileDownloadCallback);
        if (backImage != null) {
            backImage.recycle();
        }
    }
    private int position = 0;
    private Uri mContactUri;
    /**
     * Finds the views and routes their clicks to onClick. The bottom edit and send items get the
     * left and last styles.
     */
    private void initView() {
        mBackground = findViewById(R.id.background);
        mBack = (ImageView) findViewById(R.id.back);
        mDelete = (ImageView) findViewById(R.id.delete);
        mListView = (ListView) findViewById(R.id.contactDetail);
	inviteText = findViewById(R.id.invite_text);
	inviteText.setOnClickListener(this);
        mBack.setOnClickListener(this);
        mDelete.setOnClickListener(this);
        mName = (TextView) findViewById(R.id.name);
        mMood = (TextView) findViewById(R.id.mood);
        mPhoto = (ContactHeadImage) findViewById(R.id.photo);
        menuEdit = (TextView) findViewById(R.id.edit_contacts);
        menuSend = (TextView) findViewById(R.id.send_contacts);
        mPhoto.setOnClickListener(this);
        menuEdit.setOnClickListener(this);
        menuSend.setOnClickListener(this);
        mMood.setOnClickListener(this);
        Utils.setBottomTextViewStyle(menuEdit, Utils.BOTTOM_TEXT_TYPE_LEFT);
        Utils.setBottomTextViewStyle(menuSend, Utils.BOTTOM_TEXT_TYPE_LAST);
    }

    /**
     * Dispatches every click by view id. The photo dialog's image reaches this method too, because
     * its click listener is this activity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.photo:
            // The large-photo dialog opens only when network head images are enabled.
            if (!PhotoLoder.USE_NET_HEAD) {
                return;
            }
            Dialog pdialog = new Dialog(this, R.style.MyDialogStyle);
            pdialog.setContentView(R.layout.photo_dialog);
            pdialog.setCanceledOnTouchOutside(true);
            pdialog.setCancelable(true);
            Window dialogWindow = pdialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            Display d = getWindowManager().getDefaultDisplay();
            // The dialog is made square, as wide and as tall as the display's width.
            lp.width = d.getWidth();
            lp.height = lp.width;
            dialogWindow.setAttributes(lp);
            mProgress = (ProgressBar) pdialog.findViewById(R.id.progress);
            bigPhoto = (ImageView) pdialog.findViewById(R.id.big_photo);
            bigPhoto.setOnClickListener(this);
            // The dialog is stored as the image's tag, so the big_photo case can dismiss it when
            // the image is tapped.
            bigPhoto.setTag(pdialog);
            // With an account, a new photo request is tracked by photoUid and the progress bar
            // stays until the image arrives or the download reports failure. Without one, a
            // bundled default photo is shown.
            if (accountId > 0) {
                mProgress.setVisibility(View.VISIBLE);
                photoUid = Utils.getGUID();
                String bmPath = NetUtils.getUserPhotoUrl(accountId, 2, photoUid);
                if (bmPath != null)
                    setImageHandler(bmPath, PHOTO_HANDLER);
            } else {
                bigPhoto.setImageResource(R.drawable.defualt_photo);
            }
            pdialog.show();
            break;
        case R.id.mood:
            if (!TextUtils.isEmpty(mMood.getText())) {
                DialogUtils.doneDialog(this, getString(R.string.default_mood), mMood.getText().toString(), null);
            }
            break;
	case R.id.invite_text:
	    // With one invitable number, the SMS composer opens directly. With several, a list lets
	    // the user pick one. With none, nothing happens.
	    if (phones.size() == 1) {
		Uri uri = Uri.parse("smsto:" + phones.get(0));
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body", getString(R.string.invite_message));
		startActivity(it);
	    } else if (phones.size() > 1) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String[] items = phones.toArray(new String[phones.size()]);
		builder.setItems(items, new DialogInterface.OnClickListener() {

			    @Override
			    public void onClick(DialogInterface dialog, int which) {
				MobclickAgent.onEvent(DetailActivity.this, "invite_join");
				Uri uri = Uri.parse("smsto:" + items[which]);
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				it.putExtra("sms_body", getString(R.string.invite_message));
				startActivity(it);
				dialog.dismiss();
			    }
			});
		builder.create().show();
	    }
	    break;
        case R.id.back:
            finish();
            break;
        case R.id.delete:
            // After confirmation the dialog is read from the clicked view's tag and dismissed. The
            // delete request then goes to ContactSaveService and the page closes.
            DialogUtils.doneCancelDialog(this, R.string.mms_del_mess_title, R.string.delete_contact, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog mAlertDialog = (AlertDialog) v.getTag();
                        if (mAlertDialog != null && mAlertDialog.isShowing()) {
                            mAlertDialog.dismiss();
                        }
                        startService(ContactSaveService.createDeleteContactIntent(DetailActivity.this, mContactUri));
                        finish();
                    }
            }, null);
            break;
        case R.id.edit_contacts:
            // Editing is started with the loaded lookup URI, plus an extra asking the editor to
            // finish once saving completes.
            Intent intent = new Intent(Intent.ACTION_EDIT, mLookupUri);
            intent.putExtra("finishActivityOnSaveCompleted", true);
            startActivity(intent);
            break;
        case R.id.send_contacts:
            // Sending needs loaded data, so a tap before the first load finishes does nothing.
            if (mContactData != null) {
                sendContactViaSMS();
            }
            break;
        case R.id.big_photo:
            // Closes the dialog stored on the image when it was opened.
            Dialog mDialog = (Dialog) v.getTag();
            if (mDialog != null) {
                mDialog.dismiss();
            }
            break;
        }
    }
    /** 顺序显示列表数目. */
    private void setupFlattenedList() {
        // All the mime-types are defined. Make a list of entries per
        // mime-type.
        flattenList(mPhoneEntries);
        // The call order fixes the section order on screen: phone, SMS, email, IM, nickname,
        // website, SIP, postal, event, group, relation, note, local group. Empty lists add no
        // title.
        flattenList(mSmsEntries);
        flattenList(mEmailEntries);
        flattenList(mImEntries);
        flattenList(mNicknameEntries);
        flattenList(mWebsiteEntries);
        flattenList(mSipEntries);
        flattenList(mPostalEntries);
        flattenList(mEventEntries);
        flattenList(mGroupEntries);
        flattenList(mRelationEntries);
        flattenList(mNoteEntries);
        flattenList(mLocalGroupEntries);
    }

    /** Adds a kind title and the given entries to the displayed list, then clears the source list. */
    private void flattenList(ArrayList<DetailViewEntry> entries) {
        // The title comes from the first entry's kind. For example, two phone entries add three
        // rows: the upper-cased kind title, then both entries.
        int count = entries.size();
        if (count > 0) {
            String kind = entries.get(0).kind;
            mAllEntries.add(new KindTitleViewEntry(kind.toUpperCase()));
        }
        for (int i = 0; i < count; i++) {
            // Flatten each entry into the sorted-list.
            mAllEntries.add(entries.get(i));
        }
        // Emptying the source list keeps the next bindData from adding the same entries twice.
        entries.clear();
    }
    /**
     * Builds a plain-text card and opens the messaging app with it as the SMS body. Each line is a
     * label, a colon and the values, ending with CRLF.
     */
    private void sendContactViaSMS() {
        String name = mContactData.getDisplayName();
        String phone = null;
        String email = null;
        String postal = null;
        String organization = null;
        String sipAddress = null;

        Log.d(TAG, "Contact name: " + name);

        // Each value is read from DATA1 of the matching mime type across all raw contacts.
        // Repeated values are joined with ", ", so two phones give "123, 456".
        for (RawContact raw : mContactData.getRawContacts()) {
            ContentValues entValues = raw.getValues();
            Log.d(TAG, "  entValues:" + entValues);
            for (RawContact.NamedDataItem namedDataItem : raw.getNamedDataItems()) {
                ContentValues entryValues = namedDataItem.mContentValues;
                String mimeType = entryValues.getAsString(Data.MIMETYPE);
                Log.d(TAG, "    entryValues:" + entryValues);
                if (mimeType != null) {
                    if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        if (phone == null)
                            phone = entryValues.getAsString(Data.DATA1);
                        else
                            phone += ", " + entryValues.getAsString(Data.DATA1);
                    } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        if (email == null)
                            email = entryValues.getAsString(Data.DATA1);
                        else
                            email += ", " + entryValues.getAsString(Data.DATA1);
                    } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        if (postal == null)
                            postal = entryValues.getAsString(Data.DATA1);
                        else
                            postal += ", " + entryValues.getAsString(Data.DATA1);
                    } else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        if (organization == null)
                            organization = entryValues.getAsString(Data.DATA1);
                        else
                            organization += ", " + entryValues.getAsString(Data.DATA1);
                    } else if (SipAddress.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        if (sipAddress == null)
                            sipAddress = entryValues.getAsString(Data.DATA1);
                        else
                            sipAddress += ", " + entryValues.getAsString(Data.DATA1);
                    }
                }
            }
        }

        // A blank display name is replaced by the missing-name string so that the first line is
        // never empty.
        if (TextUtils.isEmpty(name)) {
            name = getResources().getString(R.string.missing_name);
        }

        // Only the name line is always present. A kind with no values becomes an empty string and
        // adds no line to the body.
        name = getString(R.string.nameLabelsGroup) + ":"+ name + "\r\n";
        if (phone == null) phone = "";
        else phone =  getString(R.string.phoneLabelsGroup)+":" + phone + "\r\n";
        if (email == null) email = "";
        else email = getString(R.string.emailLabelsGroup)+":" + email + "\r\n";
        if (postal == null) postal = "";
        else postal = getString(R.string.postalLabelsGroup)+":" + postal + "\r\n"; 
        if (organization == null) organization = "";
        else organization = getString(R.string.organizationLabelsGroup)+":" + organization + "\r\n";
        if (sipAddress == null) sipAddress = "";
        else sipAddress = getString(R.string.label_sip_address)+":" + sipAddress + "\r\n";

        // The SMS app is opened with a mime type instead of a recipient, so the user chooses who
        // receives the card.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("sms_body", name + phone + email + postal + organization + sipAddress);
        intent.setType("vnd.android-dir/mms-sms");

        startActivity(intent);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item){ 
	switch(item.getItemId()){
	// Item id 5 triggers PhoneOperate.numberCopy. The superclass handler still runs afterwards,
	// and its result is returned.
	case 5:
	    PhoneOperate.numberCopy();
	    break;
	} 
	return super.onContextItemSelected(item);    
    }

    // =========================内部定义类===============
    /**
     * Encapsulates an entry in a view for a phone or email data type which
     * comes from the {@link Phone#CONTENT_ITEM_TYPE} or
     * {@link Email#CONTENT_ITEM_TYPE} MIME type.
     */
    static class DetailViewEntry extends ViewEntry {
        /**
         * For a phone, kind is the section label, typeString is the number's type label, and data
         * is the number as displayed.
         */
        public String kind; // kind of the 例如phone
        public String typeString;// phone group
        public String data;// phone number
        public Uri uri;
        public Intent intent;
        public int type = -1;
        public Context context = null;
        /**
         * Set only for email entries in buildEntrys, from the super-primary flag.
         */
        public boolean isPrimary = false;
        public String mimetype;
        public int firstIcon = -1;
        public int secondaryIcon = -1;
        public int thirdIcon = -1;
        public String firstString = "";
        public String secondaryString = "";
        public String thirdString = "";
        public Intent secondaryIntent = null;
        public Intent thirdIntent = null;
        public Intent firstIntent = null;
        public boolean isSipPhone = false;

        /**
         * Detail entries are always enabled, so the list treats them as selectable while titles
         * stay disabled.
         */
        DetailViewEntry() {
            super(ViewAdapter.VIEW_TYPE_DETAIL_ENTRY);
            isEnabled = true;
        }

        /**
         * Creates an entry from common properties.
         *
         * @param context the context to be used when obtaining methods
         * @param dataItem object containing all the detail, including raw
         *            values of
         *            the fields
         * @param isDirectoryEntry true if the contact resides in a directory
         *            the user cannot modify
         * @param directoryId the ID of the directory the contact resides in, or
         *            Directory.DEFAULT or Directory.LOCAL_INVISIBLE
         * @return the new {@link DetailViewEntry} with no built intents.
         */
        public static DetailViewEntry fromValues(Context context, DataItem dataItem,
                boolean isDirectoryEntry, long directoryId, DataKind kind) {
            // The URI points to this data row in ContactsContract.Data, keyed by the item's id.
            final DetailViewEntry entry = new DetailViewEntry();
            entry.id = dataItem.getId();
            entry.context = context;
            entry.uri = ContentUris.withAppendedId(Data.CONTENT_URI, entry.id);

            // When there is a directory ID we should use it in the lookup Uri,
            // because non-default directories may be encoded within the
            // contact's _ID value, which may be sent to a different device
            if (isDirectoryEntry) {
                // The directory id travels as a query parameter, so the row URI resolves in the
                // directory the contact came from.
                entry.uri = entry.uri.buildUpon()
                        .appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY,
                                String.valueOf(directoryId))
                                .build();
            }
            entry.mimetype = dataItem.getMimeType();
            entry.kind = kind.getKindString(context);

            // The display string is built by the item itself for its DataKind. buildEntrys checks
            // it to decide whether the entry is kept.
            entry.data = dataItem.buildDataString(context, kind);

            // Kinds without a type column, and types with no matching EditType, keep an empty type
            // label.
            if (dataItem.hasKindTypeColumn(kind)) {
                entry.type = dataItem.getKindTypeColumn(kind);
                entry.typeString = "";

                // The first EditType whose raw value equals the stored type supplies the label.
                // Custom types read it from their own column of the item's values instead.
                for (AccountType.EditType type : kind.typeList) {
                    if (type.rawValue == entry.type) {
                        if (type.customColumn == null) {
                            // Non-custom type. Get its description from the
                            // resource
                            entry.typeString = context.getString(type.labelRes);
                        } else {
                            // Custom type. Read it from the database
                            entry.typeString = dataItem.getContentValues().getAsString(
                                    type.customColumn);
                        }
                        break;
                    }
                }
            } else {
                entry.typeString = "";
            }

            return entry;
        }

        /**
         * Only entries with a primary intent react. Entries with a null intent, or a null
         * listener, ignore the click.
         */
        @Override
        public void click(View clickedView, Listener mListener) {
            if (mListener != null && this.intent != null) {
                mListener.onItemClicked(intent);
            }
        }
    }

    /**
     * Base row model for ViewAdapter. The view type fixed at construction selects the layout, and
     * isEnabled decides whether the row can be selected.
     */
    static class ViewEntry {
        /** This is unique id of the view entry. */
        protected long id = -1;
        /**
         * Rows are disabled by default. Only DetailViewEntry switches this on.
         */
        protected boolean isEnabled = false;
        private final int viewTypeForAdapter;
        ViewEntry(int viewType) {
            this.viewTypeForAdapter = viewType;
        }

        int getViewType() {
            return viewTypeForAdapter;
        }

        long getId() {
            return id;
        }

        boolean isEnabled() {
            return isEnabled;
        }

        public void click(View clickedView, Listener fragmentListener) {
        }
    }
    /**
     * A list item view for displaying the title of a section of entries of the
     * same kind.
     */
    private static class KindTitleViewEntry extends ViewEntry {
        private final String mTitle;

        KindTitleViewEntry(String titleText) {
            super(ViewAdapter.VIEW_TYPE_KIND_TITLE_ENTRY);
            mTitle = titleText;
        }

        public String getTitle() {
            return mTitle;
        }
    }

    /**
     * A list item view for displaying an empty visual separator line to
     * separate entries of different types. No data is present in this view.
     */
    private static class SeparatorViewEntry extends ViewEntry {
        /**
         * A flag only; no code in this class changes the separator layout because of it.
         */
        private boolean mIsInSubSection = false;
        SeparatorViewEntry() {
            super(ViewAdapter.VIEW_TYPE_SEPARATOR_ENTRY);
        }

        public void setIsInSubSection(boolean isInSubSection) {
            mIsInSubSection = isInSubSection;
        }

        public boolean isInSubSection() {
            return mIsInSubSection;
        }
    }
    /*数据ArrayAdapter使用ViewAdapter类*/
    class ViewAdapter extends BaseAdapter {
        /*数据视图类型：0，详细基本详细信息;2，kind标题;3，通信网络标题;*/
        public static final int VIEW_TYPE_DETAIL_ENTRY = 0;
        public static final int VIEW_TYPE_HEADER_ENTRY = 1;
        public static final int VIEW_TYPE_KIND_TITLE_ENTRY = 2;
        public static final int VIEW_TYPE_NETWORK_TITLE_ENTRY = 3;//网络类型，没有kind，需显示封装为kind
        public static final int VIEW_TYPE_ADD_CONNECTION_ENTRY = 4;
        public static final int VIEW_TYPE_SEPARATOR_ENTRY = 5;

        /**
         * Must be greater than the highest view type, 5, so that ListView's per-type recycling can
         * index every type.
         */
        private static final int VIEW_TYPE_COUNT = 6;
        Context mContext;
        LayoutInflater mInflater;
        /**
         * The inflater comes from the passed context. Rows are read live from the activity's
         * mAllEntries, so only notifyDataSetChanged is needed after a rebuild.
         */
        public ViewAdapter(Context mContext) {
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mAllEntries.size();
        }
        @Override
        public ViewEntry getItem(int position) {
            return mAllEntries.get(position);
        }

        /**
         * The view type comes from the row itself, so a recycled convertView always has the same
         * type as the row it is reused for.
         */
        @Override
        public int getItemViewType(int position) {
            return getItem(position).getViewType();
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }

        @Override
        public long getItemId(int position) {
            final ViewEntry entry = getItem(position);
            return entry != null ? entry.getId() : -1;
        }

        /**
         * Dispatches on the row's view type. Types with no case in the switch throw
         * IllegalStateException.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            Log.d(TAG, "position " + position);
            switch (getItemViewType(position)) {
            case VIEW_TYPE_DETAIL_ENTRY:
                view = getDetailEntryView(position, convertView, parent);
                break;
            case VIEW_TYPE_HEADER_ENTRY:
                break;
            case VIEW_TYPE_KIND_TITLE_ENTRY:
                view = getKindTitleEntryView(position, convertView, parent);
                break;
            case VIEW_TYPE_NETWORK_TITLE_ENTRY:
                break;
            case VIEW_TYPE_SEPARATOR_ENTRY:
                view = getSeparatorEntryView(position, convertView, parent);
                break;
            case VIEW_TYPE_ADD_CONNECTION_ENTRY:
                break;
            default:
                throw new IllegalStateException("Invalid view type ID " + getItemViewType(position));
            }
            return view;
        }

        /**
         * Returns true if the specified position in available for selection or
         * action, for instance, has active onClick or onLongClick listeners.
         */
        @Override
        public boolean isEnabled(int position) {
            // Disabled rows, such as kind titles, ignore taps and selection.
            final ViewEntry entry = getItem(position);
            return entry.isEnabled();
        }

        /**
         * Returning false makes ListView ask isEnabled for each position instead of treating every
         * row as clickable.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * A cache of views to optimize the performance of view lookups in
         * handling repeated requests to display a list of phone numbers and
         * emails.
         */
        private class DetailViewCache {
            /**
             * The PhoneOperate view shows phone numbers and the data text shows every other kind.
             * The container wraps the text and is hidden for phones.
             */
            TextView data;
            PhoneOperate operate;
            View contain;// 容器

            /**
             * Default constructor that just holds references to all the relevant
             * views.
             * This object is tagged to the list item's view.
             */
            public DetailViewCache(View view, View.OnClickListener primaryActionClickListener,
                    View.OnClickListener secondaryActionClickListener,
                    View.OnClickListener thirdActionClickListener) {
                operate = (PhoneOperate) view.findViewById(R.id.phone_operate);
                contain = view.findViewById(R.id.data_container);
                data = (TextView) view.findViewById(R.id.data);
            }
        }

        /*详细数据Item数据*/
        private View getDetailEntryView(int position, View convertView,ViewGroup parent) {
            // The cast holds because getView sends only VIEW_TYPE_DETAIL_ENTRY rows here.
            final DetailViewEntry entry = (DetailViewEntry) getItem(position);
            View result;
            final DetailViewCache viewCache;
            // A recycled view already carries its DetailViewCache as its tag. A newly inflated one
            // gets its cache tagged here, and bindDetailView reads that tag back.
            if (convertView != null) {
                result = convertView;
                viewCache = (DetailViewCache) result.getTag();
            } else {
                result = mInflater.inflate(R.layout.contact_detail_list_item, parent, false);
                final DetailViewCache cache = new DetailViewCache(result, null, null, null);
                result.setTag(cache);
            }
            // Binding is redone on every call, because a recycled view may still show another
            // row's number or text.
            bindDetailView(position, result, entry);
            return result;
        }
        /* 通信方式横幅view.*/
        private View getKindTitleEntryView(int position, View convertView,
                ViewGroup parent) {
            // The cache holding the title TextView is created once per inflated separator layout
            // and reused through the tag.
            KindTitleViewEntry entry = (KindTitleViewEntry) getItem(position);
            View result;
            KindTitleViewCache viewCache;
            if (convertView != null) {
                result = convertView;
                viewCache = (KindTitleViewCache) result.getTag();
            } else {
                result = mInflater.inflate(R.layout.list_separator, parent,
                        false);
                viewCache = new KindTitleViewCache(result);
                result.setTag(viewCache);
            }
            // The title text is already upper-cased when flattenList creates the entry.
            viewCache.titleView.setText(entry.getTitle());
            return result;
        }

        // Builds the separator line view between entries.
        private View getSeparatorEntryView(int position, View convertView,ViewGroup parent) {
            // The row carries no data. A recycled view is returned as is, and setPadding applies
            // 10 pixels on the left and right.
            SeparatorViewEntry item = (SeparatorViewEntry) getItem(position);
            View result;
            if (convertView != null) {
                result = convertView;
            } else {
                result = mInflater.inflate(R.layout.contact_detail_separator_entry_view, parent, false);
            }
            result.setPadding(10,0,10,0);
            return result;
        }

        /*通信方式banner view*/
        private class KindTitleViewCache {
            /**
             * Found once at inflation so recycled title rows skip findViewById.
             */
            public final TextView titleView;
            public KindTitleViewCache(View view) {
                titleView = (TextView) view.findViewById(R.id.title);
            }
        }
        /**
         * 填充列表adapter,详细信息(号码)和状态数据
         *
         * @param position
         * @param resultView
         * @param entry
         */
        private void bindDetailView(int position, View resultView,
                DetailViewEntry entry) {
            // Phone rows show the number through PhoneOperate and hide the text container. Every
            // other mime type shows its data as text and hides PhoneOperate, so a recycled view
            // never shows both.
            DetailViewCache views = (DetailViewCache) resultView.getTag();
            if (Phone.CONTENT_ITEM_TYPE.equals(entry.mimetype)) {
                views.operate.setContactNumber(entry.data);
		views.operate.setVisibility(View.VISIBLE);
		views.contain.setVisibility(View.GONE);
            } else {
                views.data.setText(entry.data);
		views.contain.setVisibility(View.VISIBLE);
		views.operate.setVisibility(View.GONE);
            }
        }
    }
    /**
     * An interface implemented by any fragment that interacts with this
     * fragment. By implementing this interface the activity allows the fragment
     * to interact with it.
     */
    public interface Listener {
        /** Intent is clicked. */
        void onItemClicked(Intent intent);
        /** New contact creation is requested. */
        void onCreateRawContactRequested(ArrayList<ContentValues> values,AccountWithDataSet account);
    }
}
