package com.galtedex.coshipdialer.mms.view.recipent;

import android.content.Context;
import android.util.AttributeSet;

import com.galtedex.coshipdialer.mms.Contact;
import com.galtedex.coshipdialer.mms.ContactList;

import java.util.ArrayList;
import java.util.List;

/**
 * The recipients field of a new message: chips of phone numbers, read and set as contacts.
 */
public class RecipientsEditor extends RecipientEditTextView {

    public RecipientsEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** How many recipients the field holds, valid or not. */
    public int getRecipientCount() {
        return getEntries().size();
    }

    /** The numbers of the recipients that are phone numbers, in order. */
    public List<String> getValidNumbers() {
        List<String> numbers = new ArrayList<String>();
        for (RecipientEntry entry : getEntries()) {
            if (entry.isValid()) {
                numbers.add(entry.getDestination());
            }
        }
        return numbers;
    }

    public int getValidCount() {
        return getValidNumbers().size();
    }

    /**
     * The recipients as contacts, read from the contacts at once when blocking is set.
     */
    public ContactList constructContactsFromInput(boolean blocking) {
        ContactList list = new ContactList();
        for (RecipientEntry entry : getEntries()) {
            Contact contact = Contact.get(entry.getDestination(), blocking);
            if (!list.contains(contact)) {
                list.add(contact);
            }
        }
        return list;
    }

    /** Shows the contacts as the recipients, each as a chip. */
    public void populate(ContactList list) {
        List<RecipientEntry> entries = new ArrayList<RecipientEntry>();
        if (list != null) {
            for (Contact c : list) {
                entries.add(RecipientEntry.constructTopLevelEntry(c.getName(), c.getNumber(), null,
                        c.getmPersonId(), RecipientEntry.INVALID_CONTACT, null));
            }
        }
        setEntries(entries);
    }
}
