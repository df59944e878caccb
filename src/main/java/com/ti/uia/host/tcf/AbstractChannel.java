package com.ti.uia.host.tcf;

import java.io.IOException;

/**
 * Base of a channel to a remote peer, moving bytes through read() and write().
 */
public abstract class AbstractChannel implements IChannel {

	protected IPeer remotePeer;

	public AbstractChannel(IPeer remotePeer)
	{
		this.remotePeer = remotePeer;
	}

	/**
	 * Nothing is buffered here, so there is nothing to flush.
	 */
	public void flush() throws IOException
	{
	}

	protected abstract int read() throws IOException;

	protected abstract void write(int b) throws IOException;

	protected abstract void stop() throws IOException;
}
