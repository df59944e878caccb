/*
 * Replacement for org.eclipse.cdt.serial.StopBits, which no registry serves.
 */
package org.eclipse.cdt.serial;

public enum StopBits {
	S1, S2;

	public static StopBits getDefault() {
		return S1;
	}
}
