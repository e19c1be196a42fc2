/*
 * Shows one company's detail screen as two swipeable pages: an info page with the company name,
 * its number and call and message buttons, and a page listing the company's ads. The company id
 * comes from the launching intent. The info row is read on a background thread and applied by
 * mHandler once the info page's views exist. Ads are loaded through mQueryBase, passed to
 * AdvertAdapter in afterSelect, and each is shown as a local HTML page in a WebView. Each page's
 * view is inflated once by DummySectionFragment and cached on this activity. The header image is
 * decoded from a downloaded photo file and reloaded when the download callback reports the
 * matching id.
 */
package com.galtedex.coshipdialer.contacts;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.DialerApplication;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.callback.IFileDownloadCallback;
import com.galtedex.coshipdialer.mms.free.MessageListAct;
import com.galtedex.coshipdialer.mms.transaction.MessagingNotification;
import com.galtedex.coshipdialer.mms.transaction.NetmsgDB;
import com.galtedex.coshipdialer.packet.PacketFileDownloadState;
import com.galtedex.coshipdialer.provider.DialerDatabase;
import com.galtedex.coshipdialer.utils.BaseFragmentActivity;
import com.galtedex.coshipdialer.utils.DialogUtils;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.utils.QueryBase;
import com.galtedex.coshipdialer.utils.Utils;
import com.galtedex.coshipdialer.widget.Loading;
import com.galtedex.coshipdialer.widget.ScrollIconLinearLayout;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
* 公司广告详细 公司简介
*/
public class CompanyInfoActivity extends BaseFragmentActivity implements QueryBase.QueryBasetListener, View.OnClickListener {

    /**
     * Intent extra key holding the company id that onCreate reads.
     */
    public static final String COMPANY_ID = "company_id";
    public static final String COMPANY_POSITION = "company_position";
    /**
     * File name joined to each ad's content directory to find the page its WebView loads.
     */
    public static final String PAGE_NAME = "default.html";

    SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private QueryBase mQueryBase;
    private ScrollIconLinearLayout mScrollIconLinearLayout;

    private ImageView cancel;
    private View companyInfoView;
    private View advertInfoView;
    private TextView titleView;
    private TextView numberView;
    private ImageView conpanyPhone;
    private ImageView conpanyMms;

    private Loading mAdvertLoading;
    private AdvertAdapter mAdvertAdapter;
    private ListView advertListView;
    /**
     * Column indexes into projection below, so they must follow its order: index 0 is adv_id and
     * index 6 is adv_read.
     */
    private static final int ADV_ID = 0;
    private static final int ADV_ACCOUNT_ID = 1;
    private static final int ADV_TITLE = 2;
    private static final int ADV_TYPE = 3;
    private static final int ADV_CONTENT = 4;
    private static final int ADV_TIME = 5;
    private static final int ADV_READ = 6;

    /**
     * Company id, or -1 when the intent has no COMPANY_ID extra. It is used as the _id of the info
     * query and as adv_account_id for ads.
     */
    private Long id;
    private String[] projection = { "adv_id", "adv_account_id", "adv_title", "adv_type", "adv_content", "adv_time", "adv_read" };
    private ImageView companyBack;

    /**
     * Reloads the header image only when a download reports state 0 and its id equals uid. The
     * null check on uid covers events that arrive between registration and the assignment of uid
     * in onCreate.
     */
    IFileDownloadCallback mIFileDownloadCallback = new IFileDownloadCallback.Stub() {

        @Override
        public void onFileDownloadStateChanged(PacketFileDownloadState packetFileDownloadState)
                throws RemoteException {
            if (packetFileDownloadState.nFileDownloadState == 0) {
                if (uid != null && uid.equals(packetFileDownloadState.strFileDownloadID)) {
                    setCompanyBack(NetUtils.getUserPhotoUrl(id.intValue(),
                            3, uid));
                }
            }
        }
    };
    /**
     * Bitmap handed from setCompanyBack to setBackHandler through this field.
     */
    private Bitmap conductImage = null;

    /**
     * Decodes the file on the calling thread and posts the view update to setBackHandler. If
     * decoding returns null, no update is posted; if decoding throws, the previous bitmap stays in
     * the field.
     */
    private void setCompanyBack(String bmPath) {
        if (bmPath == null || TextUtils.isEmpty(bmPath)) {
            return;
        }
        try {
            conductImage = BitmapFactory.decodeFile(bmPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (conductImage != null) {
            setBackHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Built during construction of the activity, so it is bound to the main thread's looper. It
     * puts the latest decoded bitmap on companyBack.
     */
    private Handler setBackHandler = new Handler() {

        public void handleMessage(Message msg) {
            companyBack.setImageBitmap(conductImage);
        }

    };

    /**
     * Download id from Utils.getGUID, used both to build the photo path and to match download
     * callbacks.
     */
    private String uid = null;

    /**
     * initWindow must run before setCompanyBack so that companyBack exists when the first image is
     * posted.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_main);
        Intent intent = getIntent();
        id = intent.getLongExtra(COMPANY_ID, -1);

        mQueryBase = new QueryBase(this, "CompanyInfoActivity");

        initWindow();
        queryConpanyInfo();
        NetUtils.registerFileDownloadCallback(mIFileDownloadCallback);
        uid = Utils.getGUID();
        String bmPath = NetUtils.getUserPhotoUrl(id, 3, uid);
        if (bmPath != null) {
            setCompanyBack(bmPath);
        }
    }

    /**
     * Written by the query thread, then read and closed by mHandler.
     */
    Cursor companyCursor = null;
    /**
     * Polls every 100 ms until initInfoWindow has set numberView, that is, until the info page has
     * been inflated. It then shows column 1 of the row as the title and column 3 as the number.
     * The number is also stored as the view's tag, which is what clickOp reads. The cursor is
     * closed in both branches, including when it has no row.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (numberView == null) {
                mHandler.sendEmptyMessageDelayed(0, 100);
            } else {
                if (companyCursor != null && !companyCursor.isClosed() && companyCursor.moveToFirst()) {
                    titleView.setText(companyCursor.getString(1));
                    String number = companyCursor.getString(3);
                    numberView.setText(number);
                    numberView.setTag(number);
                    companyCursor.close();
                } else if (companyCursor != null && !companyCursor.isClosed()) {
                    companyCursor.close();
                }
            }
        };
    };

    /**
     * Runs the info query off the main thread and schedules mHandler 100 ms later to apply the
     * result.
     */
    private void queryConpanyInfo() {
        new Thread() {
            public void run() {
                super.run();
                companyCursor = getContentResolver()
						.query(DialerDatabase.AccountContactInfo.CONTENT_URI, CompanyActivity.projection, "_id=?",
								new String[] { Long.valueOf(id).toString() }, null);
                mHandler.sendEmptyMessageDelayed(0, 100);
            };
        }.start();
    }

    /**
     * Selects ads whose adv_account_id equals id. Handler index 0 is the same index that
     * initAdvertWindow registers as a content observer.
     */
    private void startSearch() {
        String where = "adv_account_id=" + id;
        mQueryBase.addRefreshHandlerIndex(0);
        mQueryBase.startQuerySelectionAndArg(where,null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        mQueryBase.onResume();
        // The account is marked as displayed while this screen is resumed, and reset to "none" in
        // onPause.
        MessagingNotification.setCurrentlyDisplayedAccountId(id.toString());
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        mQueryBase.onPause();
        MessagingNotification.setCurrentlyDisplayedAccountId("none");
        MessagingNotification.MarkAdvsAsReadOfAccount(DialerApplication.getApplication()
                .getApplicationContext(), String.valueOf(id), false);
    }

    public void onDestroy() {
        super.onDestroy();
        mQueryBase.onDestroy();
        // Balances the callback registration made in onCreate.
        NetUtils.unregisterFileDownloadCallback(mIFileDownloadCallback);
    }

    /**
     * Guarded by mViewPager so the wiring happens once. Tab clicks move the pager to that page,
     * and pager scrolling is forwarded to the tab strip so its indicator follows.
     */
    protected void initWindow() {
        if (mViewPager == null) {
            companyBack = (ImageView)findViewById(R.id.conduct_image);
            mViewPager = (ViewPager) findViewById(R.id.pager);
            mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
            mViewPager.setAdapter(mSectionsPagerAdapter);
            titleView = (TextView) findViewById(R.id.company_name);
            cancel = (ImageView) findViewById(R.id.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
            mScrollIconLinearLayout = (ScrollIconLinearLayout) findViewById(R.id.tabs_root_company);
            mScrollIconLinearLayout.setTitles(new int[] { R.string.main_info,
                    R.string.conduct });
            mScrollIconLinearLayout
                    .setOnItemClickListener(new ScrollIconLinearLayout.OnItemClickListener() {

                        @Override
                        public void onClickStale(int index) {
                        }

                        @Override
                        public void onClickScroll(int index) {
                            mViewPager.setCurrentItem(index);
                        }
                    });
            mScrollIconLinearLayout.setViewPager(mViewPager, R.id.bottom_root);

            mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset,
                        int positionOffsetPixels) {
                    mScrollIconLinearLayout.onPageScrolled(position, positionOffset,
                            positionOffsetPixels);
                }
            });
        }
    }

    /**
     * Called by the fragment when the info page is first inflated. Setting numberView here is what
     * ends mHandler's polling.
     */
    protected void initInfoWindow(View v) {
        if (numberView == null) {
            conpanyPhone = (ImageView) v.findViewById(R.id.conpany_info_phone);
            conpanyMms = (ImageView) v.findViewById(R.id.conpany_info_mms);
            numberView = (TextView) v.findViewById(R.id.number);
            conpanyPhone.setOnClickListener(clickOp);
            conpanyMms.setOnClickListener(clickOp);
        }

    }

    /**
     * Called by the fragment when the ad page is first inflated. It sets the ads URI, newest-first
     * order and loading view on mQueryBase, registers this activity as its listener and starts the
     * query, whose result comes back through afterSelect.
     */
    protected void initAdvertWindow(View v) {
        if (mAdvertLoading == null) {
            mAdvertLoading = (Loading) v.findViewById(R.id.laoding_control);
            advertListView = (ListView) v.findViewById(android.R.id.list);
            mAdvertAdapter = new AdvertAdapter();
            advertListView.setAdapter(mAdvertAdapter);
            mQueryBase.initInfo(NetmsgDB.NETMSG_ADV_URI, projection, "adv_time desc", mAdvertLoading,
                    R.string.conduct);
            mQueryBase.registerContentObserver(new int[] {
                0
            });
            mQueryBase.setQueryBasetListener(this);
            startSearch();
        }
    }

    /**
     * Does nothing until mHandler has stored the number as a tag. The phone button dials directly
     * with ACTION_CALL. The message button opens MessageListAct with the number as a one-element
     * array and conv_from 3.
     */
    View.OnClickListener clickOp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object phone = numberView.getTag();
            if (phone == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.conpany_info_phone:
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel",
                            phone.toString(), null));
                    MobclickAgent.onEvent(v.getContext(), "call_sim");
                    startActivity(intent);
                    break;
                case R.id.conpany_info_mms:
                    Intent i = new Intent(CompanyInfoActivity.this, MessageListAct.class);
                    i.putExtra("conv_from", 3);
                    i.putExtra("CONATCT_NUMBERS", new String[] {
                        phone.toString()
                    });
                    startActivity(i);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Only a single open cursor is accepted. Any other result leaves the adapter with its previous
     * cursor.
     */
    @Override
    public void afterSelect(Cursor[] cursors) {
        if (cursors != null && cursors.length == 1 && cursors[0] != null
                && !cursors[0].isClosed()) {
            mAdvertAdapter.setCursor(cursors[0]);
        }
    }

    @Override
    public void onCursorChange(int requestCode) {

    }

    /**
     * Per-row holder. The row's delete icon carries it as a tag so onClick can find the ad's id.
     */
    class ViewContent {
        private TextView index;
        private TextView date;
        private WebView messageWebView;

        /**
         * Turns on JavaScript for the ad's WebView and requests focus for it.
         */
        public void setMessageWebView(WebView messageWebView) {
            this.messageWebView = messageWebView;
            this.messageWebView.getSettings().setJavaScriptEnabled(true);
            this.messageWebView.requestFocus();
        }

        private ImageView deleteImage;
        int id;

        String filePath;
    }

    /**
     * Row count is 0 while there is no open cursor. getItem and getItemId both return the position
     * itself.
     */
    class AdvertAdapter extends BaseAdapter {
        private Cursor cursor = null;
        private LayoutInflater mLayoutInflater = LayoutInflater.from(CompanyInfoActivity.this);;

        public AdvertAdapter() {
        }

        @Override
        public int getCount() {
            return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // When the cursor is closed or the position is out of range, convertView is returned
            // as given.
            if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position)) {
                return convertView;
            }
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.mms_ad_webview_item, parent,
                        false);
            }

            ViewContent mContent = null;

            if (convertView.getTag() == null) {
                mContent = new ViewContent();
                mContent.index = (TextView) convertView.findViewById(R.id.mms_ad_view_index);
                mContent.date = (TextView) convertView.findViewById(R.id.mms_ad_view_time);
                mContent.deleteImage = (ImageView) convertView.findViewById(R.id.delete);
                mContent.setMessageWebView((WebView) convertView.findViewById(R.id.mms_ad_view));
                // id and filePath are read only when a new holder is built from the current cursor
                // row.
                mContent.id = cursor.getInt(ADV_ID);
                mContent.filePath = cursor.getString(ADV_CONTENT);
            } else {
                mContent = (ViewContent) convertView.getTag();
            }

            long timesMill = cursor.getLong(ADV_TIME);

            // Numbering is 1-based, so position 0 shows "1".
            mContent.index.setText(Integer.valueOf(position + 1).toString());
            mContent.date.setText(Utils.formetTime(getResources(), timesMill));

            String tempFile = mContent.filePath;
            // For a content value of "/x/ad7" the page is "/x/ad7/default.html". File.length is 0
            // for a missing file, so only an existing, non-empty page is loaded.
            File file = new File(tempFile + File.separator + PAGE_NAME);
            if (file != null && file.length() > 0) {
                mContent.messageWebView.loadUrl(Uri.fromFile(file).toString());
            } else {
                mContent.messageWebView.loadUrl(null);
            }
            mContent.deleteImage.setTag(mContent);
            mContent.deleteImage.setOnClickListener(CompanyInfoActivity.this);

            return convertView;
        }

        public void setCursor(Cursor cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();
        }
    }

    /**
     * Handles clicks on a row's delete icon. After confirmation, the dialog is taken from the tag
     * of the confirm view and dismissed, and the ad row is deleted by id. The adapter itself is
     * not changed here.
     */
    @Override
    public void onClick(View v) {
        if (v.getTag() != null) {
            final ViewContent mViewContent = (ViewContent) v.getTag();
            DialogUtils.doneCancelDialog(this, R.string.mms_del, R.string.mms_del_yes_or_no,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog mAlertDialog = (AlertDialog) v.getTag();
                            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                                mAlertDialog.dismiss();
                            }
                            Uri uri = ContentUris.withAppendedId(NetmsgDB.NETMSG_ADV_URI,
                                    mViewContent.id);
                            getContentResolver().delete(uri, null, null);
                        }
                    }, null);
        }
    }

    /**
     * Supplies exactly two pages. Each is a fragment whose argument carries the 1-based section
     * number. getPageTitle returns null for any position other than 0 or 1.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new DummySectionFragment(position);
            Bundle args = new Bundle();
            args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, position + 1);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position) {
                case 0:
                    title = getString(R.string.title_dialer).toUpperCase();
                    break;
                case 1:
                    title = getString(R.string.title_settings).toUpperCase();
                    break;
            }
            return title;
        }
    }

    /**
     * Must be attached to a CompanyInfoActivity because of the cast. The first time a page is
     * created, it inflates that page's layout and runs its init method. Later creations reuse the
     * view cached on the activity.
     */
    public static class DummySectionFragment extends Fragment {

        public DummySectionFragment() {
        }

        public DummySectionFragment(int index) {
            this.index = index;
        }

        public static final String ARG_SECTION_NUMBER = "section_number";
        int index;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View v = null;
            CompanyInfoActivity activity = (CompanyInfoActivity) getActivity();
            // The page is chosen from the argument bundle rather than the constructor value, so a
            // fragment recreated through the no-argument constructor still picks the right page.
            index = getArguments().getInt(ARG_SECTION_NUMBER) - 1;
            switch (index) {
                case 0:
                    if (activity.companyInfoView != null) {
                        v = activity.companyInfoView;
                    } else {
                        v = activity.companyInfoView = inflater.inflate(R.layout.company_info, container,
                                false);
                        activity.initInfoWindow(activity.companyInfoView);
                    }
                    break;
                case 1:
                    if (activity.advertInfoView != null) {
                        v = activity.advertInfoView;
                    } else {
                        v = activity.advertInfoView = inflater.inflate(R.layout.company_advert, container,
                                false);
                        activity.initAdvertWindow(activity.advertInfoView);
                    }

                    break;
                default:
                    break;
            }
            return v;
        }
    }
}
