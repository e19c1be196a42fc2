/*
 * Keeps recipients as plain text in the field and lays RecipientChip image spans over the
 * committed tokens. The text holds the recipients, and each span carries its parsed
 * RecipientEntry. Chips come from three paths: setEntries builds all of them at once, replaceText
 * chips a picked suggestion through commitTokenBefore, and losing focus chips every uncovered
 * token through commitAll. getEntries reads chips and any leftover typed text back out, in text
 * order. Selecting a chip swaps its span for a new one drawn in the other state, because a chip's
 * picture is fixed when it is created.
 */
package com.galtedex.coshipdialer.mms.view.recipent;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.MultiAutoCompleteTextView;

import com.galtedex.coshipdialer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A field of recipients shown as chips: each recipient ("Name <number>" or a number) followed by
 * ", " is drawn as a rounded label. A suggestion picked from the list or text committed when the
 * field loses focus becomes a chip. A tap selects a chip, a second tap or delete removes it.
 * Looks come from the attributes of styleable RecipientEditTextView.
 */
public class RecipientEditTextView extends MultiAutoCompleteTextView {
    /**
     * Follows each chip. commitTokenBefore and onKeyDown step back over it, and RecipientTokenizer
     * appends it to a picked suggestion.
     */
    static final String SEPARATOR = ", ";

    private Drawable mChipBackground;
    private Drawable mChipBackgroundPressed;
    private Drawable mInvalidChipBackground;
    private int mChipPadding;
    private int mChipHeight;
    /**
     * In pixels, already converted from the dimension.
     */
    private float mChipFontSize;
    private Runnable mOnSelectChip;
    /**
     * Also used by commitTokenBefore, so chip boundaries match how suggestions are split.
     */
    private final RecipientTokenizer mTokenizer = new RecipientTokenizer();

    public RecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RecipientEditTextView, 0,
                R.style.RecipientEditTextView);
        mChipBackground = a.getDrawable(R.styleable.RecipientEditTextView_chipBackground);
        mChipBackgroundPressed = a.getDrawable(R.styleable.RecipientEditTextView_chipBackgroundPressed);
        mInvalidChipBackground = a.getDrawable(R.styleable.RecipientEditTextView_invalidChipBackground);
        mChipPadding = a.getDimensionPixelSize(R.styleable.RecipientEditTextView_chipPadding,
                context.getResources().getDimensionPixelSize(R.dimen.chip_padding));
        mChipHeight = a.getDimensionPixelSize(R.styleable.RecipientEditTextView_chipHeight,
                context.getResources().getDimensionPixelSize(R.dimen.chip_height));
        mChipFontSize = a.getDimension(R.styleable.RecipientEditTextView_chipFontSize,
                context.getResources().getDimension(R.dimen.chip_text_size));
        a.recycle();
        // Backgrounds missing from both layout and style come from drawables, so createChip has a
        // background for every state.
        if (mChipBackground == null) {
            mChipBackground = context.getResources().getDrawable(R.drawable.chip_background);
        }
        if (mChipBackgroundPressed == null) {
            mChipBackgroundPressed = context.getResources().getDrawable(R.drawable.chip_background_selected);
        }
        if (mInvalidChipBackground == null) {
            mInvalidChipBackground = context.getResources().getDrawable(R.drawable.chip_background_invalid);
        }
        setTokenizer(mTokenizer);
        // Suggestions start after the first typed character.
        setThreshold(1);
    }

    /** The text of a recipient: "Name <number>", or the number when there is no other name. */
    static String tokenText(String name, String number) {
        // For example, ("Ann", "555") gives "Ann <555>", while ("555", "555") or an empty name
        // gives "555".
        if (TextUtils.isEmpty(name) || name.equals(number)) {
            return number;
        }
        return name + " <" + number + ">";
    }

    /** The number in the text of a recipient: what is between < and >, else the whole text. */
    static String numberOf(String token) {
        String t = token.trim();
        // Uses lastIndexOf, so a name containing '<' still yields the trailing number: " Ann <555>
        // " gives "555". Text with no '>' after its last '<' is returned whole, trimmed.
        int lt = t.lastIndexOf('<');
        int gt = t.lastIndexOf('>');
        if (lt >= 0 && gt > lt) {
            return t.substring(lt + 1, gt).trim();
        }
        return t;
    }

    /** Run when a picked suggestion has become a chip. */
    public void setOnSelectChipRunnable(Runnable r) {
        mOnSelectChip = r;
    }

    /** The recipients' entries in order: those of the chips, and typed entries for the rest. */
    protected List<RecipientEntry> getEntries() {
        List<RecipientEntry> entries = new ArrayList<RecipientEntry>();
        Editable text = getText();
        int start = 0;
        // Walks the chips in text order and takes the typed text between them as extra entries.
        // For example, "[Ann], 555, [Bob], " yields Ann, 555, Bob.
        for (RecipientChip chip : sortedChips()) {
            addTyped(entries, text.subSequence(start, text.getSpanStart(chip)).toString());
            entries.add(chip.getEntry());
            start = text.getSpanEnd(chip);
        }
        addTyped(entries, text.subSequence(start, text.length()).toString());
        return entries;
    }

    private static void addTyped(List<RecipientEntry> entries, String text) {
        // Blank pieces are dropped; each other piece becomes a fake entry of its number.
        for (String part : text.split("[,;]")) {
            if (!TextUtils.isEmpty(part.trim())) {
                entries.add(RecipientEntry.constructFakeEntry(numberOf(part)));
            }
        }
    }

    private RecipientChip[] sortedChips() {
        final Editable text = getText();
        // getSpans gives no guaranteed order, hence the sort by start offset.
        RecipientChip[] chips = text.getSpans(0, text.length(), RecipientChip.class);
        Arrays.sort(chips, new Comparator<RecipientChip>() {
            @Override
            public int compare(RecipientChip a, RecipientChip b) {
                return text.getSpanStart(a) - text.getSpanStart(b);
            }
        });
        return chips;
    }

    /** Sets the recipients, each as a chip. */
    protected void setEntries(List<RecipientEntry> entries) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (RecipientEntry entry : entries) {
            int start = sb.length();
            sb.append(tokenText(entry.getDisplayName(), entry.getDestination()));
            // Exclusive at both ends, so text typed right next to a chip is not taken into its
            // span.
            sb.setSpan(createChip(entry, false), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(SEPARATOR);
        }
        setText(sb);
        // The cursor goes after the last separator, ready for a new recipient.
        setSelection(sb.length());
    }

    /** A picked suggestion replaces the typed text as a chip. */
    @Override
    protected void replaceText(CharSequence text) {
        // super replaces the typed token with the suggestion plus the tokenizer's separator,
        // leaving the cursor after the separator; commitTokenBefore walks back over it.
        super.replaceText(text);
        commitTokenBefore(getSelectionEnd());
        if (mOnSelectChip != null) {
            mOnSelectChip.run();
        }
    }

    /** Turns the unchipped recipient text ending at end (before its separator) into a chip. */
    private void commitTokenBefore(int end) {
        Editable text = getText();
        int tokenEnd = end;
        // Skips the separator and spaces behind the cursor, so tokenEnd is just past the
        // recipient's last character.
        while (tokenEnd > 0 && (text.charAt(tokenEnd - 1) == ' ' || text.charAt(tokenEnd - 1) == ','
                || text.charAt(tokenEnd - 1) == ';')) {
            tokenEnd--;
        }
        int tokenStart = mTokenizer.findTokenStart(text, tokenEnd);
        // Stops on an empty token or one already under a chip, so a repeated call adds no
        // duplicate chip.
        if (tokenStart >= tokenEnd || text.getSpans(tokenStart, tokenEnd, RecipientChip.class).length > 0) {
            return;
        }
        String token = text.subSequence(tokenStart, tokenEnd).toString();
        String number = numberOf(token);
        int lt = token.lastIndexOf('<');
        // Text before '<' is the name: "Ann <555>" gives Ann. Otherwise the number doubles as the
        // name; lt of 0 (a bare "<555>") counts as having no name.
        String name = lt > 0 ? token.substring(0, lt).trim() : number;
        // A named token gets a top-level entry with INVALID_CONTACT ids and no label or photo; a
        // bare number gets a fake entry.
        RecipientEntry entry = lt > 0 ? RecipientEntry.constructTopLevelEntry(name, number, null,
                RecipientEntry.INVALID_CONTACT, RecipientEntry.INVALID_CONTACT, null)
                : RecipientEntry.constructFakeEntry(number);
        text.setSpan(createChip(entry, false), tokenStart, tokenEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** Every recipient still typed becomes a chip. */
    private void commitAll() {
        Editable text = getText();
        List<int[]> ranges = new ArrayList<int[]>();
        int start = 0;
        // Splits the whole text at ',' and ';' into ranges. The i == length case closes the last
        // range even when there is no trailing separator.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == ',' || text.charAt(i) == ';') {
                ranges.add(new int[] {start, i});
                start = i + 1;
            }
        }
        // Processed from last to first, so the separator appended at the end leaves the offsets of
        // earlier ranges unchanged.
        for (int r = ranges.size() - 1; r >= 0; r--) {
            int s = ranges.get(r)[0];
            int e = ranges.get(r)[1];
            while (s < e && text.charAt(s) == ' ') {
                s++;
            }
            while (e > s && text.charAt(e - 1) == ' ') {
                e--;
            }
            // A range with any chip inside stays as it is, and a blank range is skipped.
            if (s < e && text.getSpans(s, e, RecipientChip.class).length == 0) {
                String token = text.subSequence(s, e).toString();
                text.setSpan(createChip(RecipientEntry.constructFakeEntry(numberOf(token)), false), s, e,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Only a token at the very end lacks a following separator; appending one keeps
                // the ", " format.
                if (e == text.length()) {
                    text.append(SEPARATOR);
                }
            }
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (!focused) {
            // The text is chipped before super passes the focus change on.
            commitAll();
        }
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    /** Delete right after a chip removes the whole chip. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a plain delete with no selected range is handled here; a selected range is deleted
        // normally.
        if (keyCode == KeyEvent.KEYCODE_DEL && getSelectionStart() == getSelectionEnd()) {
            Editable text = getText();
            int cursor = getSelectionStart();
            // Looks back the separator length plus one character, which reaches a chip ending just
            // before ", ".
            for (RecipientChip chip : text.getSpans(Math.max(0, cursor - SEPARATOR.length() - 1), cursor,
                    RecipientChip.class)) {
                int end = text.getSpanEnd(chip);
                // The chip must end at or before the cursor, with at most the separator in
                // between. For example, a chip ending at 10 with the cursor at 12 is removed.
                if (end <= cursor && cursor - end <= SEPARATOR.length()) {
                    removeChip(chip);
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /** A tap on a chip selects it; a tap on the selected chip removes it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Acts on release only; other actions go to super.
        if (event.getAction() == MotionEvent.ACTION_UP && getLayout() != null) {
            int offset = getOffsetForPosition(event.getX(), event.getY());
            Editable text = getText();
            // A zero-width range finds the chip covering the tapped offset.
            RecipientChip[] chips = text.getSpans(offset, offset, RecipientChip.class);
            if (chips.length > 0) {
                RecipientChip chip = chips[0];
                if (chip.isSelected()) {
                    removeChip(chip);
                } else {
                    // Deselects any other selected chip first, so a tap leaves only one chip
                    // selected.
                    for (RecipientChip other : text.getSpans(0, text.length(), RecipientChip.class)) {
                        if (other.isSelected()) {
                            replaceChip(other, false);
                        }
                    }
                    replaceChip(chip, true);
                }
                // Consumed, so a tap on a chip does not move the cursor into it.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    private void removeChip(RecipientChip chip) {
        Editable text = getText();
        int start = text.getSpanStart(chip);
        int end = text.getSpanEnd(chip);
        // The trailing separator and spaces go with the chip, so no stray ", " is left.
        while (end < text.length() && (text.charAt(end) == ',' || text.charAt(end) == ';' || text.charAt(end) == ' ')) {
            end++;
        }
        text.removeSpan(chip);
        text.delete(start, end);
    }

    private void replaceChip(RecipientChip chip, boolean selected) {
        Editable text = getText();
        int start = text.getSpanStart(chip);
        int end = text.getSpanEnd(chip);
        text.removeSpan(chip);
        // A new chip is made because the picture bakes in the selection colours; the entry is
        // carried over.
        text.setSpan(createChip(chip.getEntry(), selected), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** The chip's picture: its name on the background of its state. */
    private RecipientChip createChip(RecipientEntry entry, boolean selected) {
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(mChipFontSize);
        paint.setColor(selected ? Color.WHITE : Color.BLACK);
        String label = entry.getDisplayName();
        // Width is the label plus padding on both sides; height is fixed at mChipHeight.
        int width = (int) Math.ceil(paint.measureText(label)) + mChipPadding * 2;
        int height = mChipHeight;
        // Bitmap sizes must be positive, hence at least 1 pixel.
        Bitmap bm = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        // The selected state wins over validity; an unselected entry failing isValid gets the
        // invalid background.
        Drawable bg = selected ? mChipBackgroundPressed : entry.isValid() ? mChipBackground : mInvalidChipBackground;
        bg.setBounds(0, 0, width, height);
        bg.draw(canvas);
        // ascent is negative, so this centres the span from ascent to descent on height / 2.
        float baseline = (height - paint.descent() - paint.ascent()) / 2;
        canvas.drawText(label, mChipPadding, baseline, paint);
        BitmapDrawable d = new BitmapDrawable(getResources(), bm);
        // The bounds give the span its width and height in the line.
        d.setBounds(0, 0, width, height);
        return new RecipientChip(d, entry, selected);
    }

    /** A chip in the text: a picture standing for its recipient's text. */
    static class RecipientChip extends ImageSpan implements DrawableRecipientChip {
        private final RecipientEntry mEntry;
        /**
         * Starts as the entry's token text; setOriginalText may replace it.
         */
        private CharSequence mOriginalText;
        private boolean mSelected;

        RecipientChip(Drawable drawable, RecipientEntry entry, boolean selected) {
            super(drawable, ImageSpan.ALIGN_BOTTOM);
            mEntry = entry;
            mSelected = selected;
            mOriginalText = tokenText(entry.getDisplayName(), entry.getDestination());
        }

        @Override
        public CharSequence getOriginalText() {
            return mOriginalText;
        }

        @Override
        public void setOriginalText(String originalText) {
            mOriginalText = originalText;
        }

        @Override
        public RecipientEntry getEntry() {
            return mEntry;
        }

        @Override
        public CharSequence getDisplay() {
            return mEntry.getDisplayName();
        }

        @Override
        public CharSequence getValue() {
            return mEntry.getDestination();
        }

        @Override
        public long getContactId() {
            return mEntry.getContactId();
        }

        @Override
        public long getDataId() {
            return mEntry.getDataId();
        }

        @Override
        public void setSelected(boolean selected) {
            mSelected = selected;
        }

        @Override
        public boolean isSelected() {
            return mSelected;
        }

        @Override
        public Rect getBounds() {
            // The bounds set in createChip, that is, the chip's size.
            return getDrawable().getBounds();
        }

        @Override
        public void draw(Canvas canvas) {
            getDrawable().draw(canvas);
        }
    }

    /** Recipients are separated by "," or ";"; a finished one is followed by ", ". */
    static class RecipientTokenizer implements Tokenizer {
        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;
            // Moves back to just after the last ',' or ';' before the cursor, or to the start of
            // the text.
            while (i > 0 && text.charAt(i - 1) != ',' && text.charAt(i - 1) != ';') {
                i--;
            }
            // Leading spaces after a separator are not part of the token.
            while (i < cursor && text.charAt(i) == ' ') {
                i++;
            }
            return i;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            // Moves forward to the next separator or the end; the separator itself is excluded.
            while (i < text.length() && text.charAt(i) != ',' && text.charAt(i) != ';') {
                i++;
            }
            return i;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            // Appends ", " to a picked suggestion; commitTokenBefore later steps back over it.
            return text + SEPARATOR;
        }
    }
}
