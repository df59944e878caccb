package com.ti.uia.host.servicesframework;

/**
 * NORAML sends a command and waits for its ack, ACK_ONLY waits for an ack outside the send window,
 * SEND_ONLY sends without waiting.
 */
public enum EnumCmdType {
	NORAML,
	ACK_ONLY,
	SEND_ONLY
}
