/*
 * Keeps a PDU's parts in an ArrayList in wire order; both add methods reject null, so PduComposer
 * can walk the parts without null checks.
 */
package com.galtedex.coshipdialer.mms.pdu;

import java.util.ArrayList;

/**
 * The parts of a multipart MMS body, in order.
 */
public class PduBody {
    private final ArrayList<PduPart> mParts = new ArrayList<PduPart>();

    public boolean addPart(PduPart part) {
        if (part == null) {
            throw new NullPointerException();
        }
        return mParts.add(part);
    }

    public void addPart(int index, PduPart part) {
        if (part == null) {
            throw new NullPointerException();
        }
        mParts.add(index, part);
    }

    public PduPart removePart(int index) {
        // The indexed calls throw IndexOutOfBoundsException from the list for an index outside 0
        // to getPartsNum() - 1.
        return mParts.remove(index);
    }

    public PduPart getPart(int index) {
        return mParts.get(index);
    }

    public int getPartIndex(PduPart part) {
        // Matches by equals; -1 when the part is not in the body.
        return mParts.indexOf(part);
    }

    public int getPartsNum() {
        return mParts.size();
    }
}
