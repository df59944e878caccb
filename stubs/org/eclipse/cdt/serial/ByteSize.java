/*
 * Replacement for org.eclipse.cdt.serial.ByteSize, which no registry serves.
 */
package org.eclipse.cdt.serial;

public enum ByteSize {
	B5(5), B6(6), B7(7), B8(8);

	private final int size;

	ByteSize(int size) {
		this.size = size;
	}

	public int getSize() {
		return size;
	}

	public static ByteSize getDefault() {
		return B8;
	}
}
