package com.ti.uia.host.servicesframework;

/**
 * A view of a service's data, told when it must be drawn again.
 */
public interface IUIAServiceView {

	void onRefreshRequired(Object source, EnumReasonForRefresh reason);
}
