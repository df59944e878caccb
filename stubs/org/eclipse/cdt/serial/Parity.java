/*
 * Replacement for org.eclipse.cdt.serial.Parity, which no registry serves.
 */
package org.eclipse.cdt.serial;

public enum Parity {
	None, Odd, Even;

	public static Parity getDefault() {
		return None;
	}
}
