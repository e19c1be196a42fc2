package com.galtedex.coshipdialer.phone.compatibility;

/**
 * Receives scaling steps from a CompatibilityScaleGestureDetector; onScale is the only callback,
 * so there are no begin or end events.
 */
public interface CompatibilityScaleGestureListener {
    /**
     * Responds to scaling events for a gesture in progress.
     * Reported by pointer motion.
     *
     * @param detector The detector reporting the event - use this to
     *          retrieve extended info about event state.
     * @return Whether or not the detector should consider this event
     *          as handled. If an event was not handled, the detector
     *          will continue to accumulate movement until an event is
     *          handled. This can be useful if an application, for example,
     *          only wants to update scaling factors if the change is
     *          greater than 0.01.
     */
    abstract boolean onScale(CompatibilityScaleGestureDetector detector);
}
