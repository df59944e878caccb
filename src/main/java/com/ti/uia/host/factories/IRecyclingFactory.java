/*
 * Called when a handed-out object is released back to its factory.
 */
package com.ti.uia.host.factories;

public interface IRecyclingFactory {

	void onRelease(IFactoryCreatedObject object);
}
