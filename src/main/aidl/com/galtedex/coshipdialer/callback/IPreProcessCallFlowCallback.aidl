package com.galtedex.coshipdialer.callback;

/**
 * States of INetService.callPhoneIntelligent, told before the call is placed: 0 the call goes
 * app-to-app; 1 the callee has no account, 2 the callee is offline, 3 the callee's network is
 * poor or could not be asked (1 to 3: the call goes through the phone gateway); below 0 the call
 * cannot be made.
 */
interface IPreProcessCallFlowCallback {
	void onPreProcessCallFlowStateChanged(int nState);
}
