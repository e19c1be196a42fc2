package com.galtedex.coshipdialer.mms.model;

/**
 * Callback for objects that react when a model they watch changes.
 */
public interface IModelChangedObserver {

    /**
     * Called when a model is changed.
     * 
     * @param model the model which has changed
     * @param dataChanged true if the change is caused by the data being changed;
     *                    false otherwise
     */
    void onModelChanged(final Model model, final boolean dataChanged);
}
