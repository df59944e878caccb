/*
 * Makes a fresh object for a recycling factory to hand out.
 */
package com.ti.uia.host.factories;

public interface IFactoryObjectCreator {

	IFactoryCreatedObject createObject();
}
