/*
 * Text field that inserts an emoticon at the cursor. The emoticon key is put into the text, and an
 * image span is laid over exactly those characters, so the stored text keeps the key while the
 * field shows the picture.
 */
package com.galtedex.coshipdialer.mms.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import com.galtedex.coshipdialer.mms.IconManager;
import com.galtedex.coshipdialer.mms.IconManager.Cate;
import com.galtedex.coshipdialer.mms.MessUtil;
import com.galtedex.coshipdialer.widget.StyleEditText;

public class ComposeEditText extends StyleEditText  {

	public ComposeEditText(Context context) {
		super(context);
		
	}

	public ComposeEditText(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void insertIcon2(String id , Cate cate) {
		String nailString = id ;
		// The current text is copied into a builder, because the span must be attached before
		// setText replaces the field's content.
		SpannableStringBuilder ss = new SpannableStringBuilder(getText()); // 这里获取当前输入框内容
		int Targetpos = getSelectionStart(); // 获取当前光标位置,即将插入表情的位置
		ss.insert(Targetpos, nailString); // 在Target位置加入表情文字
		// The picture is resolved from the category and key. Its bounds are then set to
		// MessUtil.getEmoWH, because the image span draws the drawable at those bounds.
		int picid = IconManager.findPicIDbyKey(cate ,  id, getContext());

		Drawable d = getResources().getDrawable(picid);
		Point p = MessUtil.getEmoWH();
		d.setBounds(0, 0, p.x, p.y);// 设定大小
		ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
		// The span covers exactly the inserted key. For example, with text "hi", the cursor at 2
		// and a 7-character key, the span covers 2 to 9, and SPAN_EXCLUSIVE_EXCLUSIVE keeps text
		// typed at either edge outside the image.
		int end = Targetpos + nailString.length(); // 当前光标的位置加上输入的表情符号长度
		ss.setSpan(span, Targetpos, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置表情图片
		setText(ss);
		// setText resets the cursor, so it is moved back to just after the inserted key.
		setSelection(end);
	}
	
}
