package com.galtedex.coshipdialer.contacts.editor;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Saves changes to contacts off the main thread; here, the deletion of a contact. */
public class ContactSaveService extends IntentService {
    public static final String ACTION_DELETE_CONTACT = "delete";
    public static final String EXTRA_CONTACT_URI = "contactUri";

    public ContactSaveService() {
        super("ContactSaveService");
    }

    /** An intent that deletes the contact of the given (lookup or contact) URI. */
    public static Intent createDeleteContactIntent(Context context, Uri contactUri) {
        Intent serviceIntent = new Intent(context, ContactSaveService.class);
        serviceIntent.setAction(ACTION_DELETE_CONTACT);
        serviceIntent.putExtra(EXTRA_CONTACT_URI, contactUri);
        return serviceIntent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_DELETE_CONTACT.equals(intent.getAction())) {
            Uri contactUri = intent.getParcelableExtra(EXTRA_CONTACT_URI);
            if (contactUri != null) {
                getContentResolver().delete(contactUri, null, null);
            }
        }
    }
}
