package com.galtedex.coshipdialer.mms.ui;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Map;

/**
 * Slide presenter contract. As a ViewInterface it also must reset, show or hide itself and report
 * its content size. Content setters take a name for the content. Visibility is set by separate
 * methods. setVideoVisibility plays the Uri given earlier to setVideo, so setVideo must come
 * first. setAudio takes the Uri before the name, unlike the other setters.
 */
public interface SlideViewInterface extends ViewInterface {

    /**
     * Specifies text to display on a slide.
     *
     * @param name The name of the content
     * @param text The string to display
     */
    public void setText(String name, String text);

    /**
     * Displays an image on a slide.
     *
     * @param name The name of the content
     * @param bitmap A bitmap to display
     */
    public void setImage(String name, Bitmap bitmap);

    /**
     * Shows or hides the image on a slide.
     *
     * @param visible true to make the image visible
     */
    public void setImageVisibility(boolean visible);

    /**
     * Specifies a video to play on a slide.
     *
     * @param name The name of the content
     * @param video The uri of the video to display
     */
    public void setVideo(String name, Uri video);

    /**
     * Displays a thumbnail of video on a slide.
     *
     * @param name The name of the content
     * @param bitmap A bitmap to display
     */
    public void setVideoThumbnail(String name, Bitmap bitmap);

    /**
     * Shows or hides the video on a slide. The Uri set with the setVideo method
     * will be used.
     *
     * @param visible true to make the video visible
     */
    public void setVideoVisibility(boolean visible);

    /**
     * Shows or hides the text on a slide.
     *
     * @param visible true to make the text visible
     */
    public void setTextVisibility(boolean visible);

    /**
     * Starts playing the video.
     */
    public void startVideo();

    /**
     * Pause playing the video.
     */
    public void pauseVideo();

    /**
     * Seek to the given time in the video
     */
    public void seekVideo(int time);

    /**
     * Stops playing the video.
     */
    public void stopVideo();

    /**
     * Sets the audio of a slide.
     *
     * @param audio The uri of the audio
     * @param name The name of the content
     * @param extras Extra parameters to control the audio
     */
    public void setAudio(Uri audio, String name, Map<String, ?> extras);

    /**
     * Stops playing the audio.
     */
    public void stopAudio();

    /**
     * Starts the audio.
     */
    public void startAudio();

    /**
     * Pauses the audio.
     */
    public void pauseAudio();

    /**
     * Seek to the given time in the audio.
     */
    public void seekAudio(int time);

    /**
     * Specifies how to display an image in the rectangle
     */
    public void setImageRegionFit(String fit);
}
