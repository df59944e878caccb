package com.ti.uia.host.servicesframework;

import java.util.ArrayList;
import java.util.List;

/**
 * A registered service and the views registered with it.
 */
public class ServiceInfo {

	public int serviceId;
	public IUIAService service;
	public List<IUIAServiceView> listOfViews = new ArrayList<IUIAServiceView>();

	public ServiceInfo(int serviceId, IUIAService service)
	{
		this.serviceId = serviceId;
		this.service = service;
	}

	public void dispose()
	{
		listOfViews.clear();
	}
}
