/*
 * Adds the notification fields (content location, expiry, size, class, delivery report) on top of
 * the header map that GenericPdu holds. The public constructor stamps type 0x82 and the current
 * version.
 */
package com.galtedex.coshipdialer.mms.pdu;

/**
 * M-Notification.ind: the MMSC announces a message waiting for download at its content
 * location.
 */
public class NotificationInd extends GenericPdu {

    public NotificationInd() {
        super(PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND);
    }

    /**
     * Adopts an already filled header map without setting a type or version.
     */
    NotificationInd(PduHeaders headers) {
        super(headers);
    }

    public byte[] getContentLocation() {
        return mPduHeaders.getTextString(PduHeaders.CONTENT_LOCATION);
    }

    public void setContentLocation(byte[] value) {
        mPduHeaders.setTextString(value, PduHeaders.CONTENT_LOCATION);
    }

    /** When the message expires on the MMSC, in seconds since 1970; -1 when not given. */
    public long getExpiry() {
        return mPduHeaders.getLongInteger(PduHeaders.EXPIRY);
    }

    public void setExpiry(long value) {
        mPduHeaders.setLongInteger(value, PduHeaders.EXPIRY);
    }

    public long getMessageSize() {
        // -1 when the field is absent.
        return mPduHeaders.getLongInteger(PduHeaders.MESSAGE_SIZE);
    }

    public void setMessageSize(long value) {
        mPduHeaders.setLongInteger(value, PduHeaders.MESSAGE_SIZE);
    }

    public byte[] getMessageClass() {
        // Raw text bytes; PduComposer maps the four standard class names to single octets when it
        // writes this field.
        return mPduHeaders.getTextString(PduHeaders.MESSAGE_CLASS);
    }

    public void setMessageClass(byte[] value) {
        mPduHeaders.setTextString(value, PduHeaders.MESSAGE_CLASS);
    }

    public int getDeliveryReport() {
        // 0 when the field is absent.
        return mPduHeaders.getOctet(PduHeaders.DELIVERY_REPORT);
    }
}
