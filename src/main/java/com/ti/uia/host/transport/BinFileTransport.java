/*
 * Replays a binary file of target records to registered receivers on a thread of its own.
 * connect() starts the thread through the overridden start(), which clears stop. run() opens the
 * file and gives receivers up to about five seconds to register. It then reads blocks of up to
 * maxBlockSize bytes and walks the records in each block by header type. Each complete message for
 * destination 0xFFFF is written to the streams registered for its source id and to those
 * registered under -1, while a message cut by the block end is pushed back and read again. The
 * receivers map is changed only under this object's lock, and stop is the end flag shared by
 * disconnect(), run() and isDone().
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.TreeMap;

public class BinFileTransport    extends Thread
						implements ITransportAdaptor
{
	/**
	 * Creates the shared factory on the first call and returns that same instance on every later
	 * call.
	 */
	public static BinFileTransportFactory getFactory() 
	{
		if (binFileTransportFactory == null)
		{
			binFileTransportFactory = new BinFileTransportFactory();
		}
		return binFileTransportFactory;
	}

	public BinFileTransport ()
	{
		super();
	}
	
	public BinFileTransport (String name)
	{
		super(name);
	}

	public BinFileTransport(String name, String fileName) 
	{
		this(name);
		setFileName(fileName);
	}
	
	public void setFileName(String fileName) 
	{
		this.fileName = fileName;
	}
	
	
	@Override
	public void connect() 
	{
		totalReceived = 0;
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
	
	/**
	 * The key is compared with the source address of each message in run(), and key -1 receives
	 * every delivered message; a stream already listed under that key is not added twice, and the
	 * lock keeps the map from changing while run() hands out a message.
	 */
	public synchronized void registerReceiver(int destID, TransportOutputStream outputStream) 
	{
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
	    // An unknown key or a stream not in the list leaves everything unchanged; a list emptied
	    // here stays in the map, so receivers.size() still counts its key.
	    ArrayList<TransportOutputStream> list = receivers.get(destID);
	    if (list == null) return;
	    list.remove(outputStream);
	}

	@Override
	public void setTargetCodec(TargetDecoder dec, TargetEncoder enc) 
	{
		this.dec = dec;
		this.enc = enc;
	}

	//------------------------------  UTILS  ------------------------------

	@Override
	public void write(byte[] buffer) throws IOException 
	{ 
	}

	/*
	 * The thread is started once. stop is cleared here, so a disconnect() during the wait for
	 * receivers still ends the read, and isDone() is false until the read has ended.
	 */
	public synchronized void start() {
		// Only the first call on a new thread with stop still true starts it; while the thread
		// runs or after it ends, further calls do nothing, so one object replays its file at most
		// once.
		if(stop && getState() == State.NEW) {
			stop = false;
			super.start();
		}
	}
	
	private String getFullPath (String fileName) {
		return fileName;
	}

        public boolean isDone()
        {
            return stop;
        }

	@Override
	public void run() 
	{
		PushbackInputStream input = null;
		byte[] buffer = new byte[maxBlockSize];
                String fileName = null;

		
		try 
		{
                    fileName = getFullPath(this.fileName);

                    File file = new File(fileName);
                    
                    FileInputStream fis = new FileInputStream(file);

                    // At most pushbackSize bytes can be unread; a cut tail longer than that makes
                    // unread() throw IOException, which ends the read.
                    input = new PushbackInputStream(fis, pushbackSize);
		} 
		catch (FileNotFoundException e) 
		{
			// The thread ends without reading.
			UIATrace.logString( _traceLogHeader + " File not found: " + fileName);
			stop = true;
			return;
		}
		
		
		
		// Give waiting threads a few chances to register receivers
		for (int n = 10; n > 0; --n)
		{
			try
			{
				if (receivers.size() > 0)
				{
					// Setting n to 0 ends the loop after this sleep, so at least one 500 ms pause
					// is always taken; with no receivers the wait runs ten pauses, 5 s in all, and
					// reading starts regardless.
					n = 0;
				}
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
				// Ignore;
			}
		}
		
		
		this.totalReceived = 0;
		
		int numRead = 0;

		int messageLength = 0;
		boolean onePacket = false;
		
		int pos = 0;
		int ids = -1;  // source id
		int idt = 0;   // target id
		int headerType = 0;

		UIATrace.logString( _traceLogHeader + " Start reading file: " + fileName);
		while (!stop)
		{
			try 
			{
				// For this stream available() counts the pushed-back bytes plus what the file has
				// left, so 0 means the whole file, any cut tail included, has been consumed.
				numRead = input.available();
				if (numRead == 0) 
				{
					stop = true;
					break;
				}
				// The pushed-back tail is returned first, so a message cut at the end of the last
				// block starts again at offset 0 of this one.
				numRead = input.read(buffer, 0, Math.min(numRead, buffer.length));
				
				pos = 0;
				onePacket = false;
				messageLength = 0;

				// Each pass handles one record at pos; a continue in this do-while jumps to the
				// loop test, so every continue below sets onePacket first to leave the block.
				do {
					headerType = UAPacket.peekHeaderType(dec, buffer, pos);

					switch (headerType)
					{
						case 0 :
							// Type 0 records are skipped by their own length and counted, but
							// never delivered. One cut at the end of the block, its length word
							// included, is read again with the next block, like a message below.
							int len = UAPacket.peekRecLength(dec, buffer, pos);
							// Example: with numRead 100 and pos 98 fewer than 4 bytes remain for
							// the length word, so those 2 bytes are unread and this block is done.
							if (pos + 4 > numRead || len + pos > numRead) {
								input.unread(buffer, pos, (numRead - pos));
								onePacket = true;
								continue;
							}
							// A zero length would leave pos where it is and read the same record
							// forever, so it ends the read instead.
							if (len == 0) {
								stop = true;
								onePacket = true;
								UIATrace.logString(_traceLogHeader + " Invalid junk record length 0");
								continue;
							}
							pos += len;
							totalReceived += len;
							if (pos >= numRead) {
								// all messages processed
								onePacket = true;
							}
							continue;
						case 2:
						case 10:
						case 11:
						case 12:
						{
							EvtRecHeader compactHeader = new EvtRecHeader ();
							// The whole header must lie inside the block before read() parses it;
							// each break below leaves the switch, not the loop, so control reaches
							// the onePacket test either with idt, ids and messageLength set or
							// with onePacket already true.
							if (compactHeader.getRawSize() + pos > numRead) {
								input.unread(buffer, pos, (numRead - pos));
								onePacket = true;
								continue;
							}
							
							try
							{
								compactHeader.read(buffer, pos);
								messageLength = compactHeader.getEventLength();
								idt = UAPacket.peekDestAddr(dec, buffer, pos);
								ids = UAPacket.peekSrcAddr(dec, buffer, pos);
								break;
							}
							catch (AbstractMessage.IllegalMessageException e)
							{
								onePacket = true;
								stop = true;
								UIATrace.logString(_traceLogHeader + " IllegalMessageException: " + e.getMessage());
								break;
							}
						}
						case 9:
						{
							UAMsgHeader msgHeader = new UAMsgHeader ();
							if (msgHeader.getRawSize() + pos > numRead) {
								input.unread(buffer, pos, (numRead - pos));
								onePacket = true;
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
								onePacket = true;
								stop = true;
								UIATrace.logString(_traceLogHeader +  " IllegalMessageException: " + e.getMessage());
								break;
							}
						}
						default :
							// No length is read for an unknown type, so there is no way to step
							// past it and the whole read ends.
							onePacket = true;
							stop = true;
							UIATrace.logString(_traceLogHeader + " Unsupported UAPacket header type: " + headerType);
					}
					
					// Reached with onePacket set only when a header could not be parsed or the
					// type was unsupported; both cases have already set stop.
					if (onePacket) break;
					
					// Any destination other than 0xFFFF ends the whole read rather than skipping
					// the one message.
					if (idt != 0xFFFF)
					{
						stop = true;
						onePacket = true;
						UIATrace.logString(_traceLogHeader + " Invalid destination: " + Integer.toHexString(idt));
						break;
					}
					
					if (messageLength <= 0)
					{
						stop = true;
						onePacket = true;
						UIATrace.logString(_traceLogHeader + " Invalid message length " + Integer.toHexString(messageLength));
						break;
					}
		
					// Keep the incomplete last message for the next read
					if (messageLength + pos > numRead) {
						input.unread(buffer, pos, (numRead - pos));
						onePacket = true;
						continue;
					}
										
					// Receivers are not added or removed while a message is handed out
					synchronized (this)
					{
						// Process data and events messages
						ArrayList<TransportOutputStream> lstat = receivers.get(ids);
						// A message whose source has no receivers is passed over, but its length
						// is still added to totalReceived.
						if (lstat != null)
						{
							for (TransportOutputStream stat : lstat)
							{
								stat.write(buffer, pos, messageLength);
							}
						}
						
						// Process session control messages 'All transport' destination id -1 if have any
						lstat = receivers.get(-1);
						if (lstat != null)
						{
							for (TransportOutputStream stat : lstat)
							{
								stat.write(buffer, pos, messageLength);
							}
						}
					}
					
					pos += messageLength;
					totalReceived += messageLength;
					
					if (pos >= numRead) {
						// all messages processed
						onePacket = true;
					}
				} while (!onePacket);

				// A cut message that the file ends in is never completed, so reading ends here.
				if (!stop && pos < numRead && input.available() == numRead - pos)
				{
					// Example: a 1000-byte block ending in a message cut at 900 leaves 100 bytes
					// pushed back; if available() is then also 100, the file has nothing after
					// them.
					stop = true;
					UIATrace.logString(_traceLogHeader + " File ends in a cut message at " + pos);
				}
			} 
			catch (IOException e) 
			{
				// Any read or unread failure ends the read, and with stop true isDone() reports it
				// as ended.
				stop = true;
				UIATrace.logString(_traceLogHeader + " IOException: " + e.getMessage());
				break;
			}
		}

		if (input != null)
		{ 
			try {
				input.close();
			} catch (IOException e) {}
		}
	}
	
	/**
	 * Keyed by message source address, with -1 for streams that take every delivered message.
	 */
	TreeMap<Integer, ArrayList<TransportOutputStream>> receivers = new TreeMap<Integer, ArrayList<TransportOutputStream>> ();
	
	int maxBlockSize = 1048704;

	/**
	 * Bytes of delivered messages and of skipped type 0 records; reset by connect() and again in
	 * run() once the wait for receivers is over.
	 */
	public long totalReceived = 0;
	
	String fileName = null;

	static BinFileTransportFactory binFileTransportFactory = null;

	boolean endpointBased = false;
	
	TargetDecoder dec = null;
	TargetEncoder enc = null;
	
    static String _traceLogHeader = "[File] ";

    static int pushbackSize = 32*1024;

    /**
     * False from connect() until the read has ended. start() relies on it.
     */
    volatile boolean stop = true;
    
    static public class BinFileTransportFactory 
	    		implements		ITransportAdaptorFactory
	{
		/**
		 * @see com.ti.uia.host.core.ITransportAdaptorFactory#createInstance(com.ti.uia.host.core.Session, com.ti.uia.host.core.Endpoint, com.ti.uia.host.core.ITransportAdaptor.PortType)
		 */
		public ITransportAdaptor createInstance (Session session, Endpoint ep, PortType portType)
		       throws IFactory.FactoryException 
		{
			// Only a non-null session with an event transport configuration, a Default or DataOnly
			// port and no endpoint is accepted; the file name comes from that configuration and
			// the transport is returned unconnected.
			if (session == null)
			{
				throw new IFactory.FactoryException("Cannot create BinFileTransport with NULL session.");
			}

			if (portType != PortType.Default && portType != PortType.DataOnly)
			{
				throw new IFactory.UnsupportedTypeException ("Cannot create BinFileTransport for portType = " + portType.toString());
			}

			if (ep != null)
			{
				throw new IFactory.UnsupportedTypeException("Unsupported endpoint specific file transport.");
			}
				
			// Session
			Session.Config sessionConfig = session.getConfig();
			
			// Main transport
			Session.Config.Transport transport = sessionConfig.getEventTransport();
			if (transport == null)
			{
				throw new IFactory.FactoryException("Cannot create BinFileTransport with NULL transport configuration.");
			}
			
			BinFileTransport binFileTransport = new BinFileTransport ("File");
			binFileTransport.setFileName(transport.getFile());
		
			return binFileTransport;
		}
	}
}
