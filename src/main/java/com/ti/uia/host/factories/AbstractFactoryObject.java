/*
 * Holds an object's owning factory, its id and its lifecycle state, and hands the object back to
 * that factory on release; state starts RELEASED with an empty id.
 */
package com.ti.uia.host.factories;

public class AbstractFactoryObject implements IFactoryCreatedObject {

	private IRecyclingFactory factory = null;
	private String factoryObjectId = "";
	private EnumFactoryObjectStates factoryObjectState = EnumFactoryObjectStates.RELEASED;
	private boolean isDisposed = false;
	
	@Override
	public IRecyclingFactory getFactory() {
		return factory;
	}

	@Override
	public void setFactory(IRecyclingFactory factory) {
		this.factory = factory;
	}

	@Override
	public String getFactoryObjectId() {
		return factoryObjectId;
	}

	@Override
	public void setFactoryObjectId(String objectId) {
		factoryObjectId = objectId;
	}

	@Override
	public String getFactoryObjectStatus() {
		return factoryObjectState.toString();
	}

	@Override
	public void setFactoryObjectState(EnumFactoryObjectStates state) {
		factoryObjectState = state;
		
	}

	@Override
	public void release() {
		factoryObjectState = EnumFactoryObjectStates.RELEASED;
		// setFactory must have been called first; the factory's onRelease then overwrites the
		// RELEASED state with RECYCLED.
		factory.onRelease(this);
	}

	@Override
	public boolean isDisposed() {
		return isDisposed;
	}

	@Override
	public void dispose(IRecyclingFactory factory) {
		// Only sets the flag, so later dispose passes from a factory skip this object.
		isDisposed = true;
		
	}
}
