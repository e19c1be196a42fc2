package com.galtedex.coshipdialer.mms.view.recipent;

import android.content.Context;

import com.galtedex.coshipdialer.R;

public class ChipsRecipientAdapter extends BaseRecipientAdapter {

    /**
     * The preferred number of results to be retrieved.
     */
    private static final int DEFAULT_PREFERRED_MAX_RESULT_COUNT = 10;

    /**
     * Constructor for {@link ChipsRecipientAdapter}
     */
    public ChipsRecipientAdapter(Context context) {
        // Asks the base adapter for a preferred maximum of 10 results, with the fixed extra
        // argument of 1.
        super(context, DEFAULT_PREFERRED_MAX_RESULT_COUNT, 1);
    }

    @Override
    protected int getItemLayout(){
        // Row layout inflated for each dropdown suggestion.
        return R.layout.mms_chips_recipient_dropdown_item;
    }
}
