package com.ti.uia.host.factories;

import com.ti.uia.host.util.UIATrace;

import java.util.Vector;

public class RecyclingFactory implements IRecyclingFactory {
	
	/**
	 * Together with inUseQueue, this holds every object the factory knows about. An object is
	 * normally in exactly one of the two.
	 */
	protected Vector<IFactoryCreatedObject> freeQueue = null; //!< Queue of factory created objects that are not IN_USE 
    public Vector<IFactoryCreatedObject> inUseQueue = null; //!< Queue of factory created objects that are IN_USE.
    protected String name = "";
    protected IFactoryObjectCreator factoryObjCreator = null;
    private volatile boolean disposed = false;

	/**
     * Creates a new Factory for factory created objects. The factory creates new objects and
     *  recycles old objects that are no longer needed. 
     */
    public RecyclingFactory(String factoryName, IFactoryObjectCreator factoryObjCreator)
    {
        name = factoryName;
        freeQueue = new Vector<IFactoryCreatedObject>();
        inUseQueue = new Vector<IFactoryCreatedObject>();
        this.factoryObjCreator = factoryObjCreator;
    }

    /**
     * Leaves factoryObjCreator null, so setFactoryObjectCreator must be called before the first
     * createInstance that finds the free queue empty.
     */
    public RecyclingFactory()
    {
        freeQueue = new Vector<IFactoryCreatedObject>();
        inUseQueue = new Vector<IFactoryCreatedObject>();
    }

    /**
     * Returns the factory's name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Creates a FactoryCreatedObject. It either recycles one that was previously created,
     * or creates a new one as needed.
     **/
    public synchronized IFactoryCreatedObject createInstance()
    {
        IFactoryCreatedObject retObj = null;

        if (freeQueue.size() > 0)
        {
            // Reuses the oldest freed object first. Its factory is kept from when it was created,
            // and its logged status is RECYCLED.
            retObj = freeQueue.get(0);
            freeQueue.remove(retObj);
            inUseQueue.add(retObj);
        }
        else
        {
            retObj = factoryObjCreator.createObject();
            // Only new objects log CREATED, and only they get setFactory. Both paths end IN_USE.
            retObj.setFactoryObjectState(IFactoryCreatedObject.EnumFactoryObjectStates.CREATED);

            retObj.setFactory(this);
            inUseQueue.add(retObj);
        }
        UIATrace.logString(retObj.getFactoryObjectStatus() + ": " + name + " Factory.CreateInstance");

        retObj.setFactoryObjectState(IFactoryCreatedObject.EnumFactoryObjectStates.IN_USE);
        return retObj;
    }

    /**
     * Sets the factory object creator to use when creating objects.
     * @param factoryObjCreator the factoryObjectCreator object to use when creating objects.
     */
    public void setFactoryObjectCreator(IFactoryObjectCreator factoryObjCreator)
    {
        this.factoryObjCreator = factoryObjCreator;
    }
    
    public synchronized String getStatus()
    {
    	String retString = name + ".freeQueue: ";
        for (IFactoryCreatedObject temp : freeQueue)
        {
            retString += temp.getFactoryObjectId() + " ";
        }
        retString += "\n" + name+ ".inUse queue: ";
        for (IFactoryCreatedObject temp : inUseQueue)
        {
            retString += temp.getFactoryObjectId() + " ";
        }
        return retString;
    	
    }
    
    public int getNumInUse ()
    {
        return inUseQueue.size();
    }
    
    /**
     * Release object. This packs up the object in order to be reused. 
     **/
    public synchronized void onRelease(IFactoryCreatedObject thisObj)
    {
        // Releasing an object already in the free queue changes nothing. An object found in
        // neither queue is still adopted into the free queue and traced.
        if (inUseQueue.contains(thisObj) == true)
        {
            inUseQueue.remove(thisObj);
            freeQueue.add(thisObj);
            thisObj.setFactoryObjectState(IFactoryCreatedObject.EnumFactoryObjectStates.RECYCLED);
        }
        else if (freeQueue.contains(thisObj) == false)
        {
            freeQueue.add(thisObj);
            thisObj.setFactoryObjectState(IFactoryCreatedObject.EnumFactoryObjectStates.RECYCLED);
            UIATrace.logString("RecyclingFactory.onRelease: Factory object not in either freeQueue or inUseQueue. obj = :" + 
                    thisObj.getFactoryObjectStatus() + "\n" + getStatus());
        }
        UIATrace.logString(getStatus() +": RecyclingFactory.onRelease");
    }
    
    /**
     * Pack up and all its factory created objects. This implementation of dispose
     * blindly disposes of all objects. If only specific objects need to be disposed, this
     * routine can be overridden to implement specific dispose logic.
     **/
    public void dispose()
    {
    	dispose(true);
    }
    
    public synchronized void dispose(boolean disposeFactoryObjectFlag)
    {
        if (disposed == false)
        {
	        if (disposeFactoryObjectFlag == true)
	        {
	        	try
	        	{
	        		disposeAllObjects();    
	        	}
	        	catch (RuntimeException e)
	        	{
	        		// A RuntimeException from one object's dispose ends the loop. That object and
	        		// those after it stay in their queues.
	        		e.printStackTrace();
	        	}
	        }
        }
        // Set even when disposeFactoryObjectFlag is false, so a later dispose(true) will not
        // dispose the objects.
        disposed = true;
    }

    public boolean isDisposed()
    {
        return disposed;
    }
    
    protected synchronized void disposeAllObjects()
    {
        // Clear the free queue and dispose it's objects
        while (freeQueue.size() > 0)
        {
            IFactoryCreatedObject fco = freeQueue.get(0);
            if (!fco.isDisposed()) {
            	// Objects already disposed are skipped but still removed from the queue.
            	fco.dispose(this);
            }
            freeQueue.remove(0);
        }
        
        // Clear the inUse queue.
        while (inUseQueue.size() > 0)
        {
            // Objects still in use are disposed as well, not only the free ones.
            IFactoryCreatedObject fco = inUseQueue.get(0);
            if (!fco.isDisposed()) {
            	fco.dispose(this);
            }
            inUseQueue.remove(0);
        }    	
    }

}
