/*
 * Copies received transport bytes into a file through a buffer, so bytes may stay in memory until
 * flush or close. Write failures reach the caller as IOException, while flush and close failures
 * go only to the trace log.
 */
package com.ti.uia.host.transport;

import com.ti.uia.host.util.UIATrace;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Writes the bytes a transport receives to a file.
 */
public class TransportCapture {

	private OutputStream out;

	public TransportCapture(String fileName)
	{
		try {
			out = new BufferedOutputStream(new FileOutputStream(fileName));
		} catch (FileNotFoundException e) {
			// Wrapped unchecked so the constructor declares no exception, while the cause still
			// says why the file could not be opened.
			throw new UncheckedIOException(e);
		}
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
	}

	public void write(byte b) throws IOException
	{
		out.write(b);
	}

	public void flush()
	{
		try {
			out.flush();
		} catch (IOException e) {
			// UIATrace prints this only when uia.trace is 1 or more, so by default a failed flush
			// leaves no trace.
			UIATrace.logString(e.getMessage());
		}
	}

	public void close()
	{
		try {
			out.close();
		} catch (IOException e) {
			UIATrace.logString(e.getMessage());
		}
	}
}
