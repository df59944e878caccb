/*
 * Why a view must redraw: new data arrived, or a reset.
 */
package com.ti.uia.host.servicesframework;

public enum EnumReasonForRefresh {
	NEW_DATA,
	RESET
}
