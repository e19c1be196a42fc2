package com.galtedex.coshipdialer.callback;

/**
 * onApplicationChanged: the server no longer accepts this version. onApplicationNew: a newer
 * version is offered. onAdvertisementChanged: a new advert pack was unpacked.
 */
interface IAppUpdateCallback {
	void onApplicationChanged();
	void onApplicationNew();
	void onAdvertisementChanged();
}
