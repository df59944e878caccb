package com.ti.uia.host.endpoint;

import com.ti.uia.host.core.Endpoint;
import com.ti.uia.host.core.EndpointMetaModel;
import com.ti.uia.host.core.IEndpointFactory;
import com.ti.uia.host.core.IFactory;
import com.ti.uia.host.core.Session;
import com.ti.uia.host.util.SimpleMetaDataParser;

/**
 * An endpoint whose meta model is loaded from the RTA and UIA files.
 */

public class RuntimeEndpoint extends Endpoint 
{
    protected String rtaFile;
    protected String uiaFile;

    static RuntimeEndpointFactory runtimeEndpointFactory = null;

    public static IEndpointFactory getFactory ()
    {
        if(runtimeEndpointFactory == null)
        {
            runtimeEndpointFactory = new RuntimeEndpointFactory();
        }
        return runtimeEndpointFactory;
    }
    
    /**
     * The output file and UIA file go through their setters, but the RTA file is assigned
     * directly.
     */
    public void setFileNames (String outFile, String rtaFile, String uiaFile)
    {
        setOutFile(outFile);
        setUiaFile(uiaFile);
        this.rtaFile = rtaFile;
    }
    
    /**
     * Configures this endpoint from the given file names.
     * 
     * This method is for users to create a Runtime endpoint without using
     * a config file.
     */
    public void config (String outFile, String rtaFile, String uiaFile)
    {
    	setFileNames(outFile, rtaFile, uiaFile);
    	// With a null config, the meta model is loaded from the names just set by setFileNames.
    	config(null);    	
    }

    @Override
    public void config (Session.Config.Endpoint endpointConfig)
    {  
        // Each call starts from a fresh meta model, so configuring twice does not merge results
        // from earlier files.
        metaModel = new EndpointMetaModel();
    	SimpleMetaDataParser parser = new SimpleMetaDataParser();

        // Set the endpoint file names from the endpointConfig.
        // This is a no-op if endpointConfig is null.
        if (endpointConfig != null) {
            // A non-null config overrides any names set earlier through setFileNames or the
            // setters.
            setOutFile(endpointConfig.getOutFile());
            setUiaFile(endpointConfig.getUiaFile());
            setRtaFile(endpointConfig.getRtaFile());

            setProcessEndpointID(endpointConfig.getProcessEndpointID());
        }

        // load the meta model for this endpoint from the specified RTA
        // and UIA files
    	parser.setFileName(rtaFile, uiaFile);
    	// Parsing comes before super.config, so the meta model is already filled when the base
    	// configuration runs.
    	parser.parse(metaModel);

        super.config(endpointConfig);

    }

    @Override
	public void launch() {
	}

	@Override
	public void terminate() {		
	}

    /**
     * @return the rtaFile
     */
    public String getRtaFile ()
    {
        return rtaFile;
    }

    /**
     * @param rtaFile the rtaFile to set
     */
    public void setRtaFile (String rtaFile)
    {
        this.rtaFile = rtaFile;
    }

    /**
     * @return the uiaFile
     */
    public String getUiaFile ()
    {
        return uiaFile;
    }

    /**
     * @param uiaFile the uiaFile to set
     */
    public void setUiaFile (String uiaFile)
    {
        this.uiaFile = uiaFile;
    }
    
    public static class RuntimeEndpointFactory implements IEndpointFactory
    {
        @Override
        public Endpoint createInstance() throws IFactory.FactoryException
        {
           	return new RuntimeEndpoint();
    	}
    }
}
