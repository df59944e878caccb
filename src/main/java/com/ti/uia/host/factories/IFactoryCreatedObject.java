package com.ti.uia.host.factories;

/**
 * An object that a recycling factory hands out, takes back on release() and hands out again.
 */
public interface IFactoryCreatedObject {

	enum EnumFactoryObjectStates { CREATED, IN_USE, RELEASED, RECYCLED }

	IRecyclingFactory getFactory();

	void setFactory(IRecyclingFactory factory);

	String getFactoryObjectId();

	void setFactoryObjectId(String objectId);

	String getFactoryObjectStatus();

	void setFactoryObjectState(EnumFactoryObjectStates state);

	void release();

	boolean isDisposed();

	void dispose(IRecyclingFactory factory);
}
