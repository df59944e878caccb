/*
 * Creates endpoints; a failure comes as FactoryException.
 */
package com.ti.uia.host.core;

public interface IEndpointFactory {

    Endpoint createInstance() throws IFactory.FactoryException;
}
