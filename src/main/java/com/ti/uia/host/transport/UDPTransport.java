package com.ti.uia.host.transport;

import com.ti.uia.host.core.Endpoint;
import com.ti.uia.host.core.IFactory;
import com.ti.uia.host.core.ITransportAdaptor;
import com.ti.uia.host.core.ITransportAdaptorFactory;
import com.ti.uia.host.core.Session;
import com.ti.uia.host.core.UAPacket;
import com.ti.uia.host.decoder.TargetDecoder;
import com.ti.uia.host.decoder.TargetEncoder;
import com.ti.uia.host.util.UIATrace;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

//////////////////////////////////////////////////////////////////////////////
//
//  UDP Transport
//
//////////////////////////////////////////////////////////////////////////////

/** 
 * UDP Transport: sends data to the target and dispatches received UIA records
 * to the registered receivers.
 */
public class UDPTransport extends Thread implements ITransportAdaptor {
	
	private InetAddress addrTarget = null;
	int port = 8080;
	
	/**
	 * Receivers are keyed by the source address read from each record header. The key -1 receives
	 * every record, whatever its source. Null entries in a list are skipped on delivery.
	 */
	TreeMap<Integer, ArrayList<TransportOutputStream>> receivers = new TreeMap<Integer, ArrayList<TransportOutputStream>>();
	
	/**
	 * 1048704 is 1048576 + 128 bytes. The same value is requested as the socket receive buffer
	 * size.
	 */
	int maxBuffSize = 1048704;
	byte[] receiveData = new byte[maxBuffSize];
	/**
	 * One packet and buffer are reused for every receive in run(). A stream must take what it
	 * needs from the array during write(), because the next datagram overwrites it.
	 */
	DatagramPacket receivePacket = new DatagramPacket(receiveData, 0, receiveData.length);
	
	int socketBufferSize = maxBuffSize;
	
	public long totalReceived = 0;
	
	private DatagramSocket socket = null;
	
	static UDPTransportAdaptorFactory udpTransportFactory = null;
	TargetDecoder decoder = null;
	TargetEncoder encoder = null;
	
	static String _traceLogHeader = "[UDP] ";
	
	/**
	 * True while no receiving loop runs. start() only launches the thread in this state, and
	 * clears it.
	 */
	volatile boolean stop = true;	
	
	static public UDPTransportAdaptorFactory getFactory() {
		if (udpTransportFactory == null) {
			udpTransportFactory = new UDPTransportAdaptorFactory();
		}
		return udpTransportFactory;
	}
	
	public UDPTransport() {
		super();
	}
	
	public UDPTransport(String threadName) {
		super(threadName);
	}
	
    /** 
     * UDPTransport constructor with name and open parameters
     */
	public UDPTransport(String threadName, String target, int port) throws IOException {
		super(threadName);
		
		open(target, port);
	}
	
	/**
	 * UDP opening
	 * 
	 * @param target
	 * @param port
	 * @throws IOException
	 */
	public void open(String target, int port) throws IOException {

		addrTarget = InetAddress.getByName(target);
		
	    this.port = port;
		socket = new DatagramSocket(port);
    	socket.setReceiveBufferSize(socketBufferSize);
    	totalReceived = 0;
	}

	/** 
     * Stops the receiving loop if it is running, otherwise closes the socket.
     */
	public void close() {
		
		// While the loop runs, this only asks it to stop. The loop notices within the 500 ms
		// receive timeout, and done() calls close() again with stop now true, which closes the
		// socket.
		if (!stop) {
			stop = true;
		}
		else if (socket != null) {
			socket.disconnect();
			socket.close();
			socket = null;
		}
	}
	

	/** 
	 * Gateway to write data back to target.
	 * 
	 * @param data byte array to be written out
	 * @throws IOException
	 */
	public void write(byte[] data) throws IOException {
		
		if (socket == null) {
			throw new IOException("UDP Transport: no socket opened.");
		}
		
		// Datagrams go to the target address at the same port number the local socket is bound to.
		DatagramPacket sendPacket = new DatagramPacket(data, data.length, addrTarget, port);
		socket.send(sendPacket);	
	}

	/** 
	 * Reads in a byte buffer when available
	 * 
	 * @return byte array data: the datagram received, in an array of its own
	 * @throws IOException
	 */
	public byte[] read() throws IOException {
		
		DatagramPacket packet = new DatagramPacket(new byte[maxBuffSize], maxBuffSize);
		socket.receive(packet);

		return Arrays.copyOf(packet.getData(), packet.getLength());
	}
	
	public void setTargetCodec(TargetDecoder targetDecoder, TargetEncoder targetEncoder) {
		decoder = targetDecoder;
		encoder = targetEncoder;
	}

	public synchronized void registerReceiver(int destID, TransportOutputStream outStream) {
		if (outStream == null) {
			unregisterReceiver(destID, outStream);
		}

		ArrayList<TransportOutputStream> receiver = receivers.get(destID);
		if (receiver == null) {
			receiver = new ArrayList<TransportOutputStream>();
			receivers.put(destID, receiver);
		}
		
		if (!receiver.contains(outStream)) {
			receiver.add(outStream);
		}
	}
	
	public synchronized void unregisterReceiver(int destID, TransportOutputStream outStream) {
		ArrayList<TransportOutputStream> receiver = receivers.get(destID);
		if (receiver == null) {
			return ;
		}
		
		if (outStream == null) {
			receiver.clear();
		}
		else {
			receiver.remove(outStream);
		}
	}
	
	public void connect() {
		start();
	}

	public void disconnect() {
		stop = true;
	}

    public void startTransfer() {
        // No implementation
    }

	public void stopTransfer() {
        // No implementation
    }

	/**
	 * Start internal receiving thread
	 */
	public synchronized void start() {
		
		// Nothing starts before open() has created the socket. A Thread can be started only once,
		// so calling start again after the loop has ended does nothing.
		if (socket == null) {
			return ;
		}
		
		if (stop == true && getState() == State.NEW) {
			stop = false;
			super.start();
		}

	}

	/**
	 * Internal receiving thread
	 */
	public void run() {

	    try {
			// The timeout wakes receive() every 500 ms so the loop can re-check stop.
			socket.setSoTimeout(500);
		} catch (SocketException e1) {
			stop = true;
		}
	    
	    UIATrace.logString(_traceLogHeader + " Start receiving loop, port " + socket.getLocalPort());
	    
	    while (!stop) {
			
	    	// With no receivers registered, datagrams stay queued in the socket buffer until one
	    	// is added.
	    	if (receivers.size() <= 0) {
	    		continue;
	    	}
	    	
			try {
				socket.receive(receivePacket);		// Blocked here
				
				int totalSize = receivePacket.getLength();
								
				totalReceived += totalSize;
				// One datagram may carry several records back to back, and i advances by each
				// record's length.
				for (int i = 0; i < totalSize; ) {
					int headerType = UAPacket.peekHeaderType(decoder, receiveData, i);

					if (headerType == 0) {
						int recLength = UAPacket.peekRecLength(decoder, receiveData, i);
						// A zero length would never advance i, so parsing of this datagram stops
						// here.
						if (recLength == 0) {
							UIATrace.logString(_traceLogHeader + " Correupted junk record, size = 0");
							break;
						}
						UIATrace.logString(_traceLogHeader + " Junk record, size: " + recLength);
						i += recLength;
						continue;
					}
					else if (headerType == 9 || headerType == 10
							|| headerType == 2 || headerType == 11 || 
							headerType == 12) {
						// valid case
					}
					else {
						UIATrace.logString(_traceLogHeader + " Unhandled packet header type: " + headerType);
						break;
					}

					int destAddr = UAPacket.peekDestAddr(decoder, receiveData, i);
					// Only destination 0xFFFF is accepted. The exception is caught below and ends
					// the loop.
					if (destAddr != 0xFFFF) {
						UIATrace.logString(_traceLogHeader + "Invalid UDP destination: " + Integer.toHexString(destAddr));
						throw new RuntimeException("Invalid UDP destination: " + Integer.toHexString(destAddr));
					}
					
					int srcAddr = UAPacket.peekSrcAddr(decoder, receiveData, i);
					int recLength = UAPacket.peekRecLength(decoder, receiveData, i);

					// A record must lie wholly inside the datagram, otherwise the rest of the
					// datagram is dropped.
					if (recLength == 0 || (i + recLength) > totalSize) {		// Partial packet, corruption
						UIATrace.logString(_traceLogHeader + "Partial/corrupted UDP record.");
						break;
					}
					
					UIATrace.logString(3, _traceLogHeader + "Packet received from " + srcAddr + ", " + recLength
							+ "/" + totalReceived);
					
					// Receivers are not added or removed while a record is handed out
					synchronized (this) {
						ArrayList<TransportOutputStream> receiver = receivers.get(srcAddr);	// Receivers keyed by source address
						if (receiver != null) {
							for (TransportOutputStream out : receiver) {
								if (out != null) {
									out.write(receiveData, i, recLength);
								}
							}
						}
					
						// A stream registered both under this source and under -1 gets the record
						// twice.
						receiver = receivers.get(-1);									// Receivers for every source
						if (receiver != null) {
							for (TransportOutputStream out : receiver) {
								if (out != null) {
									out.write(receiveData, i, recLength);
								}
							}
						}
					}

					i += recLength;
				}
    		}	
    		catch (SocketTimeoutException e)	{	// Ignore timeout
    		}
    		catch (IOException e) {
    			// Other I/O errors are ignored and the loop keeps receiving.
    			assert(false);
    		}
			catch (Exception e) {
				stop = true;
    			assert(false);
			}
		} 

	    
	    try {
			// Restores blocking receives for any later read().
			socket.setSoTimeout(0);
		} catch (SocketException e1) {
			stop = true;
		}
	    
	    UIATrace.logString(_traceLogHeader + " End receiving loop");
	    
	    done();
	}
	
	void done() {
		close();
	}
	
	public InetAddress getAddrTarget() {
		return addrTarget;
	}
	
    //////////////////////////////////////////////////////////////////////////////
    //
    //  Factory definition
    //
    //////////////////////////////////////////////////////////////////////////////
	
	static public class UDPTransportAdaptorFactory implements ITransportAdaptorFactory {

        public ITransportAdaptor createInstance(Session session, Endpoint ep, PortType portType) throws IFactory.FactoryException {

        	// Only Default and DataOnly ports are created, and ep must be null.
        	if (portType == PortType.Default || portType == PortType.DataOnly) {
        		if (ep != null) {
        			throw new IFactory.UnsupportedTypeException();
        		}
                
        		UDPTransport transport = new UDPTransport("UDP");

                // Run slightly above the creating thread's priority
                transport.setPriority(transport.getPriority() + 1);
                
        		return transport;
        	}
        	else {
        		throw new IFactory.UnsupportedTypeException("Cannot create " + UDPTransport.class.getName() + " for portType = " + portType.toString());
        	}
        }
    }

}
