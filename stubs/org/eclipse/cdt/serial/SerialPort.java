/*
 * Replacement for org.eclipse.cdt.serial.SerialPort, which no registry serves: the members that
 * UARTTransport calls, handing the work to com.fazecast:jSerialComm. Reads never block: a read
 * gives the bytes that are waiting, 0 when none, and -1 only once the port is closed.
 */
package org.eclipse.cdt.serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SerialPort {

	private static final Map<String, SerialPort> openPorts = new ConcurrentHashMap<String, SerialPort>();

	private final String portName;
	private BaudRate baudRate = BaudRate.getDefault();
	private ByteSize byteSize = ByteSize.getDefault();
	private Parity parity = Parity.getDefault();
	private StopBits stopBits = StopBits.getDefault();
	private com.fazecast.jSerialComm.SerialPort port;

	public SerialPort(String portName) {
		this.portName = portName;
	}

	/**
	 * The paths of the serial ports on this machine.
	 */
	public static String[] list() throws IOException {
		com.fazecast.jSerialComm.SerialPort[] ports = com.fazecast.jSerialComm.SerialPort.getCommPorts();
		String[] names = new String[ports.length];
		for (int i = 0; i < ports.length; i++) {
			names[i] = ports[i].getSystemPortPath();
		}
		return names;
	}

	/**
	 * The port of this name that is open, or null.
	 */
	public static SerialPort get(String portName) {
		return openPorts.get(portName);
	}

	public void open() throws IOException {
		try {
			port = com.fazecast.jSerialComm.SerialPort.getCommPort(portName);
		} catch (RuntimeException e) {
			throw new IOException("Cannot open " + portName + ": " + e.getMessage());
		}
		int parityCode = (parity == Parity.Odd) ? com.fazecast.jSerialComm.SerialPort.ODD_PARITY
				: (parity == Parity.Even) ? com.fazecast.jSerialComm.SerialPort.EVEN_PARITY
				: com.fazecast.jSerialComm.SerialPort.NO_PARITY;
		int stopBitsCode = (stopBits == StopBits.S2) ? com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS
				: com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
		port.setComPortParameters(baudRate.getRate(), byteSize.getSize(), stopBitsCode, parityCode);
		port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_NONBLOCKING, 0, 0);
		if (!port.openPort()) {
			port = null;
			throw new IOException("Cannot open " + portName);
		}
		openPorts.put(portName, this);
	}

	public void close() throws IOException {
		if (port != null) {
			port.closePort();
			port = null;
			openPorts.remove(portName);
		}
	}

	public boolean isOpen() {
		return port != null && port.isOpen();
	}

	/**
	 * Reads through the port, not through jSerialComm's stream, which throws where no byte is
	 * waiting. The one-byte read() has no 0 to give: it gives -1 when no byte is waiting.
	 */
	public InputStream getInputStream() {
		if (port == null) {
			return null;
		}
		final com.fazecast.jSerialComm.SerialPort serial = port;
		return new InputStream() {
			@Override
			public int available() {
				return Math.max(serial.bytesAvailable(), 0);
			}

			@Override
			public int read() {
				byte[] b = new byte[1];
				return read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
			}

			@Override
			public int read(byte[] b, int off, int len) {
				int waiting = Math.min(serial.bytesAvailable(), len);
				return waiting <= 0 ? waiting : serial.readBytes(b, waiting, off);
			}
		};
	}

	public OutputStream getOutputStream() {
		return port == null ? null : port.getOutputStream();
	}

	public String getPortName() {
		return portName;
	}

	public BaudRate getBaudRate() {
		return baudRate;
	}

	public void setBaudRate(BaudRate baudRate) {
		this.baudRate = baudRate;
	}

	public ByteSize getByteSize() {
		return byteSize;
	}

	public void setByteSize(ByteSize byteSize) {
		this.byteSize = byteSize;
	}

	public Parity getParity() {
		return parity;
	}

	public void setParity(Parity parity) {
		this.parity = parity;
	}

	public StopBits getStopBits() {
		return stopBits;
	}

	public void setStopBits(StopBits stopBits) {
		this.stopBits = stopBits;
	}
}
