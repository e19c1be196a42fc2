package com.galtedex.coshipdialer.mms.transaction;

import android.content.Context;
import android.net.Uri;

import com.galtedex.coshipdialer.mms.model.SlideshowModel;
import com.galtedex.coshipdialer.mms.pdu.GenericPdu;
import com.galtedex.coshipdialer.mms.pdu.PduBody;
import com.galtedex.coshipdialer.mms.pdu.PduHeaders;
import com.galtedex.coshipdialer.mms.pdu.PduPersister;

/**
 * Loads stored multimedia messages in the background for the message lists, and keeps the
 * newest ones: the PDU and, for messages with content, their slideshow.
 */
public class PduLoaderManager extends BackgroundLoaderManager<PduLoaderManager.PduLoaded> {
	private static final int PDU_CACHE_SIZE = 50;

	public PduLoaderManager(Context context) {
		super(context, PDU_CACHE_SIZE);
	}

	/** A loaded message: its PDU, and its slideshow when it carries content. */
	public static class PduLoaded {
		public final GenericPdu mPdu;
		public final SlideshowModel mSlideshow;

		public PduLoaded(GenericPdu pdu, SlideshowModel slideshow) {
			mPdu = pdu;
			mSlideshow = slideshow;
		}
	}

	/**
	 * Loads the message at uri (from the cache when it is there) and hands it to callback on the
	 * main thread.
	 */
	public ItemLoadedFuture getPdu(Uri uri, ItemLoadedFuture.ItemLoadedCallback<PduLoaded> callback) {
		if (uri == null) {
			throw new NullPointerException();
		}
		return request(uri, callback);
	}

	@Override
	protected PduLoaded load(Uri uri) throws Exception {
		GenericPdu pdu = PduPersister.getPduPersister(mContext).load(uri);
		SlideshowModel slideshow = null;
		int type = pdu.getMessageType();
		if (type == PduHeaders.MESSAGE_TYPE_SEND_REQ || type == PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) {
			PduBody body = pdu.getBody();
			slideshow = SlideshowModel.createFromPduBody(mContext, body != null ? body : new PduBody());
		}
		return new PduLoaded(pdu, slideshow);
	}

	/** Forgets the message at uri, once it is deleted or changed. */
	public void removePdu(Uri uri) {
		if (uri != null) {
			remove(uri);
		}
	}
}
