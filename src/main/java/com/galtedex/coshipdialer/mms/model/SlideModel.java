/*
 * Keeps a slide's pieces in insertion order, with at most one piece per tag. It updates a running
 * byte total on each add and tells observers of every change.
 */
package com.galtedex.coshipdialer.mms.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * One slide of a message: the pieces of content shown together, at most one of each kind.
 */
public class SlideModel extends Model implements Iterable<MediaModel> {
    private final ArrayList<MediaModel> mMedia = new ArrayList<MediaModel>();
    /**
     * Running total kept by add; on a replacement, the old piece's size is subtracted and the new
     * one's is added.
     */
    private int mSlideSize;

    /**
     * Adds the content, replacing any piece of the same kind.
     */
    public void add(MediaModel media) {
        // A null piece is ignored, and observers are not told.
        if (media == null) {
            return;
        }
        for (int i = 0; i < mMedia.size(); i++) {
            MediaModel old = mMedia.get(i);
            // Pieces with a null tag never match, so each such piece is appended rather than
            // replacing another.
            if (old.getTag() != null && old.getTag().equals(media.getTag())) {
                mSlideSize -= old.getMediaSize();
                mMedia.set(i, media);
                // For example, replacing a 300-byte text with a 120-byte one turns a 1000-byte
                // slide into 820 bytes.
                mSlideSize += media.getMediaSize();
                notifyModelChanged(true);
                return;
            }
        }
        mMedia.add(media);
        mSlideSize += media.getMediaSize();
        notifyModelChanged(true);
    }

    public MediaModel get(int location) {
        return mMedia.get(location);
    }

    public int size() {
        return mMedia.size();
    }

    public boolean isEmpty() {
        return mMedia.isEmpty();
    }

    @Override
    public Iterator<MediaModel> iterator() {
        // A read-only view, so remove on the iterator throws UnsupportedOperationException and the
        // size total cannot drift.
        return Collections.unmodifiableList(mMedia).iterator();
    }

    /** The sum of the sizes of its pieces, in bytes. */
    public int getSlideSize() {
        return mSlideSize;
    }

    private MediaModel find(String tag) {
        // Returns the first piece with the tag; add keeps each non-null tag to a single piece.
        for (MediaModel media : mMedia) {
            if (tag.equals(media.getTag())) {
                return media;
            }
        }
        return null;
    }

    public boolean hasText() {
        return find(MediaModel.TAG_TEXT) != null;
    }

    public boolean hasImage() {
        return find(MediaModel.TAG_IMAGE) != null;
    }

    public boolean hasAudio() {
        return find(MediaModel.TAG_AUDIO) != null;
    }

    public boolean hasVideo() {
        return find(MediaModel.TAG_VIDEO) != null;
    }

    public boolean hasVcard() {
        return find(MediaModel.TAG_VCARD) != null;
    }

    public MediaModel getText() {
        return find(MediaModel.TAG_TEXT);
    }

    public MediaModel getImage() {
        return find(MediaModel.TAG_IMAGE);
    }
}
