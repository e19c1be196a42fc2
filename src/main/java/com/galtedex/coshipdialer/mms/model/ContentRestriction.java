package com.galtedex.coshipdialer.mms.model;

import android.content.ContentResolver;

import com.galtedex.coshipdialer.mms.transaction.ContentRestrictionException;

/**
 * content restriction inferface. Any restriction should implement the
 * interface. which will be used to check the content according to those
 * constraints before adding content to a model.
 *  that content restriction include:
 * <ul>
 * <li>check whether the message size exceeded;</li>
 * <li>check content type of image, audio and video which can be added;</li>
 * <li>check the resolution of picture;</li>
 * </ul>
 */
public interface ContentRestriction {
    
    /**
     * Check the message size if was exceeded after add the attachment protected
     * by the content restriction
     * 
     * @param currentMessageSize the current size of the message
     * @param increaseSize the size of the attachment which will be added to the
     *            message
     * @param cr the content resolver
     * @throws ContentRestrictionException when message size exceeded or other
     *             error happened
     */
    void checkMessageSize(final int currentMessageSize,
            final int increaseSize, final ContentResolver cr)
            throws ContentRestrictionException;

    /**
     * Check whether the content type of picture is supported by this content
     * restriction
     * 
     * @param contentType the content type of picture file
     * @throws ContentRestrictionException if the given content type is not
     *             supported by this restriction
     */
    void checkImageContentType(final String contentType)
            throws ContentRestrictionException;

    /**
     * Check whether the resolution of picture is supported by this content
     * restriction
     * 
     * @param widthLimit the width limit of picture
     * @param heightLimit the height limit which supported
     * @throws ContentRestrictionException if the resolution is not supported
     *             by this restriction
     */
    void checkResolution(final int widthLimit, final int heightLimit)
            throws ContentRestrictionException;

    /**
     * Check whether the content type of audio is supported by this content
     * restriction
     * 
     * @param contentType the content type of audio file
     * @throws ContentRestrictionException if the given content type is not
     *             supported by this restriction
     */
    void checkAudioContentType(final String contentType)
            throws ContentRestrictionException;

    /**
     * Check whether the content type of video is supported by this content
     * restriction
     * 
     * @param contentType the content type of video file
     * @throws ContentRestrictionException if the given content type is not
     *             supported by this restriction
     */
    void checkVideoContentType(final String contentType)
            throws ContentRestrictionException;
    
}
