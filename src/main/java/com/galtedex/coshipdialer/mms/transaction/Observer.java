package com.galtedex.coshipdialer.mms.transaction;

/**
 * Is told when an Observable it is attached to changes state.
 */
public interface Observer {
	void update(Observable observable);
}
