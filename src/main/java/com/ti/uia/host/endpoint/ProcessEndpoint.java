package com.ti.uia.host.endpoint;

import com.ti.uia.host.core.Endpoint;
import com.ti.uia.host.core.IEndpointFactory;
import com.ti.uia.host.core.IFactory;
import com.ti.uia.host.core.Session;

/**
 * An agent running on the host that communicates with a corresponding agent on
 * another process.
 */

public class ProcessEndpoint extends RuntimeEndpoint 
{
    /**
     * Created lazily on the first getFactory() call and reused afterwards.
     */
    static ProcessEndpointFactory processEndpointFactory = null;

    /**
     * Hides RuntimeEndpoint.getFactory(), so the class named in the call decides which factory
     * comes back and which endpoint type it builds.
     */
    public static IEndpointFactory getFactory ()
    {
        if(processEndpointFactory == null)
        {
            processEndpointFactory = new ProcessEndpointFactory();
        }
        return processEndpointFactory;
    }
    
    /**
     * Configures this endpoint from the given endpoint config.
     */
    @Override
    public void config (Session.Config.Endpoint endpointConfig)
    {
        // All file-name handling and meta-model loading come from RuntimeEndpoint.config.
        super.config(endpointConfig);

        // Currently there is no process specific configs.
    }

    public static class ProcessEndpointFactory implements IEndpointFactory
    {
        @Override
        public Endpoint createInstance() throws IFactory.FactoryException
         {
    	   return new ProcessEndpoint();
    	}
    }

}
