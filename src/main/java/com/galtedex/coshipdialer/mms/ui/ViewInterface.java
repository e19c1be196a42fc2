package com.galtedex.coshipdialer.mms.ui;

/**
 * The ViewInterface is used by classes which are the presentation layer for a
 * message when turned into a slide show.
 */
public interface ViewInterface {
    /**
     * Resets the view to an initial state.
     */
    public void reset();

    /**
     * Shows or hides the view.
     */
    public void setVisibility(boolean visible);

    /**
     * Returns the width of the content area of the view.
     */
    public int getWidth();

    /**
     * Returns the height of the content area of the view.
     */
    public int getHeight();
}
