package com.galtedex.coshipdialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galtedex.coshipdialer.utils.PhotoLoder;

import java.util.LinkedList;

/**
 * The round head picture of a company (service) account, loaded through the PhotoLoder shared
 * with ContactHeadImage.
 */
public class CompanyHeadImage extends ImageView {
	private final static LinkedList<CompanyHeadImage> allCompanyHeadImage = new LinkedList<CompanyHeadImage>();

	private boolean bound = false;
	private long companyId;
	private int position;

	public CompanyHeadImage(Context context) {
		this(context, null);
	}

	public CompanyHeadImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CompanyHeadImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ContactHeadImage.getPhotoLoder(context);
	}

	/**
	 * Shows the account's picture; position picks the default head shown until it is loaded, or
	 * when the account has none.
	 */
	public void setCompanyId(long companyId, int position) {
		this.bound = true;
		this.companyId = companyId;
		this.position = position;
		setImageBitmap(PhotoLoder.getDefaultHead(position));
		ContactHeadImage.getPhotoLoder(getContext()).loadCompanyBitmap(this, companyId, position);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		allCompanyHeadImage.add(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		allCompanyHeadImage.remove(this);
	}

	/**
	 * The cached company pictures were freed: the attached heads fall back to their default head,
	 * so none draws a freed picture.
	 */
	public static void onDestroy() {
		for (CompanyHeadImage head : allCompanyHeadImage) {
			if (head.bound) {
				head.setImageBitmap(PhotoLoder.getDefaultHead(head.position));
			}
		}
	}

	/** The style changed: the pictures are loaded again. */
	public static void callBackRefresh() {
		for (CompanyHeadImage head : allCompanyHeadImage) {
			if (head.bound) {
				head.setCompanyId(head.companyId, head.position);
			}
		}
	}
}
