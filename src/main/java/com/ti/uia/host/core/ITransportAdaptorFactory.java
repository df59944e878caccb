/*
 * Builds a transport for a session, endpoint and port type, failing with FactoryException.
 */
package com.ti.uia.host.core;

public interface ITransportAdaptorFactory {

    ITransportAdaptor createInstance(Session session, Endpoint endpoint, ITransportAdaptor.PortType portType)
            throws IFactory.FactoryException;
}
