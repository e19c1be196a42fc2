package com.galtedex.coshipdialer.contacts.editor;

/** The choices of the photo popup: take, pick or reset a picture. */
public class PhotoActionPopup {

    /** One choice: the id the click handler switches on, and the text the list shows. */
    public static final class ChoiceListItem {
        private final int mId;
        private final String mCaption;

        public ChoiceListItem(int id, String caption) {
            mId = id;
            mCaption = caption;
        }

        @Override
        public String toString() {
            return mCaption;
        }

        public int getId() {
            return mId;
        }
    }
}
