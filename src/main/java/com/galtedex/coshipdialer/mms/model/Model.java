package com.galtedex.coshipdialer.mms.model;

import java.util.ArrayList;

/**
 * Base of the message models: keeps the observers to tell when the model changes.
 */
public class Model {
    protected final ArrayList<IModelChangedObserver> mModelChangedObservers =
            new ArrayList<IModelChangedObserver>();

    public void registerModelChangedObserver(IModelChangedObserver observer) {
        synchronized (mModelChangedObservers) {
            if (!mModelChangedObservers.contains(observer)) {
                mModelChangedObservers.add(observer);
            }
        }
    }

    public void unregisterModelChangedObserver(IModelChangedObserver observer) {
        synchronized (mModelChangedObservers) {
            mModelChangedObservers.remove(observer);
        }
    }

    public void unregisterAllModelChangedObservers() {
        synchronized (mModelChangedObservers) {
            mModelChangedObservers.clear();
        }
    }

    /**
     * @param dataChanged true when the content changed, false for a change of state only
     */
    protected void notifyModelChanged(boolean dataChanged) {
        IModelChangedObserver[] observers;
        synchronized (mModelChangedObservers) {
            observers = mModelChangedObservers.toArray(new IModelChangedObserver[mModelChangedObservers.size()]);
        }
        for (IModelChangedObserver observer : observers) {
            observer.onModelChanged(this, dataChanged);
        }
    }
}
