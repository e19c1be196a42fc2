package com.galtedex.coshipdialer.mms.transaction;

import java.util.ArrayList;

/**
 * Something whose state changes others wait for, such as a running transaction. Observers are
 * told on the thread that makes the change.
 */
public abstract class Observable {
	private final ArrayList<Observer> mObservers = new ArrayList<Observer>();

	public void attach(Observer observer) {
		synchronized (mObservers) {
			if (!mObservers.contains(observer)) {
				mObservers.add(observer);
			}
		}
	}

	public void detach(Observer observer) {
		synchronized (mObservers) {
			mObservers.remove(observer);
		}
	}

	/**
	 * Tells every attached observer. An observer may detach itself while being told.
	 */
	public void notifyObservers() {
		Observer[] observers;
		synchronized (mObservers) {
			observers = mObservers.toArray(new Observer[mObservers.size()]);
		}
		for (Observer observer : observers) {
			observer.update(this);
		}
	}
}
