/*
 * Receives UIA event records from a serial port on a background thread and hands each batch,
 * prefixed with a packed EvtRecHeader, to the output streams registered under the endpoint's
 * source address and under -1. TransportFactory builds the transport from the session or endpoint
 * event-transport configuration, whose address string PortParam parses into a port name, baud
 * rate, data bits, parity and stop bits. connect() starts a ReaderThread, which opens a
 * UIACommPort, discards stale input and loops reading records. stopTX() pauses that thread,
 * startTX() resumes or restarts it, and disconnect() ends it so that it closes the port itself.
 * UIACommPort frames the byte stream with a 4-byte record header, pushing bytes back into a
 * PushbackInputStream when a record is incomplete and sliding one byte at a time to regain
 * alignment.
 */
package com.ti.uia.host.transport;

import com.ti.uia.host.core.Endpoint;
import com.ti.uia.host.core.EvtRecHeader;
import com.ti.uia.host.core.IFactory;
import com.ti.uia.host.core.ITransportAdaptor;
import com.ti.uia.host.core.ITransportAdaptorFactory;
import com.ti.uia.host.core.Session;
import com.ti.uia.host.decoder.TargetDecoder;
import com.ti.uia.host.decoder.TargetEncoder;
import com.ti.uia.host.util.UIATrace;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.serial.BaudRate;
import org.eclipse.cdt.serial.ByteSize;
import org.eclipse.cdt.serial.Parity;
import org.eclipse.cdt.serial.SerialPort;
import org.eclipse.cdt.serial.StopBits;

public class UARTTransport implements ITransportAdaptor {
	/**
	 * When true, the reader keeps using the realigning readFirstEventRecord for every record after
	 * the first, one record per pass. When false it switches to readEventRecordBlock, which
	 * gathers as many back-to-back records as are available in one pass.
	 */
	private static boolean SDSCM00051785_handleDataLoss = false;

	/**
	 * Used as the reader thread's name; the factory passes Session.TRANSPORT_UART.
	 */
	String name;

	/**
	 * Receivers keyed by address, where the key -1 receives blocks from every target. The map and
	 * its lists are guarded by this transport's monitor, which registerReceiver,
	 * unregisterReceiver and the reader thread's dispatch all lock.
	 */
	TreeMap<Integer, ArrayList<TransportOutputStream>> receivers;

	/**
	 * Creates the shared factory on the first call and returns that same instance afterwards.
	 */
	public static TransportFactory getFactory() {
		if (transportFactory == null)
			transportFactory = new TransportFactory();
		return transportFactory;
	}

	static TransportFactory transportFactory = null;

	public UARTTransport(String name) {
		this.receivers = new TreeMap<Integer, ArrayList<TransportOutputStream>>();
		this.portParams = new ArrayList<PortParam>();
		this.name = name;
	}

	/**
	 * Creates the list for decAdr on first use. Registering the same stream twice under one
	 * address is ignored, so a stream gets each block once per address it is registered under.
	 */
	public synchronized void registerReceiver(int decAdr, TransportOutputStream decoder) {
		ArrayList<TransportOutputStream> list = receivers.get(decAdr);

		if (list == null) {
			list = new ArrayList<TransportOutputStream>();
			receivers.put(decAdr, list);
		}

		if (!list.contains(decoder)) {
			list.add(decoder);
		}
	}

	/**
	 * An unknown address is a no-op, and an emptied list stays in the map, where dispatch simply
	 * iterates nothing.
	 */
	public synchronized void unregisterReceiver(int decAdr, TransportOutputStream decoder) {
		ArrayList<TransportOutputStream> list = receivers.get(decAdr);

		if (list == null)
			return;

		list.remove(decoder);
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		// writing to the target is not supported
	}

	TargetDecoder dec;
	TargetEncoder enc;

	@Override
	public void setTargetCodec(TargetDecoder dec, TargetEncoder enc) {
		this.dec = dec;
		this.enc = enc;
	}

	/**
	 * A missing port or an interrupted join surfaces as a RuntimeException that carries only the
	 * original message.
	 */
	@Override
	public void connect() {
		try {
			startTX();
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Does not wait for the reader to finish. It only flags the reader and wakes it if paused, and
	 * the thread closes the port itself on its way out.
	 */
	@Override
	public void disconnect() {
		terminateTX();
	}

	@Override
	public void startTransfer() {
	}

	@Override
	public void stopTransfer() {
	}

	public void close() throws IOException {
	}

	/**
	 * The factory adds one entry per transport, and ReaderThread only ever uses index 0.
	 */
	ArrayList<PortParam> portParams;
	/**
	 * Stamped as the sender in every record header and used to pick receivers. It is set from the
	 * endpoint's destination ID, and stays 0 otherwise.
	 */
	int srcAddr = 0;
	ReaderThread readerThread = null;
	/**
	 * Bytes delivered to receivers since the current reader thread started; run() resets it to 0
	 * at its top.
	 */
	public long totalReceived = 0;

	/**
	 * A paused reader is resumed in place. Otherwise a still-running reader is told to stop, and a
	 * new one is created once it has ended and closed the port. testConnection throws before the
	 * thread starts if the configured port is not in the system's port list.
	 */
	public void startTX() throws IOException {
		if (this.readerThread != null) {
			// paused, resume
			if (this.readerThread.pause) {
				this.readerThread.unpause();
				return;
			}
			if (!this.readerThread.isStopped()) {
				this.readerThread.cancel(); // issue reset
				try {
					this.readerThread.join();
				} catch (InterruptedException e) {
					throw new IOException(e.getMessage());
				}
			}
		}
		// Reached on a first start, after a cancelled reader has joined, or when the previous
		// reader's stopped flag is already set.
		this.readerThread = new ReaderThread(name, portParams);
		// Only the first PortParam is checked, the same one run() opens. An IOException here
		// leaves the new thread unstarted.
		this.readerThread.testConnection(0);
		this.readerThread.start();
	}

	/**
	 * Pauses the reader rather than ending it. run() notices the flag at the top of its next loop
	 * pass and blocks in pause() until unpause(), so the port stays open.
	 */
	public void stopTX() {
		if (this.readerThread != null && !this.readerThread.isStopped()) {
			if (!this.readerThread.pause)
				this.readerThread.pause = true;
		}
	}

	/**
	 * stopped is set before unpause, so a reader blocked in pause() wakes, sees stopped, skips the
	 * read, leaves the loop and then closes the port.
	 */
	public void terminateTX() {
		if (this.readerThread != null) {
			this.readerThread.stopped = true;
			this.readerThread.unpause();
		}
	}

	/**
	 * A paused reader still counts as running; only a missing thread or a set stopped flag gives
	 * false.
	 */
	public boolean isThreadRunning() {
		if (this.readerThread == null)
			return false;
		if (this.readerThread.isStopped())
			return false;
		return true;
	}

	/**
	 * Owns the UIACommPort for its whole lifetime: run() opens it, loops until stopped and closes
	 * it before the thread ends. The control flags are volatile, so calls the transport makes from
	 * other threads are seen by the loop.
	 */
	public class ReaderThread extends Thread {
		ArrayList<PortParam> portParams;
		UIACommPort port;

		public ReaderThread(String threadName, ArrayList<PortParam> portParams) {
			super(threadName);
			this.portParams = portParams;
		}

		/**
		 * Fails fast before the thread starts. It builds the name from the chosen PortParam, so
		 * type COM and port 3 give COM3, and looks it up case-insensitively in SerialPort.list().
		 * The port is not opened here.
		 */
		public void testConnection(int testIdx) throws IOException {
			PortParam portParam = this.portParams.get(testIdx);
			String portName = portParam.constructPortName();
			boolean portFound = false;
			String[] serialPorts = SerialPort.list();

			for (final String serialPort : serialPorts) {
				if (serialPort.compareToIgnoreCase(portName) == 0) {
					portFound = true;
					break;
				}
			}

			if (!portFound) {
				throw new IOException("Cannot detect serial port :" + portName);
			}
		}

		@Override
		public synchronized void start() {
			super.start();
		}

		@Override
		public void run() {
			// One block can hold many records when readEventRecordBlock is used. bufferOffset
			// stays 0, so each pass overwrites the previous block once the receivers have been
			// given it.
			int bufferSize = 1024 * 1024 + 128;
			byte[] buffer = new byte[bufferSize];
			int bufferOffset = 0;
			int len;
			int senderAdr = srcAddr;
			int destAdr = -1;
			long idleDelay = 100; // 100ms
			int sequence = 0;
			int noDataCnt = 0;
			int dataLossHandling = 0;
			int hasLost = 0;
			this.stopped = false;
			UARTTransport.this.totalReceived = 0;
			EvtRecHeader rHeader = new EvtRecHeader();

			rHeader.setSenderAdrs(senderAdr);
			rHeader.setLoggerId((hasLost << 16) & dataLossHandling);
			rHeader.setDestAdrs(destAdr);

			// If opening fails, stopped is set, the loop never runs, and only the close below
			// executes.
			try {
				assert portParams.size() == 1;
				PortParam portParam = portParams.get(0);
				this.port = new UIACommPort(portParam.constructPortName());
				this.port.open(portParam);
				// Discards stale bytes already waiting on the port before framing starts: up to
				// six reads, each of up to tmpBlk's size.
				this.port.flush(5);
			} catch (IOException e) {
				this.stopped = true;
				UIATrace.logString(e.getMessage());
			}

			while (!this.stopped) {
				try {
					if (this.pause) {
						this.pause();
					}
					if (!this.stopped) {
						len = 0;
						// The first record (sequence 0) and the first read after a corruption
						// (hasLost 1) go through readFirstEventRecord. It checks the following
						// header before accepting a record and so regains alignment; later reads
						// trust the stream as it is.
						if (sequence != 0 && hasLost == 0) {
							try {
								if (SDSCM00051785_handleDataLoss) {
									len = this.port.readFirstEventRecord(buffer, bufferOffset);
									if (len > 0) {
										hasLost = 0;
										noDataCnt = 0;
									} else if (len < 0) {
										// view this as no data
										noDataCnt++;
										continue;
									}
								} else {
									len = this.port.readEventRecordBlock(buffer, bufferOffset);
									hasLost = 0;
								}
							} catch (DataCorruptionException ex) {
								// On corruption, the records read before the bad header are still
								// delivered. ex.len is their total, set by readEventRecordBlock,
								// and hasLost forces the next pass back to realigning reads.
								hasLost = 1;
								len = ex.len;
							}
						} else {
							len = this.port.readFirstEventRecord(buffer, bufferOffset);
							if (len > 0) {
								hasLost = 0;
								noDataCnt = 0;
							} else if (len < 0) {
								// view this as no data
								noDataCnt++;
								// Skips the idle sleep, so the next one-byte slide is tried at
								// once.
								continue;
							}
						}

						// Zero means there were too few bytes, or too little buffer space, for a
						// whole record, so the thread waits 100 ms before polling again. An
						// interrupt during this sleep reaches the generic catch below and ends the
						// thread.
						if (len <= 0) {
							// start idle protocol
							sleep(idleDelay);
							continue;
						}

						// The header describes the whole block. sequence counts blocks, not target
						// records, and the length is the header's own raw size plus the payload: a
						// 272-byte block gets getRawSize() + 272.
						rHeader.setEventSequenceCount(sequence);
						rHeader.setEventLength(rHeader.getRawSize() + len);
						rHeader.pack();

						ArrayList<UARTTransport.TransportOutputStream> list;
						// Each block goes first to receivers registered under this endpoint's
						// address, then to those under -1, which receive packets from every
						// target. Receivers are not added or removed meanwhile.
						synchronized (UARTTransport.this) {
							list = receivers.get(srcAddr);
							if (list != null) {
								/* event based packets */
								for (TransportOutputStream dec : list) {
									dec.write(rHeader.getRaw(), buffer, bufferOffset, len);
								}
							}
							// - "all" decoder (destAddr = -1) get all packets, sent by any targets
							list = receivers.get(-1);
							if (list != null) {
								for (TransportOutputStream dec : list) {
									dec.write(rHeader.getRaw(), buffer, bufferOffset, len);
								}
							}
						}
						sequence++;
						UARTTransport.this.totalReceived += len;
					} // not stopped after possible pause
				} catch (IOException ex) {
					// Any exception ends the loop instead of retrying. Only its message is logged,
					// and the port is then closed below.
					this.stopped = true;
					UIATrace.logString(ex.getMessage());
				} catch (Exception ex) {
					this.stopped = true;
					UIATrace.logString(ex.getMessage());

				}
			}
			try {
				if (this.port != null)
					this.port.close();
			} catch (IOException ex) {
				UIATrace.logString(ex.getMessage());
			}
		}

		private volatile boolean stopped = false;
		private volatile boolean disposed = false;

		/**
		 * Public so that stopTX can set it directly; run() checks it at the top of each pass.
		 */
		public volatile boolean pause = false;

		/**
		 * Only flags the loop, so a read already in progress finishes first. This is why startTX
		 * joins afterwards.
		 */
		public void cancel() {
			this.stopped = true;
		}

		public boolean isStopped() {
			return this.stopped;
		}

		public synchronized void dispose() {
			this.disposed = true;
		}

		public boolean isDisposed() {
			return this.disposed;
		}

		/**
		 * Waits on this thread object's monitor until unpause() clears the flag. An interrupt is
		 * swallowed and the flag cleared, so the loop simply resumes.
		 */
		private synchronized void pause() {
			try {
				// An unpause() that came before this wait has cleared the flag already.
				while (this.pause)
					wait();
			} catch (InterruptedException e) {
			}
			this.pause = false;
		}

		/**
		 * Both steps happen under the same monitor that pause() waits on, so the woken waiter
		 * rechecks the flag only after this method returns and sees it cleared.
		 */
		public synchronized void unpause() {
			this.notifyAll();
			this.pause = false;
		}

	}

	// -------------------------------------------

	public static class TransportFactory implements ITransportAdaptorFactory {
		/**
		 * Rejects a null session and any port type other than Default or DataOnly. With an
		 * endpoint, the address comes from that endpoint's event-transport configuration and
		 * srcAddr from its destination ID. Without one, the session-level event transport is used
		 * and srcAddr stays 0.
		 */
		@Override
		public ITransportAdaptor createInstance(Session session, Endpoint endpoint, ITransportAdaptor.PortType portType)
				throws IFactory.FactoryException {
			if (session == null) {
				throw new IFactory.FactoryException("Cannot create com.ti.uia.host.transport.UARTTransport with NULL session.");
			}
			if (portType != ITransportAdaptor.PortType.Default && portType != ITransportAdaptor.PortType.DataOnly) {
				throw new IFactory.UnsupportedTypeException("Cannot create com.ti.uia.host.transport.UARTTransport for portType = "
						+ portType.toString());
			}

			if (endpoint != null) {
				UARTTransport transport = new UARTTransport(Session.TRANSPORT_UART);
				transport.srcAddr = endpoint.getDestID();
				PortParam portParam = new PortParam();
				Session.Config.Transport transportCfg = session.getConfig().getEndpoint(endpoint.getName())
						.getEventTransport();
				if (transportCfg == null) {
					throw new IFactory.FactoryException("Cannot create Endpoint based com.ti.uia.host.transport.UARTTransport with invalid configuration.");
				}
				portParam.getConfig(transportCfg);
				transport.portParams.add(portParam);
				return transport;
			}

			UARTTransport transport = new UARTTransport(Session.TRANSPORT_UART);
			PortParam portParam = new PortParam();
			portParam.getConfig(session.getConfig().getEventTransport());
			transport.portParams.add(portParam);
			return transport;
		}
	}

	/**
	 * Serial settings for one port. The constructor's defaults stand for every field the address
	 * string does not give.
	 */
	static class PortParam {
		public String type;
		public int port;
		public String portId;
		public BaudRate baudRate;
		public ByteSize byteSize;
		public StopBits stopBits;
		public Parity parity;
		public int timeout;

		static public String PARM_PORT = "Port";
		static public String PARM_BAUD = "Baud";
		static public String PARM_DATABITS = "DataBits";
		static public String PARM_PARITY = "Parity";
		static public String PARM_STOPBITS = "StopBits";

		public PortParam() {
			this.type = "COM";
			this.port = 0;
			this.portId = "";
			this.baudRate = BaudRate.B115200;
			this.byteSize = ByteSize.B8;
			this.stopBits = StopBits.S1;
			this.parity = Parity.None;
			this.timeout = 2000;
		}

		/**
		 * Only the address is read from the configuration, and when it matches neither pattern the
		 * defaults remain. A null or empty address also clears type, so off macOS the port name
		 * becomes just 0.
		 */
		public void getConfig(Session.Config.Transport transportCfg) {
			String addrStr = transportCfg.getAddress();

			// for non RegularEx mode, we assume the default parameters

			if (this.parseAddrRegEx(addrStr)) {
				return;
			}
		}

		/**
		 * Accepts PREFIX<n> or PREFIX<n>:<baud><sep><bits><parity><stop>, where sep is /, - or a
		 * dot. For example, COM3:115200/8N1 gives type COM, port 3 and those settings, while COM3
		 * alone keeps the default serial settings. On Windows the address is upper-cased first, so
		 * com3 also matches; elsewhere matching is case-sensitive.
		 */
		public boolean parseAddrRegEx(String addrStr) {
			if (isOsMac()) {
				return parseAddrRegExMacOS(addrStr);
			}
			String onlyPortRegExStr = "(" + getCommPrefix() + ")(\\d+)";
			// The data-bits group accepts only 7 or 8. The parity letters M and S pass the
			// pattern, but toParity maps them to the library default.
			String fullRegExStr = "(" + getCommPrefix() + ")(\\d+):(\\d+)[/\\-\\.]([78])([NEOMS])([12])";

			boolean found = false;

			if (addrStr == null || addrStr.length() == 0) {
				this.type = "";
				return false;
			}

			if (isOsWindows()) {
				addrStr = addrStr.toUpperCase();
			}

			Pattern fullPattern = Pattern.compile(fullRegExStr);
			Matcher m = fullPattern.matcher(addrStr);
			found = m.matches();

			if (found) {
				this.type = m.group(1).trim();
				this.port = Integer.parseInt(m.group(2).trim());
				this.baudRate = this.toBaudRate(Integer.parseInt(m.group(3).trim()));
				this.byteSize = this.toByteSize(Integer.parseInt(m.group(4).trim()));
				this.parity = this.toParity(m.group(5).trim());
				this.stopBits = this.toStopBits(Integer.parseInt(m.group(6).trim()));
				return true;
			} else {
				Pattern onlyPattern = Pattern.compile(onlyPortRegExStr);
				m = onlyPattern.matcher(addrStr);
				found = m.matches();
				if (found) {
					this.type = m.group(1).trim();
					this.port = Integer.parseInt(m.group(2).trim());
					return true;
				}
			}
			return false;
		}

		public boolean parseAddrRegExMacOS(String addrStr) {
			// On macOS the port suffix is any run of word characters and is kept as text in
			// portId. For example, /dev/cu.usbmodem14101:9600-8E1 gives type /dev/cu.usbmodem and
			// portId 14101.
			String onlyPortRegExStr = "(" + "/dev/tty\\.usbmodem" + "|" + "/dev/cu\\.usbmodem" + ")(\\w+)";
			String fullRegExStr = "(" + "/dev/tty\\.usbmodem" + "|" + "/dev/cu\\.usbmodem" + ")(\\w+):(\\d+)[/\\-\\.]([78])([NEOMS])([12])";

			boolean found = false;

			if (addrStr == null || addrStr.length() == 0) {
				this.type = "";
				return false;
			}

			Pattern fullPattern = Pattern.compile(fullRegExStr);
			Matcher m = fullPattern.matcher(addrStr);
			found = m.matches();

			if (found) {
				this.type = m.group(1).trim();
				this.portId = m.group(2).trim();
				this.baudRate = this.toBaudRate(Integer.parseInt(m.group(3).trim()));
				this.byteSize = this.toByteSize(Integer.parseInt(m.group(4).trim()));
				this.parity = this.toParity(m.group(5).trim());
				this.stopBits = this.toStopBits(Integer.parseInt(m.group(6).trim()));
				return true;
			} else {
				Pattern onlyPattern = Pattern.compile(onlyPortRegExStr);
				m = onlyPattern.matcher(addrStr);
				found = m.matches();
				if (found) {
					this.type = m.group(1).trim();
					this.portId = m.group(2).trim();
					return true;
				}
			}
			return false;
		}

		/**
		 * Compares case-insensitively to N, O or E; any other letter yields Parity.getDefault().
		 */
		Parity toParity(final String parityStr) {
			Parity parity = Parity.getDefault();
			if (parityStr.compareToIgnoreCase("N") == 0) {
				parity = Parity.None;
			} else if (parityStr.compareToIgnoreCase("O") == 0) {
				parity = Parity.Odd;
			} else if (parityStr.compareToIgnoreCase("E") == 0) {
				parity = Parity.Even;
			}
			return parity;
		}

		/**
		 * Only 1 and 2 are mapped; anything else yields the library default.
		 */
		StopBits toStopBits(final int stopBitsInt) {
			StopBits stopBits = StopBits.getDefault();
			switch (stopBitsInt) {
			case 1:
				stopBits = StopBits.S1;
				break;
			case 2:
				stopBits = StopBits.S2;
				break;
			default:
				break;
			}
			return stopBits;
		}

		/**
		 * Maps 5 to 8, although the address pattern itself only ever passes 7 or 8.
		 */
		ByteSize toByteSize(final int byteSizeInt) {
			ByteSize byteSize = ByteSize.getDefault();
			switch (byteSizeInt) {
			case 5:
				byteSize = ByteSize.B5;
				break;
			case 6:
				byteSize = ByteSize.B6;
				break;
			case 7:
				byteSize = ByteSize.B7;
				break;
			case 8:
				byteSize = ByteSize.B8;
				break;
			default:
				break;
			}
			return byteSize;
		}

		/**
		 * Only the listed rates are mapped. Any other number, such as 230400, falls back to
		 * BaudRate.getDefault().
		 */
		BaudRate toBaudRate(final int baudRateInt) {
			BaudRate baudRate = BaudRate.getDefault();
			switch (baudRateInt) {
			case 110:
				baudRate = BaudRate.B110;
				break;
			case 300:
				baudRate = BaudRate.B300;
				break;
			case 600:
				baudRate = BaudRate.B600;
				break;
			case 1200:
				baudRate = BaudRate.B1200;
				break;
			case 2400:
				baudRate = BaudRate.B2400;
				break;
			case 4800:
				baudRate = BaudRate.B4800;
				break;
			case 9600:
				baudRate = BaudRate.B9600;
				break;
			case 14400:
				baudRate = BaudRate.B14400;
				break;
			case 19200:
				baudRate = BaudRate.B19200;
				break;
			case 38400:
				baudRate = BaudRate.B38400;
				break;
			case 57600:
				baudRate = BaudRate.B57600;
				break;
			case 115200:
				baudRate = BaudRate.B115200;
				break;

			default:
				break;
			}
			return baudRate;
		}

		@Deprecated
		public boolean getProperties(Properties properties) {

			System.out.println("Deprecated UARTTransport::getProperties() get called!");
			assert (false);

			return false;
		}

		/**
		 * Returns -1 for null or non-numeric input, so a failed parse looks the same as a parsed
		 * -1.
		 */
		int stringToInt(String s) {
			int result = -1;
			if (s == null) {
				return result;
			}
			try {
				result = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				result = -1;
			}

			return result;
		}

		/**
		 * Returns regex alternations that parseAddrRegEx wraps in a capture group, and an
		 * unrecognized OS falls back to COM. The macOS entry escapes the dots, though macOS
		 * addresses go through parseAddrRegExMacOS instead.
		 */
		static String getCommPrefix() {
			if (isOsWindows()) {
				return "COM";
			} else if (isOsLinux()) {
				return "/dev/ttyUSB|/dev/ttyS|/dev/ttyACM";
			} else if (isOsMac()) {
				return "/dev/tty\\.usbmodem|/dev/cu\\.usbmodem";
			}

			return "COM";
		}

		/**
		 * Joins type with portId on macOS and with the numeric port elsewhere, so /dev/ttyUSB with
		 * port 0 gives /dev/ttyUSB0.
		 */
		public String constructPortName() {
			String portName = "";
			if (isOsMac()) {
				portName = this.type + this.portId;
			} else {
				portName = this.type + this.port;
			}
			return portName;
		}
	}

	/**
	 * Matches a substring of the lower-cased os.name system property.
	 */
	static boolean isOsWindows() {
		return System.getProperty("os.name").toLowerCase().contains("windows");
	}

	static boolean isOsLinux() {
		return System.getProperty("os.name").toLowerCase().contains("linux");
	}

	static boolean isOsMac() {
		return System.getProperty("os.name").toLowerCase().contains("mac");
	}

	/**
	 * Returns an empty list when listing fails, instead of throwing.
	 */
	public static Vector<String> getPortList() {
		String[] portList = null;
		try {
			portList = SerialPort.list();
		} catch (IOException ex) {
			return new Vector<String>();
		}

		return new Vector<String>(Arrays.asList(portList));
	}

	/**
	 * Wraps a SerialPort in a buffered, pushback-capable input stream, so a record can be
	 * inspected, rejected and unread. Callers open() it before reading and close() it afterwards;
	 * the public read methods throw if no stream is open.
	 */
	public static class UIACommPort {
		/*
		 * Constructors
		 */

		CommPortDump debugCommPortDump = null;

		public UIACommPort(final String portName) {
			super();
			this.portName = portName;
		}

		/*
		 * Attributes
		 */

		String portName = "COM0";
		SerialPort port = null;
		PushbackInputStream inputStream = null;

		String name = "UIA UART";

		/**
		 * Largest record length readFirstEventRecord accepts. It is also the available-byte level
		 * below which checkAvailable pulls in more input.
		 */
		int maxSingleEventSize = 1024;
		/**
		 * The pushback buffer has to hold a whole tmpBlk read, because checkAvailable unreads up
		 * to that many bytes at once. open() doubles it when dumping is enabled.
		 */
		int pushBackBuffSize = 1024 * 10; // 10KB pushback buffer
		PortParam portParam = new PortParam();

		/**
		 * Scratch buffer for checkAvailable and flush. It is allocated at the initial 10 KB size,
		 * so open() doubling pushBackBuffSize does not resize it.
		 */
		byte tmpBlk[] = new byte[pushBackBuffSize];

		/*
		 * Member Functions
		 */

		public PortParam getPortParam() {
			return portParam;
		}

		public void setPortParam(PortParam uartParam) {
			this.portParam = uartParam;
		}

		public void open() throws IOException {
			this.open(this.portParam);
		}

		/**
		 * Applies baud rate, data bits, parity and stop bits to the SerialPort before opening it.
		 * The input stream chain is built from the opened port.
		 */
		public void open(PortParam serialPortParam) throws IOException {
			try {

				UIATrace.logString("Openning port: " + getPortName());
				port = new SerialPort(getPortName());
				port.setBaudRate(serialPortParam.baudRate);
				port.setByteSize(serialPortParam.byteSize);
				port.setParity(serialPortParam.parity);
				port.setStopBits(serialPortParam.stopBits);

				port.open();
				assert (port.isOpen());

				if (CommPortDump.enabled) {
					debugCommPortDump = new CommPortDump();
					pushBackBuffSize <<= 1;
				}

				BufferedInputStream bInStream = new BufferedInputStream(port.getInputStream());

				if (bInStream != null) {
					inputStream = new PushbackInputStream(bInStream, pushBackBuffSize);
				}

				UIATrace.logString("Port opened: " + getPortName());
			} catch (IOException ex) {
				throw new IOException(ex.getMessage());
			}
		}

		/**
		 * Drains pending input with up to two reads before closing the streams, then closes the
		 * port. The fields are cleared, so later reads throw Null input stream.
		 */
		public void close() throws IOException {
			if (inputStream != null) {
				flush(0);
				inputStream.close();
			}

			if (port != null) {
				UIATrace.logString("Closing port: " + port.getPortName());
				port.close();
				UIATrace.logString("Port closed: " + port.getPortName());

				if (debugCommPortDump != null) {
					debugCommPortDump.close();
					debugCommPortDump = null;
				}
			}
			port = null;
			inputStream = null;
		}

		/**
		 * Concatenates consecutive records into buffer from offset until readEventRecord returns
		 * 0, and returns the total bytes. If a header is corrupt, the exception's len is replaced
		 * with the bytes of whole records already stored, so the caller can still deliver them.
		 * The corrupt header's four bytes are not pushed back.
		 */
		public int readEventRecordBlock(byte[] buffer, int offset) throws IOException {
			int len = 0;
			int rc = 0;
			try {
				do {
					int rslt = readEventRecord(buffer, offset);
					if (rslt != 0) {
						len += rslt;
						offset += rslt;
					}
					rc = rslt;
				} while (rc > 0);
			} catch (DataCorruptionException ex) {
				ex.len = len;
				throw ex;
			}
			return len;
		}

		/**
		 * PushbackInputStream.available() counts pushed-back bytes plus the underlying stream's,
		 * so reading a chunk and unreading it raises the count the caller sees. With 200 bytes
		 * waiting, up to tmpBlk.length bytes are read and unread, and available() then reports at
		 * least those.
		 */
		private int checkAvailable() throws IOException {
			int available = 0;

			available = inputStream.available();
			if (available < maxSingleEventSize) {
				// pull more data into the pushback buffer
				int len = inputStream.read(tmpBlk);
				inputStream.unread(tmpBlk, 0, len);
				available = inputStream.available();
			}
			return available;
		}

		/**
		 * Discards input: one initial read, then up to maxFlushAttempt more with the count clamped
		 * to 0..10, each of up to tmpBlk's size. It stops once a read returns nothing. flush(5)
		 * thus does up to six reads and flush(0) up to two, and errors are ignored.
		 */
		private void flush(int maxFlushAttempt) {
			if (inputStream == null) {
				return;
			}
			int minFlushAttempt = 0;
			int consecutiveFlushCnt = 10;
			if (maxFlushAttempt < minFlushAttempt) {
				maxFlushAttempt = minFlushAttempt;
			}
			if (maxFlushAttempt > consecutiveFlushCnt) {
				maxFlushAttempt = consecutiveFlushCnt;
			}

			try {
				int flushLen = 0;
				int len = inputStream.read(tmpBlk);
				do {
					if (len <= 0)
						return;
					len = inputStream.read(tmpBlk);
					flushLen += len;
				} while (--maxFlushAttempt > 0);
			} catch (IOException ex) {
				// ignore error
			}
		}

		/**
		 * Four-byte little-endian record header. Bytes 0-1 are the sequence number, byte 2 plus
		 * the low three bits of byte 3 form an 11-bit length that includes the header itself, and
		 * the top five bits of byte 3 are the type.
		 */
		public static class ERHeader {
			/* additional information packed into len byte of Event Record */
			int type;
			int len;
			int seq;

			public static ERHeader readHeader(byte[] buffer, int offset) {
				ERHeader header = new ERHeader();
				header.read(buffer, offset);
				return header;
			}

			public static int getByteSize() {
				return 4;
			}

			/**
			 * The bytes 05 00 10 09 give seq 5, len 0x10 | 0x100 = 272 and type 1, so
			 * hasTimestamp() is true. Masking after each shift removes the sign extension of
			 * Java's signed bytes.
			 */
			public void read(byte[] buffer, int offset) {
				this.type = ((buffer[offset + 3] >> 3) & 0x1F);
				this.len = (buffer[offset + 2] & 0x000000FF);
				this.len |= ((buffer[offset + 3] << 8) & 0x00000700);

				this.seq = (buffer[offset + 0] & 0x000000FF);
				this.seq |= ((buffer[offset + 1] << 8) & 0x0000FF00);
			}

			public int getType() {
				return this.type;
			}

			public int getLen() {
				return this.len;
			}

			public int getSeq() {
				return this.seq;
			}

			public boolean hasTimestamp() {
				// timestamp bit is the low bit of type
				return ((this.type & 0x01) != 0);
			}
		}

		/**
		 * Accepts a record only if the header right after it also looks valid, which is how the
		 * reader regains alignment in an unframed stream. It reads the header, then bodylen more
		 * bytes, which are the rest of the record plus the next header. On success it returns
		 * bodylen and pushes the next header back. It returns 0 with everything unread when data
		 * or buffer space is short, and -1 after dropping one byte when a header is rejected.
		 */
		public int readFirstEventRecord(byte[] buffer, int offset) throws IOException {
			if (inputStream == null) {
				throw new IOException("Null input stream.");
			}

			int erHeaderSize = ERHeader.getByteSize();

			int maxBuffSize = buffer.length;
			int buffSize = maxBuffSize - offset;
			int len = 0;
			int available = 0;

			if (buffSize < erHeaderSize) {
				return 0; // not enough buffer space
			}
			available = checkAvailable();
			if (available < erHeaderSize) {
				return 0;
			}

			len = inputStream.read(buffer, offset, erHeaderSize);
			assert (len == erHeaderSize);
			available -= erHeaderSize;

			// unpack header
			ERHeader rHeader = ERHeader.readHeader(buffer, offset);
			int bodylen = rHeader.getLen();

			// A length of four or less holds no payload, and one above 1024 is treated as
			// misaligned data.
			if (bodylen > maxSingleEventSize || bodylen <= erHeaderSize) {
				// invalid header, slide by 1 byte
				inputStream.unread(buffer, offset, len);
				inputStream.skip(1);
				if (debugCommPortDump != null) {
					debugCommPortDump.write(buffer[0]);
					if (soffset == 0)
						System.out.println("UART invalid reclen: " + rHeader.getSeq() + ":" + bodylen);
					soffset++;
				}
				return -1;
			}
			// check if we got the whole event record plus the next header
			if (available < bodylen) {
				// bodylen bytes are needed rather than bodylen minus four, because the next
				// record's header is read too. As a result, the last record in a burst is held
				// back until another record arrives.
				inputStream.unread(buffer, offset, len);
				return 0;
			}
			if (buffSize < bodylen) {
				inputStream.unread(buffer, offset, len);
				return 0; // not enough buffer space
			}
			// looks good, read the rest together with the next record's header
			len += inputStream.read(buffer, offset + erHeaderSize, bodylen);

			// validate the header of the next record
			ERHeader eHeader = ERHeader.readHeader(buffer, offset + bodylen);
			int blen = eHeader.getLen();

			// The next header needs a length within the limit, the following sequence number and
			// the same timestamp bit; for example, seq 5 has to be followed by 6.
			if (blen > maxSingleEventSize || eHeader.getSeq() != rHeader.getSeq() + 1
					|| rHeader.hasTimestamp() != eHeader.hasTimestamp()) {
				if (debugCommPortDump != null) {
					debugCommPortDump.write(buffer[0]);
					if (soffset == 0)
						System.out.println("UART broken Sequence: " + rHeader.getSeq() + ":" + eHeader.getSeq());
					soffset++;
				}
				// this is a bad read, like the way we read 1/2
				// parts of two consecutive event records
				inputStream.unread(buffer, offset, len);
				inputStream.skip(1);
				return -1;
			}
			// fully qualified event record
			len -= erHeaderSize;
			if (debugCommPortDump != null) {
				debugCommPortDump.write(buffer, offset, len);
				if (soffset > 0)
					System.out.println("UART recover sequence: " + rHeader.getSeq() + ":" + eHeader.getSeq() + "; soffset = " + soffset);
				soffset = 0;
			}
			// push back the next record's header
			inputStream.unread(buffer, offset + len, erHeaderSize);
			return len;
		}

		/**
		 * Counts consecutive rejected positions for the dump messages; it is only updated while
		 * dumping is enabled.
		 */
		int soffset = 0;

		/**
		 * Reads one record without looking at what follows, so it relies on the current alignment.
		 * It returns 0, with the header unread, if the rest of the record or buffer space is
		 * missing. A length below four throws DataCorruptionException after the header has been
		 * consumed, while a length of exactly four passes here but not in readFirstEventRecord.
		 */
		public int readEventRecord(byte[] buffer, int offset) throws IOException {
			if (inputStream == null) {
				throw new IOException("Null input stream.");
			}

			int erHeaderSize = ERHeader.getByteSize();

			int maxBuffSize = buffer.length;
			int buffSize = maxBuffSize - offset;
			int len = 0;
			int available = 0;

			if (buffSize < erHeaderSize) {
				return 0; // not enough buffer space
			}
			available = checkAvailable();
			if (available < erHeaderSize) {
				return 0;
			}

			len = inputStream.read(buffer, offset, erHeaderSize);
			assert (len == erHeaderSize);
			available -= erHeaderSize;

			// unpack header
			ERHeader rHeader = ERHeader.readHeader(buffer, offset);
			int bodylen = rHeader.getLen();

			if (bodylen < erHeaderSize) {
				throw new DataCorruptionException("Record length = " + bodylen, len);
			}
			if (available < (bodylen - erHeaderSize)) {
				inputStream.unread(buffer, offset, len);
				return 0;
			}
			if (buffSize < bodylen) {
				inputStream.unread(buffer, offset, len);
				return 0; // not enough buffer space
			}

			len += inputStream.read(buffer, offset + erHeaderSize, bodylen - erHeaderSize);
			assert (len == bodylen);

			if (debugCommPortDump != null) {
				debugCommPortDump.write(buffer, offset, len);
			}
			return len;
		}

		/**
		 * Copies whatever is available, capped by the space after offset, with no record framing.
		 */
		public int readBlock(byte[] buffer, int offset) throws IOException {
			if (inputStream == null) {
				throw new IOException("Null input stream.");
			}

			int available = checkAvailable();
			if (available == 0) {
				return 0; // nothing to read
			}

			int buffSize = buffer.length - offset;
			int len = buffSize < available ? buffSize : available;
			return inputStream.read(buffer, offset, len);
		}

		String getPortName() {
			return this.portName;
		}
	}

	/**
	 * Diagnostic entry point. It prints the library search path, probes every listed port by
	 * opening and closing it, then polls one fixed port by name, printing the available and read
	 * counts every 100 ms until an exception ends the loop.
	 */
	public static void main(String[] args) {
		System.out.println("java.library.path: " + System.getProperty("java.library.path"));
		System.out.println("user.dir: " + System.getProperty("user.dir"));

		Vector<String> portList;
		String[] portArray;
		portList = getPortList();
		portArray = portList.toArray(new String[portList.size()]);

		for (final String str : portArray) {
			System.out.println("Port: " + str);
			SerialPort port = new SerialPort(str);

			System.out.println("  BaudRate: " + port.getBaudRate().getRate());
			System.out.println("  ByteSize: " + port.getByteSize().getSize());
			System.out.println("  Parity  : " + port.getParity().name());
			System.out.println("  StopBits: " + port.getStopBits().name());

			boolean isOpen = port.isOpen();

			System.out.println("  isOpen  : " + isOpen);
			if (!isOpen) {
				try {
					port.open();
					isOpen = port.isOpen();
					// Checks that the library can look the port up by name once it is open.
					if (SerialPort.get(str) == null) {
						System.out.println("  *Error* Cannot get opened port :" + str);
					} else {
						System.out.println("  OK: open()");

					}

				} catch (IOException e1) {
					System.out.println("  *Error* Cannot open port :" + str);
					isOpen = false;
				}

				if (isOpen) {

					InputStream iStream = port.getInputStream();

					if (iStream == null) {
						System.out.println("  *Error* NULL inputStream");
					} else {
						System.out.println("  OK: getInputStream()");
					}

					OutputStream oStream = port.getOutputStream();

					if (oStream == null) {
						System.out.println("  *Error* NULL outputStream");
					} else {
						System.out.println("  OK: getOutputStream()");
					}

					try {
						port.close();
						System.out.println("  OK: close()");
					} catch (IOException e) {
						System.out.println("*Error* Cannot close port :" + str);
					}
				}
			}

		}

		if (true) {
			boolean stopped = false;

			SerialPort p;
			int len = 0;

			p = new SerialPort("COM29");

			try {
				p.open();

				InputStream is = p.getInputStream();

				int bufferSize = 1024 * 10;
				byte[] buffer = new byte[bufferSize];

				while (!stopped) {
					try {
						System.out.println("available: " + is.available());
						len = is.read(buffer);
						System.out.println("len: " + len);
						Thread.sleep(100);
					} catch (IOException e) {
						stopped = true;
						e.printStackTrace();
					} catch (InterruptedException e) {
						stopped = true;
						e.printStackTrace();
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * len holds how many bytes of whole records were stored in the caller's buffer before the
	 * corrupt header. readEventRecordBlock overwrites the constructor's value with that total.
	 */
	public static class DataCorruptionException extends IOException {
		private static final long serialVersionUID = 1L;

		int len = 0;

		public DataCorruptionException() {
		}

		public DataCorruptionException(String message, int len) {
			super(message);
			this.len = len;
		}
	}

	/**
	 * Optional binary capture of the bytes the framing code accepts or slides past. It is active
	 * only when enabled is set before a port is opened; while disabled, no capture file exists and
	 * both write methods return at once.
	 */
	static class CommPortDump {
		static boolean enabled = false;
		TransportCapture debugBinDumpFile = null;
		String filename = "c:/temp/uartTransportDump.bin";

		public CommPortDump() {
			// default file name
			this.open();
		}

		public CommPortDump(String fileName) {
			this.filename = fileName;
			this.open();
		}

		void open() {
			// Closing first means a reopen does not leave the previous capture open.
			this.close();
			if (enabled) {
				debugBinDumpFile = new TransportCapture(filename);
			}
		}

		void close() {
			if (debugBinDumpFile != null) {
				debugBinDumpFile.flush();
				debugBinDumpFile.close();
			}
			debugBinDumpFile = null;
		}

		void write(byte[] b, int off, int len) throws IOException {
			if (debugBinDumpFile == null)
				return;
			debugBinDumpFile.write(b, off, len);
		}

		void write(byte b) throws IOException {
			if (debugBinDumpFile == null)
				return;
			debugBinDumpFile.write(b);
		}
	}

}
