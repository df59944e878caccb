/*
 * Stand-in for the target board, a device: not its firmware, only enough of it for the host
 * library to talk to. It is little-endian, has the address 1 and eight loggers (0..7), and sends
 * event records of type 1 (64-bit timestamp, event word, two args) whose fields all count up with
 * the record number n: sequence n, timestamp 1000*n, module id n, event id n+1, args n+2 and n+3.
 *
 *   tcp PORT               answers the commands of one host after another on 127.0.0.1:PORT (0: a
 *                          free port, printed as "port N"); prints each command it receives as
 *                          "cmd ID service S seq N tag T args HEX"; sends event packets from
 *                          start (7) until stop (8)
 *   udp HOST PORT COUNT    sends COUNT event packets as datagrams to HOST:PORT
 *   uart DEVICE            writes records, without packet headers, to DEVICE until it is ended
 */
package device;

import com.ti.uia.host.core.AbstractMessage;
import com.ti.uia.host.core.EvtRecHeader;
import com.ti.uia.host.core.UAMsgHeader;
import com.ti.uia.host.decoder.TargetDecoder;
import com.ti.uia.host.decoder.TargetEncoder;
import com.ti.uia.host.decoder.TargetType;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TargetBoard {

	static final int ADDRESS = 1;
	static final int HOST = 0xFFFF;
	static final long CLOCK_FREQUENCY = 0x1DCD65000L;
	static final int NUM_LOGGERS = 8;
	static final int RECORDS_PER_PACKET = 4;
	static final int RECORD_SIZE = 24;

	private final TargetEncoder enc = new TargetEncoder(TargetType.Endianess.LITTLE);
	private final TargetDecoder dec = new TargetDecoder(TargetType.Endianess.LITTLE);
	private long recordCount = 0;
	private int packetCount = 0;
	private volatile boolean sending = false;

	public static void main(String[] args) throws Exception {
		TargetBoard board = new TargetBoard();
		if (args[0].equals("tcp")) {
			board.serveTcp(Integer.parseInt(args[1]));
		} else if (args[0].equals("udp")) {
			board.sendUdp(args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]));
		} else if (args[0].equals("uart")) {
			board.writeUart(args[1]);
		} else {
			System.err.println("usage: tcp PORT | udp HOST PORT COUNT | uart DEVICE");
		}
	}

	/** The next record: header word, timestamp (low word first), event word, two args. */
	byte[] nextRecord() {
		long n = recordCount++;
		byte[] rec = new byte[RECORD_SIZE];
		enc.encodeBytes(rec, 0, (1 << 27) | (RECORD_SIZE << 16) | (n & 0xFFFF), 4);
		enc.encodeBytes(rec, 4, 1000 * n, 8);
		enc.encodeBytes(rec, 12, (((n + 1) & 0xFFFF) << 16) | (n & 0xFFFF), 4);
		enc.encodeBytes(rec, 16, n + 2, 4);
		enc.encodeBytes(rec, 20, n + 3, 4);
		return rec;
	}

	/** An event packet: its header, then RECORDS_PER_PACKET records. */
	byte[] nextPacket() {
		EvtRecHeader header = new EvtRecHeader();
		int size = header.getRawSize() + RECORDS_PER_PACKET * RECORD_SIZE;
		header.setEventLength(size);
		header.setEventSequenceCount(packetCount++);
		header.setSenderAdrs(ADDRESS);
		header.setDestAdrs(HOST);
		header.pack();
		byte[] packet = new byte[size];
		System.arraycopy(header.getRaw(), 0, packet, 0, header.getRawSize());
		for (int i = 0; i < RECORDS_PER_PACKET; i++) {
			System.arraycopy(nextRecord(), 0, packet, header.getRawSize() + i * RECORD_SIZE, RECORD_SIZE);
		}
		return packet;
	}

	void serveTcp(int port) throws IOException {
		try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			System.out.println("port " + server.getLocalPort());
			while (true) {
				try (Socket socket = server.accept()) {
					serveHost(new DataInputStream(socket.getInputStream()), socket.getOutputStream());
				} catch (IOException e) {
					System.out.println("host gone: " + e.getMessage());
				}
				sending = false;
			}
		}
	}

	private void serveHost(DataInputStream in, OutputStream out) throws IOException {
		UAMsgHeader cmd = new UAMsgHeader();
		byte[] raw = new byte[cmd.getRawSize()];
		while (true) {
			in.readFully(raw);
			try {
				cmd.read(raw, 0);
			} catch (AbstractMessage.IllegalMessageException e) {
				throw new IOException(e.getMessage());
			}
			byte[] args = new byte[cmd.getMsgLength() - raw.length];
			in.readFully(args);
			StringBuilder hex = new StringBuilder();
			for (byte b : args) {
				hex.append(String.format("%02x", b));
			}
			System.out.println("cmd " + cmd.getCmdId() + " service " + cmd.getServiceId() + " seq " + cmd.getSeqNum()
					+ " tag " + Integer.toHexString(cmd.getTag()) + " args " + hex);
			reply(cmd, args, out);
		}
	}

	/** Carries the command out and answers it with an ACK, or an ERR for a logger it lacks. */
	private void reply(UAMsgHeader cmd, byte[] args, OutputStream out) throws IOException {
		byte[] data = new byte[0];
		UAMsgHeader.EnumMsgType type = UAMsgHeader.EnumMsgType.ACK;
		boolean startStream = false;
		switch (cmd.getCmdId()) {
		case 2: // logger off
		case 3: // logger on
		case 5: // logger reset
			if (dec.decodeBytes(args, 0, 4, false) >= NUM_LOGGERS)
				type = UAMsgHeader.EnumMsgType.ERR;
			break;
		case 4: // CPU speed: high word, then low word
			data = new byte[8];
			enc.encodeBytes(data, 0, CLOCK_FREQUENCY >>> 32, 4);
			enc.encodeBytes(data, 4, CLOCK_FREQUENCY, 4);
			break;
		case 7:
			startStream = !sending;
			sending = true;
			break;
		case 8:
			sending = false;
			break;
		default:
		}
		UAMsgHeader ack = new UAMsgHeader();
		ack.setMsgType(type);
		ack.setSeqNum(cmd.getSeqNum());
		ack.setServiceId(cmd.getServiceId());
		ack.setCmdId(cmd.getCmdId());
		ack.setTag(cmd.getTag());
		ack.setDestAddr(HOST);
		ack.setSrcAddr(ADDRESS);
		ack.setMsgLength(ack.getRawSize() + data.length);
		ack.pack();
		byte[] packet = new byte[ack.getRawSize() + data.length];
		System.arraycopy(ack.getRaw(), 0, packet, 0, ack.getRawSize());
		System.arraycopy(data, 0, packet, ack.getRawSize(), data.length);
		synchronized (out) {
			out.write(packet);
		}
		if (startStream) {
			new Thread(() -> sendEvents(out)).start();
		}
	}

	private void sendEvents(OutputStream out) {
		try {
			while (sending) {
				synchronized (out) {
					out.write(nextPacket());
				}
				Thread.sleep(20);
			}
		} catch (IOException | InterruptedException e) {
			sending = false;
		}
	}

	void sendUdp(String host, int port, int count) throws IOException, InterruptedException {
		try (DatagramSocket socket = new DatagramSocket()) {
			for (int i = 0; i < count; i++) {
				byte[] packet = nextPacket();
				socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(host), port));
				Thread.sleep(5);
			}
		}
	}

	void writeUart(String device) throws IOException {
		try (OutputStream out = new FileOutputStream(device)) {
			while (true) {
				out.write(nextRecord());
			}
		}
	}
}
