/*
 * Runs a free conversation screen on top of the robot chat screen and adds only what differs.
 * loadConversation picks the thread from the intent; when there are no recipients, it starts the
 * number picker and shows an empty conversation until the picker answers. The picker's reply in
 * onActivityResult starts a fresh MessageListAct for the picked numbers and finishes this one. The
 * picture and emoticon panels are exclusive toggles that share the mediaview and iconLay fields,
 * and the picture panel is inflated only on first use. Long-pressing a message row builds a
 * context menu whose items depend on whether the message failed or holds text.
 */
package com.galtedex.coshipdialer.mms.free;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.contacts.BatchSelectContacts;
import com.galtedex.coshipdialer.group.GroupMessageItem;
import com.galtedex.coshipdialer.group.mms.GroupConversation;
import com.galtedex.coshipdialer.group.mms.GroupMessItemView;
import com.galtedex.coshipdialer.mms.ContactList;
import com.galtedex.coshipdialer.mms.MessUtil;
import com.galtedex.coshipdialer.mms.db.QThread;
import com.galtedex.coshipdialer.mms.pic.PicPreLook;
import com.galtedex.coshipdialer.mms.view.IconLayout;
import com.galtedex.coshipdialer.mms.view.MediaLayout;
import com.galtedex.coshipdialer.mms.view.MessageBox;
import com.galtedex.coshipdialer.utils.DialogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

/**
 * A free conversation with one or more people: the robot chat's screen and sending, with the
 * people's names on top, pictures, emoticons and phrases, and a context menu to copy, delete and
 * resend messages. It opens the thread of the extra thread_id, else the thread of the numbers in
 * CONATCT_NUMBERS, else lets the user pick the numbers first. message_text fills the editor.
 */
public class MessageListAct extends RobotMsgListAct {
    /**
     * Intent action that loadConversation uses to start the phone number picker; the picker's
     * answer arrives in onActivityResult under REQ_PICK_NUMBERS.
     */
    private static final String ACTION_SELECT_PHONE = "com.galtedex.coshipdialer.contacts.SELECT_PHONE";
    /**
     * onActivityResult checks this request code first, so the picker's reply is handled here and
     * is never passed to the robot chat's handling.
     */
    private static final int REQ_PICK_NUMBERS = 0x107;
    /**
     * onContextItemSelected switches on these menu item ids, so each one must stay distinct.
     */
    private static final int CTX_MENU_DEL = 1;
    private static final int CTX_MENU_RETRANSMIT = 2;
    private static final int CTX_MENU_COPY_TEXT = 5;

    /**
     * Stays null until the picture button is first pressed, because getMediaView inflates the
     * panel lazily; every other use checks it for null.
     */
    private MediaLayout mediaview;
    private IconLayout iconLay;

    @Override
    protected int getLayoutRes() {
        return R.layout.messagelist_layout;
    }

    @Override
    public boolean isRobot() {
        return false;
    }

    /**
     * Wires the picture and emoticon buttons once the layout is set.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Must follow super.setContentView: before that call the layout is not inflated and
        // findViewById returns null.
        iconLay = (IconLayout) findViewById(R.id.iconview);
        iconLay.setChoiceLisener(this);
        findViewById(R.id.add_media_but).setOnClickListener(this);
        findViewById(R.id.add_media_but2).setOnClickListener(this);
        findViewById(R.id.icon_but).setOnClickListener(this);
    }

    @Override
    protected GroupConversation loadConversation(long threadId) {
        Intent intent = getIntent();
        String text = intent.getStringExtra(KEY_STR_MESS);
        // A text passed under KEY_STR_MESS goes into the editor before the thread is chosen, so it
        // is kept on all three paths below.
        if (!TextUtils.isEmpty(text)) {
            ((EditText) findViewById(R.id.mms_edit_text)).setText(text);
        }
        // A known thread id wins over any numbers in the intent.
        if (threadId > 0) {
            return GroupConversation.get(this, threadId, true);
        }
        String[] numbers = intent.getStringArrayExtra(CONATCT_NUMBERS);
        if (numbers != null && numbers.length > 0) {
            // The numbers become a recipient list, and the conversation for those recipients is
            // fetched as a CONTYPE_MMSFREE thread.
            ContactList recipients = ContactList.getByNumbers(Arrays.asList(numbers), true);
            return GroupConversation.get(this, recipients, true, QThread.CONTYPE_MMSFREE);
        }
        // A new message: its recipients are picked first.
        startActivityForResult(new Intent(ACTION_SELECT_PHONE), REQ_PICK_NUMBERS);
        // An empty conversation is returned so the screen can be built while the picker is open;
        // it is dropped when the picker answers, because onActivityResult finishes this activity.
        return GroupConversation.createNew(this);
    }

    /**
     * One person shows name and number, with call, and add-contact for a stranger; a temporary
     * account shows its id. Several people show their names only.
     */
    @Override
    protected void updateConversationTop(ContactList clist) {
        TextView nameV = (TextView) findViewById(R.id.contact_name);
        TextView numberV = (TextView) findViewById(R.id.number);
        View callV = findViewById(R.id.call);
        View addContactV = findViewById(R.id.addcontact);
        // With no recipients, neither branch runs and the top keeps what it showed before.
        if (clist.size() == 1) {
            String number = clist.get(0).getNumber();
            String prefix = getString(R.string.msg_prefix_temp_account);
            if (MessUtil.isTempAccout(number)) {
                // The shown id drops as many leading characters as the temp account prefix string
                // has: with a 4-character prefix, the number from index 4 on is shown as both name
                // and number.
                numberV.setText(number.substring(prefix.length()));
                nameV.setText(number.substring(prefix.length()));
                addContactV.setVisibility(View.INVISIBLE);
            } else {
                // Add-contact is offered only when the one person has no stored name.
                addContactV.setVisibility(TextUtils.isEmpty(clist.get(0).getNameOnly()) ? View.VISIBLE : View.INVISIBLE);
                numberV.setText(number);
                nameV.setText(clist.formatNames2(","));
            }
            nameV.setSingleLine(true);
            numberV.setVisibility(View.VISIBLE);
            callV.setVisibility(View.VISIBLE);
        } else if (clist.size() > 1) {
            // Names may take two lines here, and the number and call views are hidden.
            nameV.setMaxLines(2);
            nameV.setText(clist.formatNames2(","));
            numberV.setVisibility(View.GONE);
            callV.setVisibility(View.GONE);
            addContactV.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The picture and emoticon panels open in turn, each closing the other and the keyboard.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_media_but:
            case R.id.add_media_but2: {
                // Each toggle first hides the keyboard and the other panel, so at most one of
                // keyboard, pictures and emoticons is shown at a time.
                hideKeyboard();
                MediaLayout media = getMediaView();
                iconLay.setVisibility(View.GONE);
                media.setVisibility(media.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                // Returns without calling super.onClick, so the robot chat never sees these
                // buttons.
                return;
            }
            case R.id.icon_but:
                hideKeyboard();
                // createUI runs before every toggle of the emoticon panel, including when the
                // panel is being hidden.
                iconLay.createUI();
                hideMediaView();
                iconLay.setVisibility(iconLay.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                return;
            // Touching the editor or the input mode buttons closes both panels, then falls through
            // to super.onClick for the robot chat's own handling.
            case R.id.mms_edit_text:
            case R.id.inputmode:
            case R.id.inputmode2:
                iconLay.setVisibility(View.GONE);
                hideMediaView();
                break;
            default:
                break;
        }
        super.onClick(v);
    }

    @Override
    void hideMediaView() {
        // Stays null until the panel is first inflated; before that there is nothing to hide.
        if (mediaview != null) {
            mediaview.setVisibility(View.GONE);
        }
    }

    /**
     * The picture panel, inflated on first use.
     */
    private MediaLayout getMediaView() {
        if (mediaview == null) {
            ((ViewStub) findViewById(R.id.mediaview_stub)).inflate();
            mediaview = (MediaLayout) findViewById(R.id.mediaview);
        }
        return mediaview;
    }

    private void hideKeyboard() {
        View focus = getCurrentFocus();
        // With nothing focused there is no window token, and the keyboard is left alone.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Picked numbers open their conversation in place of this new one, which closes either way;
     * a photo just taken is shown for a look before it is sent. Everything else is the robot
     * chat's.
     */
    @Override
    protected void onActivityResult(int req, int resultCode, Intent data) {
        // Checked before the camera branch and before super, so the picker's reply is never passed
        // on.
        if (req == REQ_PICK_NUMBERS) {
            if (resultCode == RESULT_OK) {
                openPickedConversation();
            }
            // Finishes on cancel too, so a new conversation without recipients is not kept.
            finish();
            return;
        }
        // The photo path is read from the picture panel, so a camera reply is handled here only
        // when that panel exists and external storage is mounted; otherwise it goes to the robot
        // chat.
        if (req == REQ_CAME && resultCode == RESULT_OK && mediaview != null
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Intent look = new Intent(this, PicPreLook.class);
            look.putExtra("arr", new String[]{mediaview.getPicPath()});
            look.putExtra("key_from", 1);
            // The preview answers under REQ_CAME_HASLOOK, which this method passes on to super.
            startActivityForResult(look, REQ_CAME_HASLOOK);
            return;
        }
        super.onActivityResult(req, resultCode, data);
    }

    /**
     * The picker leaves the phone rows it picked in BatchSelectContacts.allSelectedContacts.
     */
    private void openPickedConversation() {
        // Keys are phone data row ids held as strings, and each one becomes a content URI in the
        // Phone table; a key that is not a number makes Long.parseLong throw.
        Set<String> keys = BatchSelectContacts.allSelectedContacts.keySet();
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (String id : keys) {
            uris.add(ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, Long.parseLong(id)));
        }
        ContactList picked = ContactList.blockingGetByUris(uris.toArray(new Uri[uris.size()]));
        // If no recipient is resolved, a toast is shown and no new screen starts; the caller still
        // finishes this one.
        if (picked.isEmpty()) {
            MessageBox.shortShow(this, R.string.mms_mess_blank_recipient);
            return;
        }
        Intent open = new Intent(this, MessageListAct.class);
        open.putExtra(CONATCT_NUMBERS, picked.getNumbers());
        open.putExtra(KEY_INT_FROM, FROM_CONTACT);
        // The typed draft is carried over so it survives the switch to the new screen.
        CharSequence text = ((EditText) findViewById(R.id.mms_edit_text)).getText();
        if (!TextUtils.isEmpty(text)) {
            open.putExtra(KEY_STR_MESS, text.toString());
        }
        startActivity(open);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only message rows of an adapter view get a menu; long-presses anywhere else add nothing.
        if (!(menuInfo instanceof AdapterView.AdapterContextMenuInfo)
                || !(((AdapterView.AdapterContextMenuInfo) menuInfo).targetView instanceof GroupMessItemView)) {
            return;
        }
        GroupMessItemView view = (GroupMessItemView) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView;
        menu.setHeaderTitle(R.string.title_mms);
        // Resend is offered only for a failed message and copy only for a text message, while
        // delete is always offered.
        if (view.isFailtureMsg()) {
            menu.add(0, CTX_MENU_RETRANSMIT, 0, R.string.mms_retransmit);
        }
        if (view.isTextMsg()) {
            menu.add(0, CTX_MENU_COPY_TEXT, 0, R.string.mms_copy_text);
        }
        menu.add(0, CTX_MENU_DEL, 0, R.string.mms_del);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Returns false when there is no message row, so the selection is left to other handlers.
        if (info == null || !(info.targetView instanceof GroupMessItemView)) {
            return false;
        }
        GroupMessItemView view = (GroupMessItemView) info.targetView;
        GroupMessageItem msgItem = view.getMessageItem();
        switch (item.getItemId()) {
            case CTX_MENU_DEL:
                // Deletion waits for the user to confirm in the dialog; the message item is handed
                // to the listener given for that.
                AlertDialog dialog = DialogUtils.doneCancelDialog(this, R.string.mms_del_mess_title,
                        R.string.mms_del_mess_confirm, new DeleteMessageListener(msgItem), null);
                dialog.show();
                return true;
            case CTX_MENU_RETRANSMIT:
                // Resend goes by the message id alone.
                FreeWorkMessage.ReSend(msgItem.getMsgId(), true);
                return true;
            case CTX_MENU_COPY_TEXT:
                CharSequence text = view.getText();
                if (!TextUtils.isEmpty(text)) {
                    ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setText(MessUtil.removeMsgPrefix(text));
                }
                // The copied toast is shown even when the text was empty and nothing was copied.
                MessageBox.shortShow(this, R.string.mms_copy);
                return true;
            default:
                return false;
        }
    }
}
