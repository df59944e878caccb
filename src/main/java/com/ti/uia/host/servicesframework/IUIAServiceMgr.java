package com.ti.uia.host.servicesframework;

/**
 * Marks the manager of an endpoint's services.
 */
public interface IUIAServiceMgr {
}
