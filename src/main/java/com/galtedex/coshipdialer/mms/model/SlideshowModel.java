package com.galtedex.coshipdialer.mms.model;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.galtedex.coshipdialer.mms.pdu.GenericPdu;
import com.galtedex.coshipdialer.mms.pdu.PduBody;
import com.galtedex.coshipdialer.mms.pdu.PduHeaders;
import com.galtedex.coshipdialer.mms.pdu.PduPart;
import com.galtedex.coshipdialer.mms.pdu.PduPersister;
import com.galtedex.coshipdialer.mms.transaction.ContentType;
import com.galtedex.coshipdialer.mms.transaction.MmsException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * The content of a multimedia message as slides, built from the parts of its body. The SMIL
 * layout part is not shown; a text joins the slide of the part before it, every other part
 * starts a slide.
 */
public class SlideshowModel extends Model implements Iterable<SlideModel> {
    private static final String TAG = "Mms/slideshow";

    private final ArrayList<SlideModel> mSlides = new ArrayList<SlideModel>();
    private final PduBody mPduBody;
    private int mTotalMessageSize;

    private SlideshowModel(PduBody body) {
        mPduBody = body;
    }

    public static SlideshowModel createFromMessageUri(Context context, Uri uri) throws MmsException {
        return createFromPduBody(context, getPduBody(context, uri));
    }

    public static SlideshowModel createFromPduBody(Context context, PduBody pb) throws MmsException {
        SlideshowModel slideshow = new SlideshowModel(pb);
        SlideModel slide = null;
        int count = pb.getPartsNum();
        for (int i = 0; i < count; i++) {
            PduPart part = pb.getPart(i);
            String contentType = part.getContentType() == null ? null : new String(part.getContentType());
            if (contentType == null || ContentType.isSmilType(contentType)) {
                continue;
            }
            MediaModel media;
            try {
                media = createMedia(context, part, contentType);
            } catch (MmsException e) {
                Log.w(TAG, "createFromPduBody: skip part " + i + ", e=" + e);
                continue;
            }
            if (slide == null || !media.isText() || slide.hasText()) {
                slide = new SlideModel();
                slideshow.add(slide);
            }
            slide.add(media);
            slideshow.mTotalMessageSize += media.getMediaSize();
        }
        return slideshow;
    }

    private static MediaModel createMedia(Context context, PduPart part, String contentType) throws MmsException {
        String src = getSrcFromContentLocation(part);
        Uri uri = part.getDataUri();
        byte[] data = part.getData();
        String tag = MediaModel.tagOf(contentType);
        if (MediaModel.TAG_VCARD.equals(tag)) {
            return data != null ? new VCardModel(context, contentType, src, data)
                    : new VCardModel(context, contentType, src, uri);
        }
        if ("notmedia".equals(tag)) {
            return data != null ? new AnyFileModel(context, contentType, src, data)
                    : new AnyFileModel(context, contentType, src, uri);
        }
        if (data != null) {
            return new MediaModel(context, tag, contentType, src, data);
        }
        if (uri == null) {
            throw new MmsException("part has neither data nor URI");
        }
        return new MediaModel(context, tag, contentType, src, uri);
    }

    /**
     * The body of the stored message at uri: a sent, outgoing or retrieved multimedia message.
     */
    public static PduBody getPduBody(Context context, Uri msg) throws MmsException {
        GenericPdu pdu = PduPersister.getPduPersister(context).load(msg);
        int type = pdu.getMessageType();
        if (type == PduHeaders.MESSAGE_TYPE_SEND_REQ || type == PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) {
            PduBody body = pdu.getBody();
            return body != null ? body : new PduBody();
        }
        throw new MmsException("Unsupported PDU type: " + type);
    }

    /**
     * True for parts that are no attachment of their own: the SMIL layout and the message text.
     */
    public static boolean isIgnoreAttachment(String contentType) {
        return ContentType.isSmilType(contentType) || ContentType.TEXT_PLAIN.equalsIgnoreCase(contentType);
    }

    /**
     * The file name of a part: the last segment of its content location, else of its name or
     * file name.
     */
    public static String getSrcFromContentLocation(PduPart part) {
        String location = part.generateLocation();
        if (location == null) {
            return null;
        }
        if (location.startsWith("cid:")) {
            return location.substring("cid:".length());
        }
        return new File(location).getName();
    }

    public void add(SlideModel slide) {
        mSlides.add(slide);
        notifyModelChanged(true);
    }

    public SlideModel get(int location) {
        return mSlides.get(location);
    }

    public int size() {
        return mSlides.size();
    }

    @Override
    public Iterator<SlideModel> iterator() {
        return Collections.unmodifiableList(mSlides).iterator();
    }

    /** The sum of the sizes of all content, in bytes. */
    public int getTotalMessageSize() {
        return mTotalMessageSize;
    }

    public PduBody getPduBody() {
        return mPduBody;
    }
}
