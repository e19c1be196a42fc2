/*
 * Backs a call-detail list for one number. Three fixed rows come first: a "detail" header, a
 * PhoneOperate row bound to the number, and a "recent call log" header. One row per
 * PhoneCallDetails entry follows. While collapsed with more than three calls, only three calls
 * show and position 6 becomes a "more" row. Its click sets expand and calls notifyDataSetChanged,
 * so getCount grows and the list redraws with every call.
 */
package com.galtedex.coshipdialer.dialer;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.contacts.PhoneOperate;
import com.galtedex.coshipdialer.utils.Utils;

public class CallDetailHistoryAdapter extends BaseAdapter {

    Context mContext;
    PhoneCallDetails[] mDetails;
    String mNumber;
    LayoutInflater mLayoutInflater;
    /**
     * Starts collapsed; only the "more" row's click listener sets it, and nothing in this class
     * sets it back to false.
     */
    boolean expand = false;

    public CallDetailHistoryAdapter(Context context, PhoneCallDetails[] details) {
        mContext = context;
        mDetails = details;
        if (mDetails != null) {
            PhoneCallDetails detail = mDetails[0];
            // Only the first entry's number is kept, and the PhoneOperate row shows it for the
            // whole list.
            mNumber = detail.number.toString();
        }
        mLayoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Three fixed rows plus the calls. When collapsed with more than three calls, the count is
        // capped at 7: e.g. 5 calls give 3 fixed + 3 calls + 1 "more" row = 7, and after expanding
        // 5 + 3 = 8. With three or fewer calls there is no "more" row, e.g. 2 calls give 5.
        return expand ? mDetails.length + 3 : mDetails.length > 3 ? 7 : mDetails.length + 3;
    }

    @Override
    public Object getItem(int position) {
        // The three fixed rows carry no data; any later position maps to mDetails[position - 3],
        // so position 3 is the first call.
        return position <= 2 ? null : mDetails[position - 3];
    }

    @Override
    public long getItemId(int position) {
        return position <= 2 ? -1 : position - 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored; every row is inflated anew from one of three layouts chosen by
        // position.
        View result = null;
        
        if (position == 0) {
            result = mLayoutInflater.inflate(R.layout.contact_title_item, parent, false);
            TextView title = (TextView) result.findViewById(R.id.head_title);
            title.setText(R.string.detail);
        } else if (position == 1) {
            result = mLayoutInflater.inflate(R.layout.call_histroy_phone_item, parent, false);
            PhoneOperate operate = (PhoneOperate) result.findViewById(R.id.phone_operate);
            operate.setContactNumber(mNumber);
        } else if (position == 2) {
            result = mLayoutInflater.inflate(R.layout.contact_title_item, parent, false);
            TextView title = (TextView) result.findViewById(R.id.head_title);
            title.setText(R.string.recent_call_log);
        } else if (position == 6 && !expand) {
            result = mLayoutInflater.inflate(R.layout.contact_title_item, parent, false);
            TextView title = (TextView) result.findViewById(R.id.head_title);
            title.setVisibility(View.GONE);
            TextView more = (TextView) result.findViewById(R.id.more);
            more.setVisibility(View.VISIBLE);
            View item = result.findViewById(R.id.log_item);
            item.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    expand = true;
                    // Changes what getCount returns, so the list rebuilds and position 6 becomes
                    // an ordinary call row.
                    notifyDataSetChanged();
                }
            });
        } else {
            result = mLayoutInflater.inflate(R.layout.call_detail_history_item, parent, false);
            PhoneCallDetails detail = mDetails[position - 3];
            TextView dateView = (TextView) result.findViewById(R.id.call_date);
            ImageView typeView = (ImageView) result.findViewById(R.id.type);
            // Start and end are the same instant, so the range shows a single moment with weekday,
            // date, year and time.
            CharSequence dateValue = DateUtils.formatDateRange(mContext, detail.date, detail.date,
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY
                            | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
            dateView.setText(dateValue);
            // The net-call flag is looked up by the entry's id and combined with the first call
            // type to choose the type icon.
            boolean isnet = Utils.isNetCallLog(mContext, detail.id);
            typeView.setImageResource(Utils.setTypeImage(detail.callTypes[0], isnet));
            TextView duration = (TextView) result.findViewById(R.id.duration);
            // Calls whose first type is 3 show no duration; every other type shows minutes and
            // seconds.
            if (detail.callTypes[0] == 3) {
                duration.setVisibility(View.GONE);
            } else {
                duration.setVisibility(View.VISIBLE);
                duration.setText(formatDuration(detail.duration));
            }
        }
        
        return result;
    }

    /**
     * Splits a second count into whole minutes and leftover seconds for the format string; e.g.
     * 125 gives minutes 2 and seconds 5, while 45 keeps minutes 0 and seconds 45.
     */
    private String formatDuration(long elapsedSeconds) {
        long minutes = 0;
        long seconds = elapsedSeconds;

        String timeStr;

        if (seconds >= 60) {
            minutes = seconds / 60;
            seconds -= minutes * 60;
        }
        timeStr = mContext.getString(R.string.callDetailsDurationFormat, minutes, seconds);
        return timeStr;
    }

}
