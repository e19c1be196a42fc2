package com.galtedex.coshipdialer.utils;

/**
 * The last call with a number, as Utils.getLastCallLog reads it from the call log: its type
 * (CallLog.Calls types), when it was as display text, how long it lasted in seconds, and whether
 * it was a free (net) call.
 */
public class CallLogUtils {
	private int type;
	private String callLog;
	private long duration;
	private boolean isnetcall;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getCallLog() {
		return callLog;
	}

	public void setCallLog(String callLog) {
		this.callLog = callLog;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public boolean isIsnetcall() {
		return isnetcall;
	}

	public void setIsnetcall(boolean isnetcall) {
		this.isnetcall = isnetcall;
	}
}
