package com.ti.uia.host.core;

import com.ti.uia.host.decoder.DefaultLookupManager;
import com.ti.uia.host.decoder.TargetDecoder;
import com.ti.uia.host.decoder.TargetEncoder;
import com.ti.uia.host.decoder.TargetType;
import com.ti.uia.host.servicesframework.UIAServiceManager;

/**
 * The host's side of one target. It owns the service manager that commands the target, the
 * message agent that carries commands and replies over the attached transport, and the stream
 * that the target's event records arrive in.
 */
public abstract class Endpoint {

    protected EndpointMetaModel metaModel = new EndpointMetaModel();

    private String name = "";
    private int destID = 0;
    private String outFile;
    private int processEndpointID;
    private TargetEncoder targetWordEncoder;
    private TargetDecoder targetWordDecoder;
    private InputStream inputStream = new InputStream();
    private MessageTransferAgent messageTransferAgent = new MessageTransferAgent(inputStream);
    private UIAServiceManager serviceMgr = new UIAServiceManager(this);
    private DefaultLookupManager lookupManager = new DefaultLookupManager();
    private TimeDomain timeDomain = new TimeDomain();

    protected Endpoint() {
        serviceMgr.setAgent(messageTransferAgent);
    }

    /**
     * Builds the target codecs from the meta model. endpointConfig may be null.
     */
    public void config(Session.Config.Endpoint endpointConfig) {
        targetWordDecoder = new TargetDecoder(getTargetEndianess());
        targetWordEncoder = new TargetEncoder(getTargetEndianess());
        lookupManager.setParentEndpoint(this);
    }

    /**
     * Joins a transport to this endpoint: the transport decodes with the endpoint's codecs, hands
     * the packets from this endpoint's target to the message agent, and carries its commands.
     */
    public void attachTransport(ITransportAdaptor transport) {
        transport.setTargetCodec(targetWordDecoder, targetWordEncoder);
        transport.registerReceiver(destID, messageTransferAgent);
        messageTransferAgent.setTransport(transport);
    }

    public abstract void launch();

    public abstract void terminate();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The target's address in packet headers.
     */
    public int getDestID() {
        return destID;
    }

    public void setDestID(int destID) {
        this.destID = destID;
    }

    public void setOutFile(String outFile) {
        this.outFile = outFile;
    }

    public void setProcessEndpointID(int processEndpointID) {
        this.processEndpointID = processEndpointID;
    }

    public EndpointMetaModel getMetaModel() {
        return metaModel;
    }

    public TargetType.Endianess getTargetEndianess() {
        return metaModel.getEndianess();
    }

    public TargetEncoder getTargetWordEncoder() {
        return targetWordEncoder;
    }

    public TargetDecoder getTargetWordDecoder() {
        return targetWordDecoder;
    }

    public UIAServiceManager getServiceMgr() {
        return serviceMgr;
    }

    public IMsgAgent getMessageTransferAgent() {
        return messageTransferAgent;
    }

    public DefaultLookupManager getLookupManager() {
        return lookupManager;
    }

    public TimeDomain getTimeDomain() {
        return timeDomain;
    }

    /**
     * The event records that the target sent, to decode with BaseLoggerDecoder.
     */
    public InputStream getInputStream() {
        return inputStream;
    }
}
