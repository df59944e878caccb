/*
 * Outcome of the five-argument sendCmd: sent or failed.
 */
package com.ti.uia.host.servicesframework;

public enum EnumSendCmdReturnCodes {
	OK,
	FAILED
}
