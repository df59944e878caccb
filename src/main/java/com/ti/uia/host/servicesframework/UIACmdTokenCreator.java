/*
 * Creates blank UIACmdToken objects when a recycling factory asks for one; each token is filled in
 * later through config.
 */
package com.ti.uia.host.servicesframework;

import com.ti.uia.host.core.Endpoint;
import com.ti.uia.host.factories.IFactoryCreatedObject;
import com.ti.uia.host.factories.IFactoryObjectCreator;

public class UIACmdTokenCreator implements IFactoryObjectCreator 
{
	private Endpoint endpoint = null;
	
	public UIACmdTokenCreator(Endpoint endpoint)
	{
		this.endpoint = endpoint;
	}
	
	@Override
	public IFactoryCreatedObject createObject() 
	{		
		return new UIACmdToken();
	}

}
