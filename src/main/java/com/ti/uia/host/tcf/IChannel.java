/*
 * Declares a channel to a remote peer. Services and listeners are added and removed per service,
 * commands go out by name with a listener and come back as tokens, and close or terminate ends the
 * channel. The nested listener and server interfaces declare no methods.
 */
package com.ti.uia.host.tcf;

import java.util.Collection;

/**
 * A communication channel between the host and a peer.
 */
public interface IChannel {

	interface IChannelListener {
	}

	interface ICommandServer {
	}

	interface IEventListener {
	}

	interface ICommandListener {
	}

	void addChannelListener(IChannelListener channelListener);

	void addCommandServer(IService service, ICommandServer commandServer);

	void addEventListener(IService localService, IEventListener eventListener);

	void close();

	int getCongestion();

	IPeer getLocalPeer();

	IService getLocalService(String name);

	<V extends IService> V getLocalService(Class<V> c);

	Collection<String> getLocalServices();

	IPeer getRemotePeer();

	IService getRemoteService(String name);

	<V extends IService> V getRemoteService(Class<V> c);

	Collection<String> getRemoteServices();

	int getState();

	void redirect(String transportId);

	void rejectCommand(IToken token);

	void removeChannelListener(IChannelListener channelListener);

	void removeCommandServer(IService service, ICommandServer commandServer);

	void removeEventListener(IService localService, IEventListener eventListener);

	/**
	 * The returned token is what rejectCommand and sendResult take to name a command.
	 */
	IToken sendCommand(IService service, String name, byte[] data, ICommandListener listener);

	void sendResult(IToken token, byte[] data);

	<V extends IService> void setServiceProxy(Class<V> c, IService instance);

	/**
	 * Takes the error that ended the channel, unlike close.
	 */
	void terminate(Throwable error);
}
