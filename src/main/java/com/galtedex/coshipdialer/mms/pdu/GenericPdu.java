/*
 * Holds one MMS PDU as a header map plus an optional body. Every header accessor is a thin call
 * into the shared PduHeaders by field code, so the map is the only header state, and subclasses
 * add their kinds' fields through the same protected reference. The message-type constructor
 * stamps the type and the current MMS version, so a new PDU can go straight to PduComposer. The
 * package-private constructor adopts a map already filled elsewhere.
 */
package com.galtedex.coshipdialer.mms.pdu;

/**
 * An MMS PDU: its header fields and, for the message kinds that carry content (send-req,
 * retrieve-conf), its multipart body.
 */
public class GenericPdu {
    /**
     * Protected so subclasses read and write this same map; it is never replaced after
     * construction.
     */
    protected final PduHeaders mPduHeaders;
    /**
     * Null until setBody is called; PduComposer then writes a multipart.mixed type with zero
     * parts.
     */
    private PduBody mBody;

    public GenericPdu() {
        mPduHeaders = new PduHeaders();
    }

    public GenericPdu(int messageType) {
        this();
        setMessageType(messageType);
        setMmsVersion(PduHeaders.CURRENT_MMS_VERSION);
    }

    /**
     * Keeps the given map itself, so later changes made through this PDU also show in the caller's
     * map.
     */
    GenericPdu(PduHeaders headers) {
        mPduHeaders = headers;
    }

    public PduHeaders getPduHeaders() {
        return mPduHeaders;
    }

    /** One of the PduHeaders.MESSAGE_TYPE_ values (128 to 136). */
    public int getMessageType() {
        // getOctet gives 0 for an absent field, so 0 here means no type was set.
        return mPduHeaders.getOctet(PduHeaders.MESSAGE_TYPE);
    }

    public void setMessageType(int value) {
        mPduHeaders.setOctet(value, PduHeaders.MESSAGE_TYPE);
    }

    public int getMmsVersion() {
        return mPduHeaders.getOctet(PduHeaders.MMS_VERSION);
    }

    public void setMmsVersion(int value) {
        mPduHeaders.setOctet(value, PduHeaders.MMS_VERSION);
    }

    public EncodedStringValue getFrom() {
        return mPduHeaders.getEncodedStringValue(PduHeaders.FROM);
    }

    public void setFrom(EncodedStringValue value) {
        mPduHeaders.setEncodedStringValue(value, PduHeaders.FROM);
    }

    public EncodedStringValue[] getTo() {
        // Returns a fresh array on each call, so adding to it changes nothing; to add a recipient
        // use addTo.
        return mPduHeaders.getEncodedStringValues(PduHeaders.TO);
    }

    public void addTo(EncodedStringValue value) {
        // The first append turns a single stored To value into a list that holds it and the new
        // one.
        mPduHeaders.appendEncodedStringValue(value, PduHeaders.TO);
    }

    public EncodedStringValue getSubject() {
        return mPduHeaders.getEncodedStringValue(PduHeaders.SUBJECT);
    }

    public void setSubject(EncodedStringValue value) {
        mPduHeaders.setEncodedStringValue(value, PduHeaders.SUBJECT);
    }

    public byte[] getTransactionId() {
        return mPduHeaders.getTextString(PduHeaders.TRANSACTION_ID);
    }

    public void setTransactionId(byte[] value) {
        mPduHeaders.setTextString(value, PduHeaders.TRANSACTION_ID);
    }

    public byte[] getMessageId() {
        return mPduHeaders.getTextString(PduHeaders.MESSAGE_ID);
    }

    public void setMessageId(byte[] value) {
        mPduHeaders.setTextString(value, PduHeaders.MESSAGE_ID);
    }

    /** Seconds since 1970, or -1. */
    public long getDate() {
        return mPduHeaders.getLongInteger(PduHeaders.DATE);
    }

    public void setDate(long value) {
        mPduHeaders.setLongInteger(value, PduHeaders.DATE);
    }

    public int getResponseStatus() {
        return mPduHeaders.getOctet(PduHeaders.RESPONSE_STATUS);
    }

    public int getRetrieveStatus() {
        return mPduHeaders.getOctet(PduHeaders.RETRIEVE_STATUS);
    }

    public int getStatus() {
        return mPduHeaders.getOctet(PduHeaders.STATUS);
    }

    public void setStatus(int value) {
        mPduHeaders.setOctet(value, PduHeaders.STATUS);
    }

    public PduBody getBody() {
        return mBody;
    }

    public void setBody(PduBody body) {
        mBody = body;
    }
}
