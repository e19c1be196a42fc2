/*
 * Finds contacts that duplicate another contact and deletes them after a cancellable countdown,
 * showing progress in a dialog. onCreate shows the dialog and starts a worker thread. The thread
 * walks every contact and looks up others with the same display name through the contacts filter
 * URI. It loads each one's name, phone numbers, emails and IM entries, and collects the ids of
 * those whose data matches exactly. If any were found it counts down twenty seconds and then
 * deletes them one by one. The worker shares m_bExit with the dialog's cancel button and posts all
 * text changes and the final finish to the UI thread.
 */
package com.galtedex.coshipdialer.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ActivityMergeContact extends Activity{
	/**
	 * Progress dialog shown for the whole run; finish dismisses it.
	 */
	private AlertDialog m_Dialog;
	private TextView m_txtProc;
	/**
	 * Set to true by the dialog's cancel button on the UI thread. The worker polls it before each
	 * contact, inside the per-match loop and once per countdown second, and then finishes without
	 * deleting.
	 */
	private boolean m_bExit = false;
	/**
	 * Countdown length in seconds before deletion, since each countdown step sleeps 1000 ms.
	 */
	private static final int MERG_TIME_OUT = 20;

    /**
     * Of these snippet settings, makeSearchUri appends only SNIPPET_ARGS_PARAM_KEY with the empty
     * SNIPPET_ARGS, and DEFERRED_SNIPPETING_KEY with 1, to the filter query.
     */
    public final static char SNIPPET_START_MATCH = '\1';
    public final static char SNIPPET_END_MATCH = '\1';
    public final static String SNIPPET_ELLIPSIS = "";
    public final static String SNIPPET_ARGS = "";
    public static final int SNIPPET_MAX_TOKENS = 5;
    public static final String SNIPPET_ARGS_PARAM_KEY = "snippet_args";
    public static final String DEFERRED_SNIPPETING_KEY = "deferred_snippeting";
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	 
		
		LayoutInflater localInflater = LayoutInflater.from(this); 
		// The layout's proc_display text view receives every progress message.
		View viewContent = localInflater.inflate(R.layout.merge_duplicated_contacts,null);  
		m_txtProc = (TextView)viewContent.findViewById(R.id.proc_display);		
		 
		// The dialog is not cancelable, so the back key does not dismiss it. The negative button
		// raises m_bExit, and the worker finishes the activity at its next check.
		AlertDialog.Builder builder=new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);	
		m_Dialog=builder.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { 
				m_bExit = true;
			}
		}).setCancelable(false).setView(viewContent).setTitle(R.string.merge_search_title).create();  
		m_Dialog.show();
		// A count of 0 shows the searching text before the worker starts.
		updateTextSafe(0,-1);
		startMergeThread();
		
	}
		
	/**
	 * Routes a progress update to the UI thread: a thread whose id is nonzero posts updateText
	 * through runOnUiThread, and only a thread with id 0 calls it directly.
	 */
	private void updateTextSafe(final int nDuplCon,final int nTimeout){
		if (Thread.currentThread().getId() != 0){
			this.runOnUiThread(new Runnable() {			
				@Override
				public void run() { 
					updateText(nDuplCon,nTimeout);			
				}
			});
		}else{
			this.updateText(nDuplCon,nTimeout);
		}
	}
	
	/**
	 * Reads the sign of nDuplCon. A positive value is the number of duplicates found, shown with
	 * the remaining seconds when nTimeout is 0 or more. Zero shows the searching text. A negative
	 * value is the deletion percentage, so -33 shows 33.
	 */
	private void updateText(int nDuplCon,int nTimeout){
		if (nDuplCon > 0){
			if (nTimeout >= 0)
				m_txtProc.setText(getResources().getString(R.string.merge_found_duplicated_contact_timeout,nDuplCon,nTimeout));
			else
				m_txtProc.setText(getResources().getString(R.string.merge_found_duplicated_contact,nDuplCon));				
		}else if (nDuplCon == 0){
			m_txtProc.setText(getResources().getString(R.string.merge_search));
		}else if (nDuplCon < 0){
			m_txtProc.setText(getResources().getString(R.string.merge_contact,Math.abs(nDuplCon)));
		}
	}
	
	private void startMergeThread(){
		
		Thread thread = new Thread(new Runnable() { 
			@Override
			public void run() {
				 
				List<Long> listDuplicatedContactId =  new LinkedList<Long>(); 
				// One row per contact with the primary projection; the ContactQuery index
				// constants read from this cursor.
				Cursor pCursor = getContentResolver().query(Contacts.CONTENT_URI, ContactQuery.CONTACT_PROJECTION_PRIMARY, null, null, null);	
				if (pCursor != null){
					int nCount = pCursor.getCount();
					// A null cursor or zero contacts skips straight to the final exit at the end
					// of run.
					if (nCount > 0){
						
						// Contacts are visited by position; an exception on one contact is printed
						// and the scan moves on to the next.
						for (int i = 0; i < nCount; i++){
							if (m_bExit){
								exit();
								break;
							}
							try{
								findDuplicatedContatctEx(pCursor,i,listDuplicatedContactId);
							}catch(Exception e){
								e.printStackTrace();
							} 
						}	
						
						// The countdown runs only if duplicates were found. It sleeps before each
						// update, so the text shows 20 after one second and 1 after twenty, giving
						// the user time to cancel.
						if (listDuplicatedContactId.size() > 0){
							
							for (int i = 0; i < MERG_TIME_OUT; i++){
								if (m_bExit){
									exit();
									break;
								}
								try{
									Thread.sleep(1000);
									updateTextSafe(listDuplicatedContactId.size(),MERG_TIME_OUT - i);
								}catch(Exception e){
									e.printStackTrace();
								}							
							}
						}
						// A cancel seen at any earlier check also lands here, so nothing is
						// deleted. With an empty list, deleteContact does nothing and the activity
						// just finishes.
						if (m_bExit){
							exit();
							return;
						}
						deleteContact(listDuplicatedContactId);
						exit();						
						return;
					}
				}
				exit(); 		
			}
		}); 
		thread.start();
	}
	
	/**
	 * Deletes each collected contact by its id and reports the share done as a negative percent.
	 * With 3 ids, the first delete gives floor(1/3*100)=33, so -33 is shown. The value is clamped
	 * to at least 1 because with 200 ids the first step gives 0, and 0 would show the searching
	 * text instead.
	 */
	private void deleteContact(List<Long> duplicatedContactId){	
		int nCount = duplicatedContactId.size();
		for (int i = 0; i < nCount; i++){
			 // Deleting through the Contacts URI with an id appended removes that aggregate
			 // contact together with its raw contacts.
			 Uri uri = Contacts.CONTENT_URI.buildUpon()
			 .appendPath(String.valueOf(duplicatedContactId.get(i)))
		     .build();
			getContentResolver().delete(uri, null, null);
			int tmp = (int)Math.floor((i + 1.0f) / nCount * 100.0f);
			updateTextSafe(-(tmp < 1 ? 1 : tmp), -1);
		}
	}
	
	/**
	 * Positions the cursor and builds the contact's details from its id and lookup key. When
	 * bLookEx is true, a contact already in the duplicate list yields null instead.
	 */
	private SimpleContactInfo getSimpleContactInfo(Cursor pCur,int nCurPos,List<Long> listDuplicatedContactId,boolean bLookEx){
		pCur.moveToPosition(nCurPos);
    	final int nConId = pCur.getInt(ContactQuery.CONTACT_ID);
    	if (bLookEx){
    		// The id is cast to long so it boxes to a Long and contains can match the list's Long
    		// entries; a boxed Integer would never be equal to them.
    		boolean bDul = listDuplicatedContactId.contains((long)nConId);
    		if (bDul)
    			return null;
    	}
    	
    	final String lookupKey = pCur.getString(ContactQuery.CONTACT_LOOKUP_KEY); 
    	
    	return getSimpleContactInfo(nConId,lookupKey,listDuplicatedContactId);    	
	}
	
	private SimpleContactInfo getSimpleContactInfo(int nConId,String strlookupKey,List<Long> listDuplicatedContactId){
		// The entity directory of the lookup URI returns one row per data item of the contact.
		// MIMETYPE and DATA1 are the only ContactDetailQuery indices read from those rows.
		final Uri uriEntity = Uri.withAppendedPath(Contacts.getLookupUri(nConId, strlookupKey),Contacts.Entity.CONTENT_DIRECTORY);
		final Cursor cursorSingleContact = getContentResolver().query(uriEntity, ContactDetailQuery.COLUMNS, null, null, null);	
		SimpleContactInfo returnCon = null;
		if (cursorSingleContact != null){	
			
			returnCon = new SimpleContactInfo();
			returnCon.ContactID = nConId;
			returnCon.ItemCount = cursorSingleContact.getCount();
			cursorSingleContact.moveToFirst();	
			do {
				final String strMIMEType = cursorSingleContact.getString(ContactDetailQuery.MIMETYPE);
				 // Separators are stripped from phone numbers so differently formatted copies
				 // compare equal, for example 555-0100 becomes 5550100.
				 if (Phone.CONTENT_ITEM_TYPE.equals(strMIMEType)) {	
					 final String strPhoneNumber = cursorSingleContact.getString(ContactDetailQuery.DATA1);
                     returnCon.Number.add(PhoneNumberUtils.stripSeparators(strPhoneNumber));                                              
				 }else if (StructuredName.CONTENT_ITEM_TYPE.equals(strMIMEType)) {						
					 // If several name rows exist, the last one read is kept.
					 returnCon.DisplayName = cursorSingleContact.getString(ContactDetailQuery.DATA1);
				 }else if (Email.CONTENT_ITEM_TYPE.equals(strMIMEType)) {						
					 final String email = cursorSingleContact.getString(ContactDetailQuery.DATA1);
					 returnCon.Email.add(email);
				 }else if (CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(strMIMEType)) {
					 final String dataStr = cursorSingleContact.getString(ContactDetailQuery.DATA1);
					 returnCon.Im.add(dataStr);
				 }else if (CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(strMIMEType)) {
					 // Postal addresses are not collected, so they play no part in the comparison.
					 System.out.println("unsupport the domain");
				 }
			 }while (cursorSingleContact.moveToNext()); 					
			 cursorSingleContact.close();	
			 // Sorting each list with a Chinese-locale collator puts both contacts' entries in the
			 // same order, which compareContact needs because it compares position by position.
			 Comparator<Object> cmp = Collator.getInstance(Locale.CHINA); 
			 Collections.sort(returnCon.Number,cmp);
			 Collections.sort(returnCon.Email,cmp);
			 Collections.sort(returnCon.Im,cmp);					  
		}
		return returnCon;
	}
	
	/**
	 * Looks for contacts matching the one at nCurPos and appends each other matching id to the
	 * shared list. The scanned contact itself is never added. For three identical contacts A, B
	 * and C met in that order, scanning A adds B and C, and B and C are skipped later, so A is
	 * kept.
	 */
	private void findDuplicatedContatctEx(Cursor pCur,int nCurPos,List<Long> listDuplicatedContactId){
		pCur.moveToPosition(nCurPos);
		String displayName =  pCur.getString(ContactQuery.CONTACT_DISPLAY_NAME); // 显示名  
    	int nConId = pCur.getInt(ContactQuery.CONTACT_ID);  
    	// Skipping contacts already flagged keeps the surviving contact of each group out of the
    	// list and stops ids from being added twice.
    	boolean bDul = listDuplicatedContactId.contains((long)nConId);
		if (!bDul){
			Uri uriQuery = makeSearchUri(displayName); 
			Cursor pCursor = getContentResolver().query(uriQuery, ContactQuery.CONTACT_PROJECTION_PRIMARY, null, null, null);
			// More than one row is needed for another contact to be a candidate, because the
			// source itself can be among the rows. Looser filter matches are weeded out by the
			// exact name check in compareContact.
			if (pCursor != null && pCursor.getCount() > 1){
				
				SimpleContactInfo srcContact = this.getSimpleContactInfo(pCur,nCurPos,listDuplicatedContactId,false);
				if (srcContact != null){
					
					// The filter rows are walked from the first, and the filter cursor is closed
					// on every branch once it is no longer needed.
					pCursor.moveToFirst();
					do{
						
						// A cancel stops the comparisons for this contact; the scan loop then sees
						// the flag as well.
						if (m_bExit)
							break;					 
						final int nConIdP = pCursor.getInt(ContactQuery.CONTACT_ID);  
						// The source contact's own row is skipped.
						if (srcContact.ContactID != nConIdP){
							
							final String lookupKeyP = pCursor.getString(ContactQuery.CONTACT_LOOKUP_KEY); 
							SimpleContactInfo desContact = this.getSimpleContactInfo(nConIdP,lookupKeyP,listDuplicatedContactId);
							if (desContact != null){
								
								boolean bEqual = compareContact(srcContact,desContact);
								if (bEqual){
									listDuplicatedContactId.add(desContact.ContactID);
									// Reports the running duplicate count with no countdown.
									updateTextSafe(listDuplicatedContactId.size(),-1);
								}
							}
						}					
					}while(pCursor.moveToNext());
					if (pCursor != null && !pCursor.isClosed())
						pCursor.close();
				}else{
					if (pCursor != null && !pCursor.isClosed())
						pCursor.close();
				}		
			}else{
				if (pCursor != null && !pCursor.isClosed())
					pCursor.close();
			}
		}
	}				
	
	
	/**
	 * Builds a contacts filter URI with the display name as its last path segment, limited to the
	 * default directory, so the provider does the name matching.
	 */
	private Uri makeSearchUri(String strQueryContent){
		
		Uri.Builder builder = Contacts.CONTENT_FILTER_URI.buildUpon();
		builder.appendPath(strQueryContent);
    	builder.appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY, String.valueOf(ContactsContract.Directory.DEFAULT)) ;
		builder.appendQueryParameter(SNIPPET_ARGS_PARAM_KEY, SNIPPET_ARGS);
		builder.appendQueryParameter(DEFERRED_SNIPPETING_KEY, "1");
		return builder.build();
	}
	
	/**
	 * Per-contact data gathered for comparison; the three lists are sorted after loading.
	 */
	class SimpleContactInfo{
		public long ContactID;
		public String DisplayName;
		public int    ItemCount;
		public LinkedList<String> Number = new LinkedList<String>();
		public LinkedList<String> Email = new LinkedList<String>();
		public LinkedList<String> Im = new LinkedList<String>();		
	}
	
	/**
	 * Returns true only when the ids differ, the display names are equal (TextUtils.equals treats
	 * two nulls as equal), and the phone, email and IM lists have equal sizes and equal entries at
	 * each position. For example, [111, 222] against [111] fails on size, and [111, 222] against
	 * [111, 223] fails at index 1.
	 */
	private boolean compareContact(SimpleContactInfo src,SimpleContactInfo des){
		
		if (src.ContactID == des.ContactID)
			return false;
		
		if (!TextUtils.equals(src.DisplayName, des.DisplayName))
			return false;
		
		int nCurCount = src.Number.size();
		int nCount = des.Number.size();
		
		if (nCurCount == nCount){
			for (int i = 0; i < nCurCount; i++){
				if (!src.Number.get(i).equals(des.Number.get(i)))
					return false;
			}
		}else
			return false;
		
		nCurCount = src.Email.size();
		nCount = des.Email.size();
		
		if (nCurCount == nCount){
			for (int i = 0; i < nCurCount; i++){
				if (!src.Email.get(i).equals(des.Email.get(i)))
					return false;
			}
		}else
			return false;
		
		nCurCount = src.Im.size();
		nCount = des.Im.size();
		
		if (nCurCount == nCount){
			for (int i = 0; i < nCurCount; i++){
				if (!src.Im.get(i).equals(des.Im.get(i)))
					return false;
			}
		}else
			return false;
		
		return true;			
	}
	
	/**
	 * Called from the worker, so finish is posted to the UI thread. It can be posted more than
	 * once when a cancel is seen by several checks.
	 */
	private void exit(){
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				 finish();
			}
		});
	}
	
	@Override
	public void finish(){
		if (m_Dialog != null){
			m_Dialog.dismiss();
		}
		super.finish();
	}
	/**
	 * Column positions for CONTACT_PROJECTION_PRIMARY. Each constant must match its column's place
	 * in the array, so reordering one means updating the other.
	 */
	static class ContactQuery {
    	
        public final static String[] CONTACT_PROJECTION_PRIMARY ={
            Contacts._ID,                                            // 0
            Contacts.DISPLAY_NAME_PRIMARY,                           // 1
            Contacts.CONTACT_PRESENCE,                                 // 2
            Contacts.CONTACT_STATUS,                                        // 3
            Contacts.PHOTO_ID,                                       // 4
            Contacts.PHOTO_THUMBNAIL_URI,                            // 5
            Contacts.LOOKUP_KEY,                                     // 6
            Contacts.IS_USER_PROFILE                                 // 7
        };      

        public static final int CONTACT_ID = 0;
        public static final int CONTACT_DISPLAY_NAME = 1;
        public static final int CONTACT_PRESENCE_STATUS = 2;
        public static final int CONTACT_CONTACT_STATUS = 3;
        public static final int CONTACT_PHOTO_ID = 4;
        public static final int CONTACT_PHOTO_URI = 5;
        public static final int CONTACT_LOOKUP_KEY = 6;
        public static final int CONTACT_IS_USER_PROFILE = 7;
    }
	
	private static class ContactDetailQuery {

        public static final int NAME_RAW_CONTACT_ID = 0;
        public static final int DISPLAY_NAME_SOURCE = 1;
        public static final int LOOKUP_KEY = 2;
        public static final int DISPLAY_NAME = 3;
        public static final int ALT_DISPLAY_NAME = 4;
        public static final int PHONETIC_NAME = 5;
        public static final int PHOTO_ID = 6;
        public static final int STARRED = 7;

        public static final int CONTACT_PRESENCE = 8;
        public static final int CONTACT_STATUS = 9;
        public static final int CONTACT_STATUS_TIMESTAMP = 10;
        public static final int CONTACT_STATUS_RES_PACKAGE = 11;
        public static final int CONTACT_STATUS_LABEL = 12;

        public static final int CONTACT_ID = 13;
        public static final int RAW_CONTACT_ID = 14;
        public static final int ACCOUNT_NAME = 15;
        public static final int ACCOUNT_TYPE = 16;
        public static final int DATA_SET = 17;
        public static final int ACCOUNT_TYPE_AND_DATA_SET = 18;

        public static final int DIRTY = 19;
        public static final int VERSION = 20;
        public static final int SOURCE_ID = 21;
        public static final int SYNC1 = 22;
        public static final int SYNC2 = 23;
        public static final int SYNC3 = 24;
        public static final int SYNC4 = 25;
        public static final int DELETED = 26;

        public static final int NAME_VERIFIED = 27;

        public static final int DATA_ID = 28;
        public static final int DATA1 = 29;
        public static final int DATA2 = 30;
        public static final int DATA3 = 31;
        public static final int DATA4 = 32;
        public static final int DATA5 = 33;
        public static final int DATA6 = 34;
        public static final int DATA7 = 35;
        public static final int DATA8 = 36;
        public static final int DATA9 = 37;
        public static final int DATA10 = 38;
        public static final int DATA11 = 39;
        public static final int DATA12 = 40;
        public static final int DATA13 = 41;
        public static final int DATA14 = 42;
        public static final int DATA15 = 43;
        public static final int DATA_SYNC1 = 44;
        public static final int DATA_SYNC2 = 45;
        public static final int DATA_SYNC3 = 46;
        public static final int DATA_SYNC4 = 47;
        public static final int DATA_VERSION = 48;
        public static final int IS_PRIMARY = 49;
        public static final int IS_SUPERPRIMARY = 50;
        public static final int MIMETYPE = 51;
        public static final int RES_PACKAGE = 52;
        public static final int GROUP_SOURCE_ID = 53;
        public static final int PRESENCE = 54;
        public static final int CHAT_CAPABILITY = 55;
        public static final int STATUS = 56;
        public static final int STATUS_RES_PACKAGE = 57;
        public static final int STATUS_ICON = 58;
        public static final int STATUS_LABEL = 59;
        public static final int STATUS_TIMESTAMP = 60;

        public static final int PHOTO_URI = 61;
        public static final int SEND_TO_VOICEMAIL = 62;
        public static final int CUSTOM_RINGTONE = 63;
        public static final int IS_USER_PROFILE = 64;

        public static final String[] COLUMNS = new String[] {
            /**
             * @see #NAME_RAW_CONTACT_ID
             */
            "name_raw_contact_id",

            /**
             * @see #DISPLAY_NAME_SOURCE
             */
            "display_name_source",

            /**
             * @see #LOOKUP_KEY
             */
            "lookup",

            /**
             * @see #DISPLAY_NAME
             */
            "display_name",

            /**
             * @see #ALT_DISPLAY_NAME
             */
            "display_name_alt",

            /**
             * @see #PHONETIC_NAME
             */
            "phonetic_name",

            /**
             * @see #PHOTO_ID
             */
            "photo_id",

            /**
             * @see #STARRED
             */
            "starred",

            /**
             * @see #CONTACT_PRESENCE
             */
            "contact_presence",

            /**
             * @see #CONTACT_STATUS
             */
            "contact_status",

            /**
             * @see #CONTACT_STATUS_TIMESTAMP
             */
            "contact_status_ts",

            /**
             * @see #CONTACT_STATUS_RES_PACKAGE
             */
            "contact_status_res_package",

            /**
             * @see #CONTACT_STATUS_LABEL
             */
            "contact_status_label",

            /**
             * @see #CONTACT_ID
             */
            "contact_id",

            /**
             * @see #RAW_CONTACT_ID
             */
            "raw_contact_id",

            /**
             * @see #ACCOUNT_NAME
             */
            "account_name",

            /**
             * @see #ACCOUNT_TYPE
             */
            "account_type",

            /**
             * @see #DATA_SET
             */
            "data_set",

            /**
             * @see #ACCOUNT_TYPE_AND_DATA_SET
             */
            "account_type_and_data_set",

            /**
             * @see #DIRTY
             */
            "dirty",

            /**
             * @see #VERSION
             */
            "version",

            /**
             * @see #SOURCE_ID
             */
            "sourceid",

            /**
             * @see #SYNC1
             */
            "sync1",

            /**
             * @see #SYNC2
             */
            "sync2",

            /**
             * @see #SYNC3
             */
            "sync3",

            /**
             * @see #SYNC4
             */
            "sync4",

            /**
             * @see #DELETED
             */
            "deleted",

            /**
             * @see #NAME_VERIFIED
             */
            "name_verified",

            /**
             * @see #DATA_ID
             */
            "data_id",

            /**
             * @see #DATA1
             */
            "data1",

            /**
             * @see #DATA2
             */
            "data2",

            /**
             * @see #DATA3
             */
            "data3",

            /**
             * @see #DATA4
             */
            "data4",

            /**
             * @see #DATA5
             */
            "data5",

            /**
             * @see #DATA6
             */
            "data6",

            /**
             * @see #DATA7
             */
            "data7",

            /**
             * @see #DATA8
             */
            "data8",

            /**
             * @see #DATA9
             */
            "data9",

            /**
             * @see #DATA10
             */
            "data10",

            /**
             * @see #DATA11
             */
            "data11",

            /**
             * @see #DATA12
             */
            "data12",

            /**
             * @see #DATA13
             */
            "data13",

            /**
             * @see #DATA14
             */
            "data14",

            /**
             * @see #DATA15
             */
            "data15",

            /**
             * @see #DATA_SYNC1
             */
            "data_sync1",

            /**
             * @see #DATA_SYNC2
             */
            "data_sync2",

            /**
             * @see #DATA_SYNC3
             */
            "data_sync3",

            /**
             * @see #DATA_SYNC4
             */
            "data_sync4",

            /**
             * @see #DATA_VERSION
             */
            "data_version",

            /**
             * @see #IS_PRIMARY
             */
            "is_primary",

            /**
             * @see #IS_SUPERPRIMARY
             */
            "is_super_primary",

            /**
             * @see #MIMETYPE
             */
            "mimetype",

            /**
             * @see #RES_PACKAGE
             */
            "res_package",

            /**
             * @see #GROUP_SOURCE_ID
             */
            "group_sourceid",

            /**
             * @see #PRESENCE
             */
            ContactsContract.Data.PRESENCE,

            /**
             * @see #CHAT_CAPABILITY
             */
            "chat_capability",

            /**
             * @see #STATUS
             */
            ContactsContract.Data.STATUS,

            /**
             * @see #STATUS_RES_PACKAGE
             */
            ContactsContract.Data.STATUS_RES_PACKAGE,

            /**
             * @see #STATUS_ICON
             */
            ContactsContract.Data.STATUS_ICON,

            /**
             * @see #STATUS_LABEL
             */
            ContactsContract.Data.STATUS_LABEL,

            /**
             * @see #STATUS_TIMESTAMP
             */
            ContactsContract.Data.STATUS_TIMESTAMP,

            /**
             * @see #PHOTO_URI
             */
            Contacts.PHOTO_URI,

            /**
             * @see #SEND_TO_VOICEMAIL
             */
            Contacts.SEND_TO_VOICEMAIL,

            /**
             * @see #CUSTOM_RINGTONE
             */
            Contacts.CUSTOM_RINGTONE,

            /**
             * @see #IS_USER_PROFILE
             */
            Contacts.IS_USER_PROFILE
        };

        /**
         * Raw column names repeated as standalone strings.
         */
        public static final String NAME_RAW_CONTACT_ID_STR = "name_raw_contact_id";
        public static final String ACCOUNT_TYPE_AND_DATA_SET_STR = "account_type_and_data_set";
        public static final String NAME_VERIFIED_STR = "name_verified";
        public static final String RES_PACKAGE_STR = "res_package";
    }
}
