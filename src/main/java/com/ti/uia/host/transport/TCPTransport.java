/*
 * Receives target records over a TCP socket on a thread of its own and writes each message to
 * registered receivers. A socket is opened either by open() or by the byte-address constructor,
 * and connect() starts the thread. run() polls read() under a one-second socket timeout while the
 * receivers map has entries, splits each received chunk into messages by header type, and writes
 * each message for destination 0xFFFF to the streams for its source id and to those under -1. When
 * stop is set, by disconnect() or by an error, the loop ends and done() closes the socket. write()
 * and the stream from getOutputStream() send bytes back over the same socket.
 */
package com.ti.uia.host.transport;

import com.ti.uia.host.core.AbstractMessage;
import com.ti.uia.host.core.Endpoint;
import com.ti.uia.host.core.EvtRecHeader;
import com.ti.uia.host.core.IFactory;
import com.ti.uia.host.core.ITransportAdaptor;
import com.ti.uia.host.core.ITransportAdaptorFactory;
import com.ti.uia.host.core.Session;
import com.ti.uia.host.core.UAMsgHeader;
import com.ti.uia.host.core.UAPacket;
import com.ti.uia.host.decoder.TargetDecoder;
import com.ti.uia.host.decoder.TargetEncoder;
import com.ti.uia.host.util.UIATrace;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

public class TCPTransport extends Thread implements ITransportAdaptor 
{
	/**
	 * Creates the shared factory on the first call and returns that same instance on every later
	 * call.
	 */
	public static TCPTransportAdaptorFactory getFactory() 
	{
		if (tcpTransportFactory == null)
		{
			tcpTransportFactory = new TCPTransportAdaptorFactory();
		}
		return tcpTransportFactory;
	}

	
    public void open(String addr, int port) throws IOException
    {
    	// getByName accepts a host name or a literal address; with port 0 or less no socket is
    	// made, and read() and write() then do nothing.
    	this.address = InetAddress.getByName(addr);
		this.port = port;
		if (port > 0) {
		    InetSocketAddress sockAddr = new InetSocketAddress(this.address, port);
		    // Kept only once connected, so a failed open leaves nothing for close().
		    Socket socket = new Socket();
		    // Waits at most 10 000 ms; a refusal or timeout throws to the caller before the socket
		    // fields change, so any earlier socket stays in place.
		    socket.connect(sockAddr, 10000);
		    tcpSocket = socket;
		    tcpInputStream = tcpSocket.getInputStream();
			tcpOutputStream = tcpSocket.getOutputStream();
		}

		totalReceived = 0;
    }

    public void close() throws IOException 
    {
		// After this read() returns null and write() drops its bytes until open() succeeds again.
		if (tcpSocket != null) {
			tcpInputStream.close();
			tcpOutputStream.close();
			tcpInputStream = null;
			tcpOutputStream = null;
			tcpSocket.close();
			tcpSocket = null;
		}
    }

	
	public TCPTransport ()
	{
		super();
	}

	
	public TCPTransport (String name)
	{
		super(name);
	}


	public TCPTransport (byte[] addr, int port)
	{
		try 
		{
			this.address = InetAddress.getByAddress(addr);
			this.port = port;
			if (port > 0) {
			    InetSocketAddress sockAddr = new InetSocketAddress(this.address, port);
			    tcpSocket = new Socket();
			    tcpSocket.connect(sockAddr, 10000);
			    tcpInputStream = tcpSocket.getInputStream();
				tcpOutputStream = tcpSocket.getOutputStream();
			}
		} 
		catch (IOException e) {
			// A failed connect is logged and the half-made socket dropped, leaving the object
			// unconnected; when getByAddress rejects the address length, tcpSocket is still null
			// and nothing is logged.
			if (tcpSocket != null) {
				tcpSocket = null;
				tcpInputStream = null;
				tcpOutputStream = null;
				UIATrace.logString(e.getMessage());
			}
		}
	}

	public byte[] read() throws IOException 
	{
		if (port <= 0 || tcpInputStream == null)
	        return null;
			
		// Blocks until one byte arrives or the socket timeout passes, which throws
		// SocketTimeoutException; -1 means the peer has closed the stream.
		int firstByte = tcpInputStream.read();
		if (firstByte == -1)
			return null;
		byte[] dataPtr = null; 
	    // The chunk is the first byte plus whatever is already buffered, so it can end inside a
	    // message; for example 1 byte read with 511 available gives a 512-byte array.
	    int length = tcpInputStream.available() + 1;  // including one byte from tcpInputStream.read()
	    if(length > 0) 
	    {
			dataPtr = new byte[length];
			dataPtr[0] = (byte) firstByte;
			try {
				tcpInputStream.read(dataPtr, 1, length-1);
			} catch (IOException e) {
				dataPtr = null;
				UIATrace.logString(e.getMessage());
			}
	    }
	    
        return dataPtr;
	}

	@Override
	public void write(byte[] buffer) throws IOException
	{ 
		// With no connected socket the bytes are dropped without an error.
		if (port > 0 && tcpOutputStream != null)
			tcpOutputStream.write(buffer, 0, buffer.length);
	}

	@Override
	public void setTargetCodec(TargetDecoder dec, TargetEncoder enc) 
	{
		this.dec = dec;
		this.enc = enc;
	}
	
	@Override
	public void connect() 
	{
		this.start(); // start processing thread
	}

	@Override
	public void disconnect() 
	{
		stop = true;
	}

	public void startTransfer () {
	}

	public void stopTransfer () {
	}

	/*
	 * The thread is started once. stop is cleared here, so a disconnect() that comes before the
	 * thread runs still ends it.
	 */
	public synchronized void start() {
		// Only a new thread with stop still true is started; later calls do nothing, so a
		// transport runs its loop at most once.
		if(stop && getState() == State.NEW) {
			stop = false;
			super.start();
		}
	}
	
	public void run() 
	{
		int ids = -1;
		int idt = 0;
		byte[] buffer = new byte[0];
		
		try {
			// The read timeout makes read() return to the loop so stop is checked about once a
			// second; if it cannot be set, stop stays true and the loop is skipped.
			tcpSocket.setSoTimeout(socketTimeout);
		} catch (SocketException e) {
			stop = true;
		}

		UIATrace.logString(_traceLogHeader + " Start receiving loop, port " + tcpSocket.getPort());

		int headerType;
		
		while (!stop) {
			
			// Nothing is read until some receiver list exists; until then the loop only rechecks
			// stop.
			if (receivers.size() > 0)
			{
				try 
				{
					buffer = read();
					if (buffer != null)
					{
						int len = buffer.length;
						if (len > 0) {
							boolean last = false;
							
							// Counts every received byte, including bytes of a chunk that are
							// later dropped.
							totalReceived += len;
							
							// Here ids still holds the source of the last message handled, -1
							// before the first one.
							UIATrace.logString(3, _traceLogHeader + "Packet received from " + ids + ", " + len + "/" +totalReceived);
				
							int pos = 0;
							int messageLength = 0;
				
							// Each pass handles one message at pos; a continue after last is set
							// jumps to the test and ends work on this chunk.
							while (!last) {
								headerType = UAPacket.peekHeaderType(dec, buffer, pos);
				
								switch (headerType)
								{
									case 2: 
									case 10: 
									case 11: 
									case 12: 
										{
											EvtRecHeader compactHeader = new EvtRecHeader ();
											// A header that does not fit in the rest of the chunk
											// is not carried into the next read: the rest of this
											// chunk is dropped.
											if (compactHeader.getRawSize() > len - pos) {
												UIATrace.logString(_traceLogHeader + " Incomplete header at " + pos);
												last = true;
												continue;
											}
											try
											{
												// The breaks below leave the switch, not the loop,
												// with messageLength, idt and ids set for dispatch.
												compactHeader.read(buffer, pos);
												messageLength = compactHeader.getEventLength();
												idt = UAPacket.peekDestAddr(dec, buffer, pos);
												ids = UAPacket.peekSrcAddr(dec, buffer, pos);
												break;
											}
											catch (AbstractMessage.IllegalMessageException e)
											{
												UIATrace.logString( e.getMessage());
												last = true;
												continue;
											}
										}
				
									case 9:
										{
											UAMsgHeader msgHeader = new UAMsgHeader ();
											if (msgHeader.getRawSize() > len - pos) {
												UIATrace.logString(_traceLogHeader + " Incomplete header at " + pos);
												last = true;
												continue;
											}
											try
											{
												msgHeader.read(buffer, pos);
												messageLength = msgHeader.getMsgLength();
												idt = UAPacket.peekDestAddr(dec, buffer, pos);
												ids = UAPacket.peekSrcAddr(dec, buffer, pos);
												break;
											}
											catch (AbstractMessage.IllegalMessageException e)
											{
												UIATrace.logString( e.getMessage());
												last = true;
												continue;
											}
										}
				
									// Type 0 records are not stepped over here; they end work on
									// the chunk and the bytes after them are dropped.
									case 0:
										last = true;
										continue;
									default:
										last = true;
										continue;
								}
								
								assert (idt == 0xFFFF);
								
								// Only messages for destination 0xFFFF are dispatched
								if (idt != 0xFFFF)
								{
									last = true;
									continue;
								}
								
								if (messageLength <= 0)
								{
									// Caught below: it ends the loop, and done() closes the socket.
									throw new RuntimeException("Invalid massage length " + Integer.toHexString(messageLength));
								}
								
								// Example: a 512-byte chunk with pos 400 and messageLength 200
								// logs this and drops the 112 bytes left, since nothing keeps them
								// for the next read.
								if (messageLength > len - pos)
								{
									UIATrace.logString(_traceLogHeader + " Message length " + Integer.toHexString(messageLength) + " exceeds received data");
									last = true;
									continue;
								}
					
								// Receivers are not added or removed while a message is handed out
								synchronized (this)
								{
									// Process data and events messages
									ArrayList<TransportOutputStream> lstat = receivers.get(ids);
									if (lstat != null)
									{
										for (TransportOutputStream stat : lstat)
										{
											stat.write(buffer, pos, messageLength);
										}
									}
									
									// Process session control messages. 'All transport' destination id -1 if have any
									lstat = receivers.get(-1);
									// A stream registered both under the source id and under -1
									// receives the message twice.
									if (lstat != null)
									{
										for (TransportOutputStream stat : lstat)
										{
											stat.write(buffer, pos, messageLength);
										}
									}
								}
								
								pos += messageLength;
								if (pos >= len) {
									// all messages processed
									last = true;
								}
							}
						}
						// After data is handled the loop reads again at once; the sleep below runs
						// only when read() returned null, and a read timeout skips it because
						// read() has already waited.
						continue;
					}
					
					// Delay for waiting for incoming data on the socket
					try {
						Thread.sleep(socketTimeout);
					} catch (InterruptedException e) {}
				}
				catch (SocketTimeoutException e)
				{
				}
				catch (IOException e) 
				{
					UIATrace.logString(e.getMessage());
					// A read failure ends the loop, after which done() closes the socket.
					stop = true;
				}
				catch (RuntimeException e)
				{
					UIATrace.logString(e.getMessage());
					stop = true;
				}
			}
		}
		
		try {
			tcpSocket.setSoTimeout(0);
		} catch (SocketException e) {
			UIATrace.logString( e.getMessage());
			// break outer while
			stop = true;
		}
		
		UIATrace.logString(_traceLogHeader + " End receiving loop");

		try {
			done( );
		} catch (IOException e) {
			UIATrace.logString( e.getMessage());
		}
	}
	
	void done( ) throws IOException 
	{
		close( );
	}

	/**
     * Gets the target address of this transport.
     * @return InetAddress - target address.
     */
    public InetAddress getAddrTarget () {
        return this.address;
    }

    /**
     * Writes go through write(byte[]), so nothing is sent while not connected.
     */
    public com.ti.uia.host.core.OutputStream getOutputStream ( ) {
        // Each call returns a new wrapper with no buffer of its own; write(b, off, len) copies
        // that range first, so off 4 and len 8 sends bytes 4 to 11 of b.
        return new com.ti.uia.host.core.OutputStream() {
            @Override
            public void write(int b) throws IOException {
                TCPTransport.this.write(new byte[] {(byte) b});
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                TCPTransport.this.write(Arrays.copyOfRange(b, off, off + len));
            }
        };
    }
	
	public synchronized void registerReceiver(int destID, TransportOutputStream outputStream) 
	{
	    // The key is compared with the source address of each message in run(), and key -1
	    // receives every dispatched message; a stream already listed under that key is not added
	    // twice.
	    ArrayList<TransportOutputStream> list = receivers.get(destID);
	    if (list == null){
	    	list = new ArrayList<TransportOutputStream>();
	    	receivers.put(destID, list);
	    }
	    if (!list.contains(outputStream))
	    	list.add(outputStream);
	}

	public synchronized void unregisterReceiver(int destID, TransportOutputStream outputStream) 
	{
	    ArrayList<TransportOutputStream> list = receivers.get(destID);
	    // An emptied list stays in the map, so receivers.size() stays above zero and run() keeps
	    // reading.
	    if (list == null) return;
	    list.remove(outputStream);
	}

	private InetAddress address = null;
	
	/**
	 * Keyed by message source address, with -1 for streams that take every dispatched message;
	 * changed only under this object's lock.
	 */
	TreeMap<Integer, ArrayList<TransportOutputStream>> receivers = new TreeMap<Integer, ArrayList<TransportOutputStream>> ();

	int maxBuffSize = 1048704;
	byte[] receiveData = new byte[maxBuffSize];
	public long totalReceived = 0;
	
	private int port = 1234;
	private Socket tcpSocket = null;
	private InputStream tcpInputStream; 
	private OutputStream tcpOutputStream; 
	static TCPTransportAdaptorFactory tcpTransportFactory = null;

	TargetDecoder dec = null;
	TargetEncoder enc = null;

	/**
	 * Milliseconds, used both as the socket read timeout and as the pause after read() returns
	 * null.
	 */
	int socketTimeout = 1000;
    static String _traceLogHeader = "[TCP] ";
    
    volatile boolean stop = true;

	public static class TCPTransportAdaptorFactory 
	    		implements		ITransportAdaptorFactory
	{
		/**
		 * @see com.ti.uia.host.core.ITransportAdaptorFactory#createInstance(com.ti.uia.host.core.Session, com.ti.uia.host.core.Endpoint, com.ti.uia.host.core.ITransportAdaptor.PortType)
		 */
		public ITransportAdaptor createInstance (Session session, Endpoint ep, PortType portType)
		       throws IFactory.FactoryException 
		{
			// Only a null endpoint is accepted; the session and port type are not looked at. The
			// transport comes back unconnected at one priority step above its current one, and
			// because run() uses tcpSocket directly, open() has to succeed before connect().
			if (ep != null)
			{
				throw new IFactory.UnsupportedTypeException ();
			}
				
			TCPTransport tcpTransport = new TCPTransport ("TCP");
			
			tcpTransport.setPriority(tcpTransport.getPriority() + 1);
			
			return tcpTransport;	
		}
	}

}
