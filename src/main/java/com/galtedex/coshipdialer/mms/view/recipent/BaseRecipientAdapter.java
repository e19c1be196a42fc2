/*
 * Holds the current list of RecipientEntry suggestions and builds a dropdown row for each. Its
 * Filter runs query, which searches the contacts provider's phone filter URI for the typed text,
 * and publishResults swaps in the new list. A picked entry is turned back into field text by
 * RecipientEditTextView.tokenText. Only QUERY_TYPE_PHONE mode returns results; any other mode
 * gives an empty list.
 */
package com.galtedex.coshipdialer.mms.view.recipent;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The suggestions under a recipient editor: the phone numbers of the contacts whose name or
 * number matches the text typed.
 */
public class BaseRecipientAdapter extends BaseAdapter implements Filterable {
    /** Suggest phone numbers. */
    public static final int QUERY_TYPE_PHONE = 1;

    /**
     * The column order matters because query reads these by index: 0 name, 1 number, 2 type, 3
     * label, 4 contact id, 5 data id, 6 thumbnail URI.
     */
    private static final String[] PHONE_PROJECTION = {
        ContactsContract.Contacts.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
        ContactsContract.CommonDataKinds.Phone.TYPE,
        ContactsContract.CommonDataKinds.Phone.LABEL,
        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
        ContactsContract.CommonDataKinds.Phone._ID,
        ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
    };

    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * This limit is sent to the provider and also checked while reading the cursor.
     */
    private final int mPreferredMaxResultCount;
    private final int mQueryMode;
    /**
     * Replaced whole in publishResults, never changed in place, so getView reads one consistent
     * list.
     */
    private List<RecipientEntry> mEntries = new ArrayList<RecipientEntry>();

    public BaseRecipientAdapter(Context context, int preferredMaxResultCount, int queryMode) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mPreferredMaxResultCount = preferredMaxResultCount;
        mQueryMode = queryMode;
    }

    /** The layout of one suggestion; it shows the ids title, text1, text2 and icon of android. */
    protected int getItemLayout() {
        return R.layout.chips_recipient_dropdown_item;
    }

    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public RecipientEntry getItem(int position) {
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids change with each new filter result.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row. Every row comes from getItemLayout, so the same ids are there to
        // find.
        View v = convertView != null ? convertView : mInflater.inflate(getItemLayout(), parent, false);
        RecipientEntry entry = mEntries.get(position);
        ((TextView) v.findViewById(android.R.id.title)).setText(entry.getDisplayName());
        ((TextView) v.findViewById(android.R.id.text1)).setText(entry.getDestination());
        TextView label = (TextView) v.findViewById(android.R.id.text2);
        // The label and icon views are optional, so a subclass layout may leave them out.
        if (label != null) {
            label.setText(entry.getDestinationLabel());
        }
        ImageView icon = (ImageView) v.findViewById(android.R.id.icon);
        if (icon != null) {
            if (entry.getPhotoThumbnailUri() != null) {
                icon.setImageURI(entry.getPhotoThumbnailUri());
            } else {
                // Contacts with no thumbnail get a default head picture.
                icon.setImageResource(R.drawable.contact_head01);
            }
        }
        return v;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Empty input gives no suggestions without querying the provider. performFiltering
                // runs on the Filter's worker thread, so the query does not block typing.
                List<RecipientEntry> entries = TextUtils.isEmpty(constraint)
                        ? new ArrayList<RecipientEntry>() : query(constraint.toString());
                results.values = entries;
                results.count = entries.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mEntries = results.values == null ? new ArrayList<RecipientEntry>()
                        : (List<RecipientEntry>) results.values;
                // An empty list invalidates the data set, so the dropdown has nothing to show;
                // otherwise the rows are refreshed.
                if (mEntries.isEmpty()) {
                    notifyDataSetInvalidated();
                } else {
                    notifyDataSetChanged();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                RecipientEntry entry = (RecipientEntry) resultValue;
                // The text put into the field for a picked row, in the "Name <number>" form the
                // editor later parses back into a number.
                return RecipientEditTextView.tokenText(entry.getDisplayName(), entry.getDestination());
            }
        };
    }

    /** The numbers of the contacts matching the text, at most the preferred count. */
    private List<RecipientEntry> query(String constraint) {
        List<RecipientEntry> entries = new ArrayList<RecipientEntry>();
        if (mQueryMode != QUERY_TYPE_PHONE) {
            return entries;
        }
        // The typed text becomes a path segment of the filter URI, which matches names and
        // numbers. LIMIT_PARAM_KEY asks the provider to cap the number of rows.
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI.buildUpon()
                .appendPath(constraint)
                .appendQueryParameter(ContactsContract.LIMIT_PARAM_KEY, String.valueOf(mPreferredMaxResultCount))
                .build();
        Cursor c = mContext.getContentResolver().query(uri, PHONE_PROJECTION, null, null, null);
        // A null cursor yields no suggestions.
        if (c == null) {
            return entries;
        }
        try {
            // The size check caps the results even if the provider returns more rows than the
            // limit.
            while (c.moveToNext() && entries.size() < mPreferredMaxResultCount) {
                // getTypeLabel gives the type's display name, or the label column when the type is
                // custom.
                String label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(mContext.getResources(),
                        c.getInt(2), c.getString(3)).toString();
                String thumb = c.getString(6);
                entries.add(RecipientEntry.constructTopLevelEntry(c.getString(0), c.getString(1), label,
                        c.getLong(4), c.getLong(5), thumb == null ? null : Uri.parse(thumb)));
            }
        } finally {
            // Closed in finally, so a failing row read does not leave the cursor open.
            c.close();
        }
        return entries;
    }
}
