/*
 * Builds the app's themed dialogs and runs batched deletes of selected rows through a
 * ContentResolver. The dialog factories share one pattern: the dialog is shown first, then a
 * custom layout is set and its buttons are wired, with each button's tag holding its dialog.
 * deletInfos stores the activity and finish flag in static fields, sends progress codes to
 * MainActivity.mProgressHandler and reads cancelDlelete between items. initProgress builds the
 * horizontal progress dialog from that stored activity, and its cancel button sets cancelDlelete,
 * so deletInfos must have run first.
 */
package com.galtedex.coshipdialer.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.widget.StyleButton;

import java.util.ArrayList;

public class DialogUtils {
	
	/**
	 * Message codes sent to MainActivity.mProgressHandler by deletInfos; arg1 carries the total
	 * count for the create code and the current item index for the add code.
	 */
	public static final int MESSAGE_CREAT_PROGRESS = 0x00;
	public static final int MESSAGE_ADD_PROGRESS = MESSAGE_CREAT_PROGRESS + 1;
	public static final int MESSAGE_DONE_PROGRESS = MESSAGE_ADD_PROGRESS + 1;
	public static final int MESSAGE_DONE_NOT_SELECT_PROGRESS = MESSAGE_DONE_PROGRESS + 1;
	
    /**
     * Delete operations still waiting for the next applyBatch; shared by deletInfos and deleteIds
     * and cleared at the start of each deletInfos call.
     */
    private static ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
    public static ProgressDialog mProgressDialog = null;
    /**
     * Activity stored by deletInfos and later used by initProgress and deleteIds.
     */
    public static Activity mContext = null;
    
    /**
     * Set by the progress dialog's cancel button and checked by the batch loop before each item.
     */
    public static boolean cancelDlelete = false;
    public static boolean finishAfteDeleteCancel = false;

    /**
     * Returns an unshown spinner dialog whose negative button carries the caller's listener; the
     * caller must call show().
     */
    public static ProgressDialog unknowProgressDialog(Context mContext,
            int titleId, int messageId,
            DialogInterface.OnClickListener onCancelClickListener) {
        ProgressDialog unknowProgressDialog;
        unknowProgressDialog = new ProgressDialog(mContext,
                AlertDialog.THEME_HOLO_LIGHT);
        unknowProgressDialog.setIconAttribute(android.R.attr.alertDialogIcon);
        unknowProgressDialog.setTitle(titleId);
        unknowProgressDialog.setMessage(mContext.getResources().getString(
                messageId));
        unknowProgressDialog
                .setProgressStyle(ProgressDialog.STYLE_SPINNER);
        unknowProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                mContext.getResources().getText(R.string.delete_cancel),
                onCancelClickListener);
        return unknowProgressDialog;
    }

    public static AlertDialog doneDialog(Context mContext, int titleId, int messageId, View.OnClickListener listener) {
    	return doneDialog(mContext, mContext.getString(titleId), mContext.getString(messageId), listener);
    } 
    
    /**
     * show() runs before setContentView so the custom layout replaces the standard alert content
     * instead of being replaced when the dialog is first shown. Views can only be found after
     * that.
     */
    public static AlertDialog doneDialog(Context mContext, String titleId, String messageId, View.OnClickListener listener) {
        AlertDialog mAlertDialog;
        mAlertDialog = new AlertDialog.Builder(mContext,
                AlertDialog.THEME_HOLO_LIGHT).create();
        mAlertDialog.show();
        mAlertDialog.setContentView(R.layout.dialog_done);
        TextView title = (TextView) mAlertDialog.findViewById(R.id.dialog_title);
        title.setText(titleId);
        TextView info = (TextView) mAlertDialog.findViewById(R.id.dialog_info);
        info.setText(messageId);
        StyleButton done = (StyleButton) mAlertDialog.findViewById(R.id.dialog_done);
        // The tag lets a caller-supplied listener get the dialog from v.getTag() and dismiss it,
        // since a supplied listener replaces the default dismiss.
        done.setTag(mAlertDialog);
        done.setOnClickListener(listener == null ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlertDialog.dismiss();
            }
        } : listener);

        return mAlertDialog;
    }

    /**
     * Joins the two messages with a newline, so "Saved" and "3 items" become a two-line body; the
     * dialog is already shown on return.
     */
    public static AlertDialog doneMessageDialog(Context mContext, int titleId,
            String message1, String message2,
            DialogInterface.OnClickListener onDoneClickListener) {
        AlertDialog mAlertDialog;
        mAlertDialog = new AlertDialog.Builder(mContext,
                AlertDialog.THEME_HOLO_LIGHT)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(titleId).setMessage(message1 + "\n" + message2)
                .setPositiveButton(R.string.alert_dialog_ok, onDoneClickListener)
                .create();
        mAlertDialog.show();
        return mAlertDialog;
    }

    public static AlertDialog doneCancelDialog(Context mContext, int titleId, int messageId,
            View.OnClickListener doneOnClickListener,
            View.OnClickListener cancelOnClickListener) {
        AlertDialog mAlertDialog;
        mAlertDialog = doneCancelDialog(mContext,
        		mContext.getResources().getString(titleId),
        		mContext.getResources().getString(messageId),
        		doneOnClickListener,
        		cancelOnClickListener);
        return mAlertDialog;
    }

    public static AlertDialog doneCancelDialog(Context mContext, String titleId, String messageId,
            View.OnClickListener doneOnClickListener,
            View.OnClickListener listener) {
        AlertDialog mAlertDialog;
        mAlertDialog = new AlertDialog.Builder(mContext,
                AlertDialog.THEME_HOLO_LIGHT).create();
        mAlertDialog.show();
        mAlertDialog.setContentView(R.layout.dialog_done_cancel);

        TextView title = (TextView) mAlertDialog.findViewById(R.id.dialog_title);
        title.setText(titleId);

        TextView info = (TextView) mAlertDialog.findViewById(R.id.dialog_text);
        info.setVisibility(View.VISIBLE);
        info.setText(messageId);

        StyleButton done = (StyleButton) mAlertDialog.findViewById(R.id.dialog_done);
        done.setTag(mAlertDialog);
        // A supplied done listener runs instead of dismissing, so it must dismiss the dialog
        // itself, for example through the button's tag.
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (doneOnClickListener == null) {
                    mAlertDialog.dismiss();
                } else {
                    doneOnClickListener.onClick(v);
                }
            }
        });
        StyleButton cancel = (StyleButton) mAlertDialog.findViewById(R.id.dialog_cancel);
        cancel.setTag(mAlertDialog);
        cancel.setOnClickListener(listener == null ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlertDialog.dismiss();
            }
        } : listener);

        return mAlertDialog;
    }

    public static AlertDialog EditTextDialog(Context mContext, int titleId, int messageId,
            View.OnClickListener doneOnClickListener,
            View.OnClickListener cancelOnClickListener) {
        AlertDialog mAlertDialog;
        mAlertDialog = EditTextDialog(mContext,
        		titleId,
        		mContext.getResources().getString(messageId),
        		doneOnClickListener,
        		cancelOnClickListener);
        return mAlertDialog;
    }

    /**
     * Reuses the done/cancel layout but shows its EditText with messageId as the starting text
     * instead of the message view; a done listener can read the edit field through the dialog kept
     * in the button tag.
     */
    public static AlertDialog EditTextDialog(Context mContext, int titleId, String messageId,
            View.OnClickListener doneOnClickListener,
            View.OnClickListener listener) {
        AlertDialog mAlertDialog;
        mAlertDialog = new AlertDialog.Builder(mContext,
                AlertDialog.THEME_HOLO_LIGHT).create();
        mAlertDialog.show();
        mAlertDialog.setContentView(R.layout.dialog_done_cancel);

        TextView title = (TextView) mAlertDialog.findViewById(R.id.dialog_title);
        title.setText(titleId);

        EditText edit = (EditText) mAlertDialog.findViewById(R.id.dialog_edit);
        edit.setVisibility(View.VISIBLE);
        edit.setText(messageId);
        StyleButton done = (StyleButton) mAlertDialog.findViewById(R.id.dialog_done);
        done.setTag(mAlertDialog);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (doneOnClickListener == null) {
                    mAlertDialog.dismiss();
                } else {
                    doneOnClickListener.onClick(v);
                }
            }
        });
        StyleButton cancel = (StyleButton) mAlertDialog.findViewById(R.id.dialog_cancel);
        cancel.setTag(mAlertDialog);
        cancel.setOnClickListener(listener == null ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlertDialog.dismiss();
            }
        } : listener);

        return mAlertDialog;
    }
    
    /**
     * Deletes every row whose id is a key of allSelectedContacts, as uri plus the id. Up to
     * deleteMax ids go in one batch without progress messages; more ids go through the batched
     * loop with progress messages. Ids are parsed with Integer.parseInt, so a non-numeric key
     * throws NumberFormatException out of this method.
     */
    public static void deletInfos(final Activity mContext, final Bundle allSelectedContacts, final Uri uri, int deleteMax, boolean finishAfteDeleteCancel) {
        DialogUtils.mContext = mContext;
        DialogUtils.finishAfteDeleteCancel = finishAfteDeleteCancel;
        
        cancelDlelete = false;
        operationList.clear();
        String idsArray[] = new String[allSelectedContacts.keySet().size()];
        allSelectedContacts.keySet().toArray(idsArray);
        // The caller's bundle is emptied here, after its keys have been copied.
        allSelectedContacts.clear();
        int count = idsArray.length;
        if (idsArray != null && count > 0) {
            if (count > deleteMax) {
                Message msgCreat = new Message();
                msgCreat.arg1 = count;
                msgCreat.what = MESSAGE_CREAT_PROGRESS;
                // Progress messages are sent only on this path, with arg1 set to the total count.
                MainActivity.mProgressHandler.sendMessage(msgCreat);
                for (int i = 0; i < count; i++) {
                    // A cancel returns at once, so neither a done message nor the finish below is
                    // sent; rows already applied stay deleted.
                    if (cancelDlelete) {
                        return;
                    }
                    Uri personUri = ContentUris.withAppendedId(uri, Integer.parseInt(idsArray[i]));
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(personUri);
                    operationList.add(builder.build());
                    // Applies a batch each time i reaches a multiple of deleteMax and at the last
                    // item. With count 250 and deleteMax 100 the batches end at i=100 (ids 0..100,
                    // 101 rows), i=200 (100 rows) and i=249 (49 rows), and arg1 reports those
                    // indexes.
                    if ((i % deleteMax == 0 && i > 0) || i == (count - 1)) {
                        try {
                            mContext.getContentResolver().applyBatch(uri.getAuthority(), operationList);
                            // Cleared only after a successful applyBatch; after a failure the same
                            // operations are applied again with the next batch.
                            operationList.clear();
                            Message msgAdd = new Message();
                            msgAdd.arg1 = i;
                            msgAdd.what = MESSAGE_ADD_PROGRESS;
                            MainActivity.mProgressHandler.sendMessage(msgAdd);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (OperationApplicationException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                deleteIds(idsArray, uri);
            }
        }
        
        // The done code is chosen by whether any ids were selected, so an empty bundle yields
        // MESSAGE_DONE_NOT_SELECT_PROGRESS.
        if (idsArray != null && idsArray.length > 0) {
            MainActivity.mProgressHandler.sendEmptyMessage(MESSAGE_DONE_PROGRESS);
        } else {
            MainActivity.mProgressHandler.sendEmptyMessage(MESSAGE_DONE_NOT_SELECT_PROGRESS);
        }
        if (finishAfteDeleteCancel) {
            mContext.finish();
        }
    }
    
    /**
     * Applies all ids in one batch using the activity stored by deletInfos; failures are only
     * printed.
     */
    private static void deleteIds(String[] ids, Uri uri) {
        for (String contactId : ids) {
            Uri personUri = ContentUris.withAppendedId(uri, Integer.parseInt(contactId));
            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(personUri);
            operationList.add(builder.build());
        }
        try {
            mContext.getContentResolver().applyBatch(uri.getAuthority(), operationList);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Depends on mContext already set by deletInfos. The dialog cannot be dismissed by back or by
     * an outside touch, so its negative button is the only way to stop the delete loop.
     */
    public static void initProgress(int maxCount) {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setIconAttribute(android.R.attr.alertDialogIcon);
        mProgressDialog.setTitle(R.string.deleteing);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(maxCount);
        mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                mContext.getResources().getText(R.string.delete_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        cancelDlelete = true;
                        if (finishAfteDeleteCancel) {
                            mContext.finish();
                        }
                    }
                }
        );
        mProgressDialog.show();
    }
}
