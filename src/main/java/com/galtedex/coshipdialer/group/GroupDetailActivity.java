/*
 * Shows the members of one conversation group, chosen by the "thid" extra, in a grid. The user can
 * add, remove or open members, rename the group label and start the group in-call screen. onResume
 * and every change under QThread.THREAD_URI call startQuery, which reloads the Conv and its member
 * list and hands the list to MemberAdapter. The grid holds the member tiles, then an "add" tile,
 * then a "delete" tile when isOwnner is true. deleteFlag switches a delete mode that changes what
 * a member tap does and how tiles are drawn. The observer is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.galtedex.coshipdialer.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.contacts.detail.DetailActivity;
import com.galtedex.coshipdialer.mms.db.QThread;
import com.galtedex.coshipdialer.utils.DialogUtils;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.widget.ContactHeadImage;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class GroupDetailActivity extends Activity implements View.OnClickListener {


    GridView mMemberList;
    private static final String TAG = GroupDetailActivity.class.getSimpleName();
    private static final int REQ_SEL_ECALL_PHONE = 0x100;
    MemberAdapter mAdapter;
    TextView mTitle;
    long mGroupId;
    Context mContext;
    Conv mGroup;
    Button mIncall ;
    View mNameView;
    View mCapacityView;
    View mMuteView;
    TextView mCapacityText;
    TextView mNameText;
    Switch mMuteSwitch;
    /**
     * Decides whether the grid shows the trailing "delete" tile, and whether getView touches the
     * per-tile delete marks.
     */
    boolean isOwnner = true;
    /**
     * Holds the list loaded by the last startQuery. Grid positions below its size index into it
     * directly.
     */
    ArrayList<MemberBean> mMembers;
    /**
     * True while the grid is in delete mode. In that mode, tapping a member removes it instead of
     * opening it, and the add tile leaves the mode.
     */
    boolean deleteFlag =  false;
    /**
     * Member id string for the group. It is read again from storage just before each removal and
     * passed to QThread.deleteMemberInGroup.
     */
    String memberIds ;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_detail_activity);
        // Falls back to 0 when the launching intent has no "thid" extra.
        mGroupId = getIntent().getLongExtra("thid", 0);
        mContext = this;
        initView();
        // notifyForDescendants is true, so a change to any URI under THREAD_URI triggers a reload.
        // Without the matching unregister in onDestroy, the observer would outlive the activity.
        getContentResolver().registerContentObserver(QThread.THREAD_URI, true, mMemberObserver);
    }

    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Reloading on every resume picks up changes made while another screen was in front.
        startQuery();
    }
    
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    protected void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(mMemberObserver);
    }

    private void initView() {
        mMemberList = (GridView) findViewById(R.id.gridview);
        mTitle = (TextView) findViewById(R.id.group_title);
        mIncall = (Button) findViewById(R.id.incall_button);
        mNameView = findViewById(R.id.group_name_view);
        mCapacityView = findViewById(R.id.group_count_view);
        mMuteView = findViewById(R.id.group_mute_view);
        mNameText = (TextView) findViewById(R.id.group_name);
        mNameView.setOnClickListener(this);
        mIncall.setOnClickListener(this);
        mAdapter = new MemberAdapter(this);
        mMemberList.setAdapter(mAdapter);
        // Taps are dispatched on what MemberAdapter.getItem returns: the "add" or "delete" marker
        // strings for the two trailing tiles, otherwise a MemberBean.
        mMemberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
                if(mAdapter.getItem(pos).equals("delete")){
                    // Redrawing is required because getView reads deleteFlag to show or hide the
                    // delete marks and marker icons.
                    deleteFlag = !deleteFlag;
                    mAdapter.notifyDataSetChanged();
                }
                else if (mAdapter.getItem(pos).equals("add")) {
                    // In delete mode, the add tile acts as the way out of delete mode instead of
                    // opening the contact picker.
                    if(deleteFlag){
                        deleteFlag = false;
                       mAdapter.notifyDataSetChanged();
                    }else {
                        Intent mIntent =new Intent("com.galtedex.coshipdialer.contacts.SELECT_PHONE");
                        mIntent.putExtra("isFromoShare", true);
                        mIntent.putExtra("com.galtedex.coshipdialer.contacts.SELECT_ECALL_CONTACTS", 1);
                        startActivityForResult(mIntent, REQ_SEL_ECALL_PHONE);
                    }
                }
                else {
                    if(deleteFlag){
                        // Removal reads the member's id, fetches the current member id string, and
                        // deletes through QThread. It then drops the bean from the local list so
                        // the grid changes at once, before the observer's reload replaces the
                        // list.
                        long memberid = mMembers.get(pos).memberId;
                        memberIds = GroupUtils.getMemberIdsByGroupId(GroupDetailActivity.this,mGroupId);
                        QThread.deleteMemberInGroup(GroupDetailActivity.this, mGroupId,memberid,memberIds);
                        // remove(Object) is given the same MemberBean instance that getItem
                        // returned for this position.
                        mMembers.remove(mAdapter.getItem(pos));
                        mAdapter.update(mMembers);
                    }else {
                       //judge the member is contact or not
                        long contactId = NetUtils.getContactIdByPhoneNumber(mMembers.get(pos).phone);
                        if (contactId > 0) {
                          //is a contact
                            Intent intent = new Intent();
                            intent.setClass(GroupDetailActivity.this, DetailActivity.class);
                            intent.setData(ContentUris.withAppendedId(
                                    ContactsContract.Contacts.CONTENT_URI, contactId));
                            startActivity(intent);
                        } else {
                          //not a contact,show the dialog for user to decide add to contact
                            DialogUtils.doneCancelDialog(GroupDetailActivity.this,
                                    R.string.kindly_reminder, R.string.is_not_contact_msg,
                                    new android.view.View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The dialog arrives in the clicked button's tag. It
                                            // is dismissed only if it is still showing.
                                            AlertDialog mAlertDialog = (AlertDialog) v.getTag();
                                            if (mAlertDialog != null
                                                    && mAlertDialog.isShowing()) {
                                                mAlertDialog.dismiss();
                                            }
                                           
                                            Intent cIntent = new Intent(
                                                    Intent.ACTION_INSERT_OR_EDIT);
                                            // Prefills the new or edited contact's phone field
                                            // with the tapped member's number.
                                            cIntent.putExtra(ContactsContract.Intents.Insert.PHONE,
                                                    mMembers.get(pos).phone);
                                            cIntent.setType("vnd.android.cursor.item/person");
                                            startActivity(cIntent);
                                            
                                        }
                                    }, null);
                        }
                    }
                }
                
            }
        });
    }

    void startQuery(){
        // Per Conv, type 2 is a chat group and type 1 an in-call group. Any other type leaves the
        // title unchanged.
        mGroup = GroupUtils.getGroupByGroupId(this, mGroupId);
        if(mGroup.type == 2){
            mTitle.setText(R.string.group_chat_title);
        }else if(mGroup.type == 1){
            mTitle.setText(R.string.group_incall_title);
        }
        // Members are resolved from the ids in the group's recip_all field.
        mMembers = GroupUtils.getMembersByids(this, mGroup.recip_all);
        mAdapter.update(mMembers);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the group-name row and the in-call button.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group_name_view:
                DialogUtils.EditTextDialog(this, R.string.kindly_reminder,
                        R.string.is_not_contact_msg, new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // DialogUtils puts the dialog in the clicked view's tag. The edit
                                // field is looked up inside it.
                                AlertDialog mAlertDialog = (AlertDialog) v.getTag();
                                EditText edit = (EditText) mAlertDialog.findViewById(R.id.dialog_edit);
                                // Stays empty when the dialog has no dialog_edit view.
                                String name = "";
                                if (edit != null) {
                                    name = edit.getText().toString();
                                }
                                if (mAlertDialog != null && mAlertDialog.isShowing()) {
                                    mAlertDialog.dismiss();
                                }
                                // The entered name is shown in mNameText and logged. Nothing in
                                // this method writes it to storage.
                                mNameText.setText(name);
                                Log.d(TAG, "group name == " + name);
                            }
                        }, null);
                break;
            case R.id.incall_button:
                Intent launchIntent = new Intent(this, GroupIncallActivity.class);
                // Passes the list from the last startQuery to the in-call screen as a parcelable
                // list, together with the group id.
                launchIntent.putParcelableArrayListExtra("members", mMembers);
                launchIntent.putExtra("group_id", mGroupId);
                startActivity(launchIntent);
                break;
            default:
                break;
        }
    }
    
    
    
    /**
     * Caches one grid cell's views. It is stored as the cell's tag so recycled cells skip the
     * findViewById lookups.
     */
    class ViewHolder {
        TextView name;
        ContactHeadImage photo;
        ImageView delete;
    }

    /**
     * With n members, positions 0 to n-1 are members, n is "add" and n+1 is "delete". For example,
     * 3 members with isOwnner true give 5 tiles: position 3 is add and position 4 is delete.
     */
    class MemberAdapter extends BaseAdapter {
        Context mContext;
        ArrayList<MemberBean> mPhones = new ArrayList<MemberBean>();
        LayoutInflater mLayoutInflater;

        public MemberAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void update(ArrayList<MemberBean> phones) {
            mPhones = phones;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The extra slot holds the delete tile, which only owners get. Non-owners get n+1
            // tiles.
            return (isOwnner ? mPhones.size() + 2 : mPhones.size() + 1);
        }

        @Override
        public Object getItem(int position) {
            // The marker strings are returned in place of beans so the click listener can tell the
            // trailing tiles apart with equals.
            return position == mPhones.size() ? "add" : (position == mPhones.size() + 1 ? "delete" : mPhones.get(position));
        }

        @Override
        public long getItemId(int position) {
            // The two marker tiles have no member, so they report -1.
            return position < mPhones.size() ? mPhones.get(position).memberId : -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The new holder is only kept for a freshly inflated cell. A recycled cell brings its
            // own holder in its tag.
            ViewHolder holder = new ViewHolder();
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.group_grid_item, parent, false);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.photo = (ContactHeadImage) convertView.findViewById(R.id.photo);
                holder.delete = (ImageView) convertView.findViewById(R.id.delete);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Delete marks are only changed for owners. The two marker branches below then hide
            // their own mark either way.
            if (isOwnner) {
                if (deleteFlag) {
                    holder.delete.setVisibility(View.VISIBLE);
                } else {
                    holder.delete.setVisibility(View.GONE);
                }
            }
            if (position == mPhones.size()) {
                holder.photo.setImageResource(R.drawable.group_add);
                holder.name.setText("");
                // INVISIBLE, not GONE, keeps the mark's space, so marker tiles stay the same size
                // as member tiles.
                holder.delete.setVisibility(View.INVISIBLE);
                if (deleteFlag) {
                    // In delete mode the add icon is hidden. The tile stays tappable and then
                    // leaves delete mode.
                    holder.photo.setVisibility(View.GONE);
                } else {
                    holder.photo.setVisibility(View.VISIBLE);
                }
            } else if (position == mPhones.size() + 1) {
                holder.photo.setImageResource(R.drawable.group_delete);
                holder.name.setText("");
                holder.delete.setVisibility(View.INVISIBLE);
                if (deleteFlag) {
                    holder.photo.setVisibility(View.GONE);
                } else {
                    holder.photo.setVisibility(View.VISIBLE);
                }
            } else {
                // Member tiles load the photo from the phone number with online lookup off, and
                // are labelled with the account id.
                holder.photo.setUseOnline(false);
                holder.photo.setContactNumber(mPhones.get(position).phone, position);
                // Appending "" passes a String, so setText never takes the resource-id overload,
                // even for a numeric account id.
                holder.name.setText(mPhones.get(position).accountId+"");
            }

            return convertView;
        }

    }

    /**
     * Callbacks arrive through a Handler bound to the thread that constructs the activity. Each
     * change runs startQuery on the UI thread, which owns the views and the member list.
     */
    private class MemberContentObserver extends ContentObserver {
        public MemberContentObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "MemberContentObserver== onchange()");
                    startQuery();
                }
            });
        }
    };
    /**
     * Created along with the activity instance, so it exists before onCreate registers it.
     */
    private final ContentObserver mMemberObserver = new MemberContentObserver();
}
