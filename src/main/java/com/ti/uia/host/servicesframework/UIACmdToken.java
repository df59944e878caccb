/*
 * Holds the state of one outgoing command to a target: its sender, service name, ack listener,
 * endpoint and packed message header. Tokens are pooled, so config refills a recycled token before
 * each send, and release clears the sender and listener before returning the object to the
 * factory.
 */
package com.ti.uia.host.servicesframework;

import com.ti.uia.host.core.Endpoint;
import com.ti.uia.host.core.UAMsgHeader;
import com.ti.uia.host.decoder.TargetType;
import com.ti.uia.host.factories.AbstractFactoryObject;
import com.ti.uia.host.factories.IFactoryCreatedObject;
import com.ti.uia.host.factories.IRecyclingFactory;
import com.ti.uia.host.tcf.IToken;

public class UIACmdToken extends AbstractFactoryObject implements IToken, IFactoryCreatedObject{

	private boolean isCanceled = false;
	public Object sender = null;
	
	public String 				serviceName  = "";
	public UAMsgHeader      	header 	     = null;
	public IUIAServiceAckListener ackListener  = null;
	public Endpoint             endpoint = null;
	
	public UIACmdToken()
	{			
	}
	
	public void  config(Object sender, Endpoint endpoint, String serviceName, int serviceId, int cmdId, int seqNum, int tag, IUIAServiceAckListener ackListener)
	{
		this.endpoint = endpoint;
		this.sender = sender;
		this.serviceName = serviceName;
		this.ackListener = ackListener;
		// Reset so that a token reused after a cancel does not start out canceled.
		this.isCanceled = false;
		// initHeader must run before the setters below, because it creates the header on first use
		// and resets its fixed fields on a reused token.
		initHeader();
		this.header.setServiceId(serviceId);
		this.header.setDestAddr(endpoint.getDestID());
		this.header.setCmdId(cmdId);
		this.header.setTag(tag);
		this.header.setSeqNum(seqNum);
		// Packing comes last so that every field set above is in the packed form.
		this.header.pack();
	}
	
	public boolean cancel() 
	{
		this.isCanceled = true;
		this.release();
		return true;
	}

	public boolean isCanceled() 
	{
		return isCanceled;
	}

	private void initHeader()
	{
		if(this.header == null)
			this.header = new UAMsgHeader();
		// The payload endian flag is 1 for a big-endian target and 0 for any other target.
		if(this.endpoint.getTargetEndianess() == TargetType.Endianess.BIG)
			this.header.setPayloadEndian(1);
		else
			this.header.setPayloadEndian(0);
		this.header.setMsgLength(16);
		this.header.setMsgType(UAMsgHeader.EnumMsgType.CMD);
		this.header.setSrcAddr(65535);
	}

	@Override
	public void release() 
	{
		// These references are cleared so a pooled token no longer holds the previous caller and
		// listener.
		ackListener = null;
		sender = null;
		super.release();
	}

	@Override
	public boolean isDisposed() 
	{
		return super.isDisposed();
	}

	@Override
	public void dispose(IRecyclingFactory factory) 
	{
		super.dispose(factory);
	}
	
}
