package com.galtedex.coshipdialer.mms.transaction;

/**
 * Sends one composed message to its recipients: through the SIM, or as a network message.
 */
public interface MessageSender {
	/**
	 * Stores the message in its outbox and hands it on for sending.
	 *
	 * @param token the thread the message belongs to
	 * @return false when nothing could be handed on
	 */
	boolean sendMessage(long token) throws MmsException;

	/**
	 * Gives the ';'-separated recipients, for senders that take them after they are made.
	 */
	void setRecipients(String semiSepRecipients);
}
