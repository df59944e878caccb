/*
 * Presents an endpoint as a remote peer. The ID is the endpoint's destination ID as a decimal
 * string, the name is the endpoint's name, and opening a channel returns the endpoint's service
 * manager. The OS and transport names are fixed strings.
 */
package com.ti.uia.host.servicesframework;

import com.ti.uia.host.core.Endpoint;
import com.ti.uia.host.tcf.IChannel;
import com.ti.uia.host.tcf.IPeer;

import java.util.Map;

public class UIARemotePeer implements IPeer 
{
	private Endpoint owner = null;
	public UIARemotePeer(Endpoint owner)
    {
    	this.owner = owner;
    }
	@Override
	public Map<String, String> getAttributes() 
	{
		return null;
	}

	@Override
	public String getID() 
	{

		return String.valueOf(owner.getDestID());
	}

	@Override
	public String getName() 
	{
		return owner.getName();
	}

	@Override
	public String getOSName() 
	{
		
		return "DSP/BIOS";
	}

	@Override
	public String getTransportName()
	{
		
		return "TCP";
	}

	@Override
	public IChannel openChannel() 
	{
		
		return owner.getServiceMgr();
	}

}
