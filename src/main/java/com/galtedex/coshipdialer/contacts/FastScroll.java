/*
 * A vertical index bar draws a column of section characters and jumps a contacts ListView to where
 * the touched character's rows begin. initFastchars picks the character set, then counts rows per
 * leading character through content-resolver queries to fill charssSelection with list positions.
 * onDraw records each character's baseline in charssBottom, which getTouchCharIndex later uses to
 * map a touch Y to an index. The list's scroll listener feeds the first visible item's section
 * back as scroolIndex, so the bar highlights the current section whenever no touch preview is
 * showing. Attached instances sit in the static allFastScroll list so callBackRefresh can restyle
 * them together.
 */
package com.galtedex.coshipdialer.contacts;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.utils.ResourceHelp;
import com.galtedex.coshipdialer.widget.StyleTextView;

import java.util.LinkedList;

public class FastScroll extends View {
    private static final String CHARSS3 = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String CHARSS4 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
    public static final int INIT_OFFERTIME = 1000;
    
    /**
     * Static, so every instance shares it; this class only ever sets it to true, in initFastchars.
     */
    public static boolean numberAtLast = false;        //数字字母的标志   true：在字母之后   false:在字母之前
    
    /**
     * The constructor overwrites both defaults from string resources. initChars and initFastchars
     * compare charss against these fields by reference, so charss must always be assigned one of
     * the four fields themselves, never a copy.
     */
    private String CHARSS1 = "*#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private String CHARSS2 = "*ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
    private Paint paint = new Paint();
    private TextView charTextView;
    private ListView contactsListView;
    private int charssSize;        // 字母表的size
    int backAlpha;                // 背景颜色值
    int touch_state = MotionEvent.ACTION_UP;
    int touchIndex = 0;            // 触摸坐标对应的索引
    int scroolIndex = 0;        // 滑动坐标对应的索引
    String lastTouchChar = "";    // 上次触摸到了哪个字母
    private String charss = CHARSS1;

    /**
     * Both arrays are reallocated by initChars to the length of charss. charssBottom is filled
     * only by onDraw, so a touch before the first draw sees all zeros.
     */
    private float charssBottom[] = new float[CHARSS1.length()];        // 字母的位置
    private int charssSelection[] = new int[CHARSS1.length()];                // 对应字母的起始position

    public static final LinkedList<FastScroll> allFastScroll = new LinkedList<FastScroll>();

    /**
     * Clears both highlight indexes back to the first character and redraws on the handler's
     * thread; initFastchars posts it before and after rebuilding the positions.
     */
    private Handler refeshHandler = new Handler() {
        public void handleMessage(Message msg) {
                touchIndex = scroolIndex = 0;
                invalidate();
        }
    };
    
    boolean isDeleted = false;
    
    int colorSelect;

    public FastScroll(Context context, AttributeSet attributeset, int defStyle) {
        super(context, attributeset, defStyle);

        // Text size scales with screen density, e.g. density 2.0 gives 26px.
        paint.setTextSize(13 * getContext().getResources().getDisplayMetrics().density);
        colorSelect = Color.RED;
        CHARSS1 = getResources().getString(R.string.chars1);
        CHARSS2 = getResources().getString(R.string.chars2);
        
        initStyle();
    }
    
    public void setCharTextView(TextView charTextView) {
        this.charTextView = charTextView;
    }

    public FastScroll(Context context) {
        this(context, null);
    }

    public FastScroll(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // 重置触摸状态并隐藏字母提示
    public void reset() {
        touch_state = MotionEvent.ACTION_UP;
        // setCharTextView must have been called first, otherwise charTextView is null here.
        charTextView.setVisibility(View.GONE);

        invalidate();
    }

    /**
     * 触摸事件处理
     */
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        touch_state = event.getAction();

        switch (touch_state) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            // Down and move both jump the list and show the preview. A visible preview makes
            // onDraw highlight touchIndex rather than the scroll-driven scroolIndex.
            int i_readPos = getTouchCharIndex(event.getY());
            contactsListView.setSelection(charssSelection[i_readPos]);
            MainActivity.hideInput(contactsListView);
            charTextView.setText(Character.valueOf(charss.charAt(i_readPos)).toString());
            charTextView.setVisibility(View.VISIBLE);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            charTextView.setVisibility(View.GONE);
            break;
        default:
            break;
        }

        invalidate();
        return true;
    }
    

    /**
     * With height 280 and 28 characters the baselines are 7.5, 17.5, 27.5 and so on, so Y=20 falls
     * between entries 1 and 2 and gives index 2. A Y above the first baseline gives 0 and one
     * below the last gives the last index. A Y exactly on a baseline matches no branch and returns
     * the previous touchIndex.
     */
    private int getTouchCharIndex(float touchY) {
        for (int index = 1; index < charssBottom.length; index++) {
            if (touchY < charssBottom[0]) {
                touchIndex = 0;
                break;
            }
            if (touchY < charssBottom[index] && touchY > charssBottom[index - 1]) {
                touchIndex = index;
                break;
            }
        }
        if (touchY > charssBottom[charssBottom.length - 1]) {
            touchIndex = charssBottom.length - 1;
        }
        return touchIndex;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        for (int index = 0; index < charssSize; index++) {
            // Once the preview is hidden, the highlight follows the list's scroll position instead
            // of the last touch.
            touchIndex = charTextView.getVisibility() == GONE ? scroolIndex : touchIndex;
            // 焦点项显示为选中色，其余字母使用 fast_scroll_color
            paint.setColor(index == touchIndex ? colorSelect :  ResourceHelp.getColor(R.color.fast_scroll_color));
            String singleChar = Character.toString(charss.charAt(index)).toUpperCase();
            float x = paint.measureText(singleChar);
            // Each character gets an equal slot with its baseline three quarters of the way down.
            // For example, 280px over 28 characters gives 10px slots and index 0 at 7.5.
            charssBottom[index] = (index + 0.75f) * getHeight() / charssSize;

            // Subtracting the measured width centres each character horizontally.
            canvas.drawText(singleChar, (getWidth() - x) / 2, charssBottom[index], paint);
        }

    }

    public void setContactsListView(final ListView contactsListView) {
        this.contactsListView = contactsListView;

        // This replaces any scroll listener already set on the list.
        contactsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL ) {
                    MainActivity.hideInput(contactsListView);
                }
                
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // The adapter's getItem must return the section String for each row. indexOf gives
                // -1 when the section is not in charss, and then no character is highlighted.
                String mCharacter = (String)view.getAdapter().getItem(firstVisibleItem);
                
                scroolIndex = charss.indexOf(mCharacter);
                invalidate();
            }
        });
    }
    
    public boolean isNumberAtLast() {
        return numberAtLast;
    }


    /**
     * 
     * Description:
     * <p>
     * <li>@param hasOff 数字的标记是否在语言中
     * <li>@return void
     */
    private void initChars(boolean hasOff){
        // hasOff selects the resource-loaded sets CHARSS1/CHARSS2, otherwise the built-in ones.
        // numberAtLast picks the variant with '#' last.
        if(hasOff){
            charss = numberAtLast ? CHARSS2 : CHARSS1;
        } else {
            charss = numberAtLast ? CHARSS4 : CHARSS3;
        }
        charssBottom = new float[charss.length()];
        charssSelection = new int[charss.length()];
        charssSize = charss.length();
    }
    
    /**
     * 
     * Description:
     * <p>构建按首字母计数的查询条件
     * <li>@param selectUri
     * <li>@param selection1
     * <li>@return 查询条件
     */
    private String initSelection(Uri selectUri,String selection1){
        // Row counts with key < X give the position where X's rows begin in a list sorted by that
        // key. The probe query with "Z" checks that the label column is queryable. Any exception
        // switches the selection to ContactsMain.SORT_KEY, and Data.CONTENT_URI always uses
        // sort_key.
        String selection =  (selection1 != null ? selection1 + " and " : "") + ContactsMain.PHONEBOOK_LABEL_PRIMARY + " <?";
        if (selectUri.toString().equals(Data.CONTENT_URI.toString())) {
            selection = "sort_key <?";
        }
        try {
            Cursor mCountCursor = getContext().getContentResolver().query(selectUri, new String[] { Phone._ID }, selection, new String[] { "Z" }, null);
            mCountCursor.close();
        } catch (Exception e) {
            selection = (selection1 != null ? selection1 + " and " : "") + ContactsMain.SORT_KEY + " <?";
            if (selectUri.toString().equals(Data.CONTENT_URI.toString())) {
                selection = "sort_key <?";
            }
        }
        return selection;
    }

    /**
     * 初始化字母表 主要适用于第一次加载 和 增加 了新联系人之后 重新构建字母表
     */
    public void initFastchars(Cursor mContactCursor, int indexOff, Uri selectUri,String selection1) {
        // initChars resets the arrays and the first post resets the highlight before any counting
        // starts.
        String selection = initSelection(selectUri, selection1);
        initChars(indexOff > 0);
        refeshHandler.sendEmptyMessage(0);

        if (mContactCursor.getCount() > 0) {
            if (mContactCursor.moveToLast()) {
                // Column 1 of the sorted cursor's last row decides where digits and symbols sort.
                String lastName = mContactCursor.getString(1);
                if (null != lastName && lastName.length() > 0) {
                    // A last name whose first character is below 'A' (a digit or symbol) moves '#'
                    // to the end of the bar and sets the shared numberAtLast.
                    if (lastName.charAt(0) < 'A') {
                        numberAtLast = true;
                        // charss is swapped without reallocating the arrays, which assumes the
                        // swapped set has the same length.
                        charss = indexOff > 0 ? CHARSS2: CHARSS4;
                    } 
                }
            }
        }
        
        // Positions are computed as count - scroolOff. Starting at -indexOff shifts everything
        // down past the indexOff leading rows. With '#' last, the rows below "A" are also
        // subtracted. Example: indexOff 2, 5 such rows and 100 rows in all give scroolOff 3, so
        // '#' maps to 97.
        int scroolOff = -indexOff;
        // 如果数字在后面
        if ( charss == CHARSS2 || charss == CHARSS4) {
            Cursor mCountCursor = getContext().getContentResolver().query(
                    selectUri, new String[] { Phone._ID }, selection, 
                    new String[] { "A" }, null);
            
            scroolOff += mCountCursor.getCount();
            mCountCursor.close();
            
            charssSelection[charssSelection.length - 1] = mContactCursor.getCount() - scroolOff;
        }
        
        // 如果有#,记录起始位置
        if ( charss == CHARSS1||charss == CHARSS2) {
            // A leading '#' starts right after the indexOff leading rows.
            charssSelection[1] = indexOff;
        }

        // 只查询中间的字母项，首尾的特殊项已单独设置
        int firstCharPos = charss == CHARSS1 || charss == CHARSS2 ? 2 : 1;
        int lastChar = charss == CHARSS1 || charss == CHARSS3 ? charss
                .length() : charss.length() - 1;
        charssSelection[0] = 0;
        // isDeleted ends the query loop early once the view has left its window.
        for (int index = firstCharPos; index < lastChar&&!isDeleted; index++) {
            String firstChar = Character.valueOf(charss.charAt(index)).toString().toUpperCase();
            Cursor mCountCursor = getContext().getContentResolver().query(selectUri, 
                    new String[] { Phone._ID }, 
                    selection, new String[] {  firstChar }, null);
            if (null != mCountCursor) {
                charssSelection[index] = mCountCursor.getCount() - scroolOff;
            }
            mCountCursor.close();
        }
        // The second post redraws the bar with the rebuilt positions.
        refeshHandler.sendEmptyMessage(0);
    }
    
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isDeleted = false;
        // Attaching and detaching keep allFastScroll limited to views currently in a window.
        allFastScroll.add(this);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isDeleted = true;
        allFastScroll.remove(this);
    }
    
    /**
     * Walks every attached bar, reapplies the shared typeface and calls invalidate, so it belongs
     * on the UI thread.
     */
    public static void callBackRefresh(){
        for (FastScroll fastScroll : allFastScroll){
             fastScroll.initStyle();
            fastScroll.invalidate(); 
        }
    }
    
    private void initStyle(){
        // Uses the static typeface held by StyleTextView, so callBackRefresh can pick up a change
        // to it.
        paint.setTypeface(StyleTextView.mTypeface);

    }
}
