/*
 * Keeps one endpoint's services, looked up by numeric ID and by name, together with the views
 * attached to each service, and sends their commands to the target. sendCmd takes a pooled token,
 * fills its header with a fresh sequence number and hands the message to the endpoint's message
 * transfer agent, naming itself as the ack listener unless the command is send-only. When the
 * target replies, onAck or onError finds the in-use token with the same sequence number, passes
 * the reply to that token's listener and releases the token. Refresh notices are fanned out to the
 * views.
 */
package com.ti.uia.host.servicesframework;

import com.ti.uia.host.core.Endpoint;
import com.ti.uia.host.core.IMsgAgent;
import com.ti.uia.host.factories.RecyclingFactory;
import com.ti.uia.host.tcf.AbstractChannel;
import com.ti.uia.host.tcf.IChannel;
import com.ti.uia.host.tcf.IPeer;
import com.ti.uia.host.tcf.IService;
import com.ti.uia.host.tcf.IToken;
import com.ti.uia.host.util.UIATrace;

import java.io.IOException;
import java.util.Collection;
import java.util.TreeMap;

public class UIAServiceManager extends AbstractChannel implements IUIAServiceMgr, IMsgAgent.IAckListener,IUIAServiceView {

	private Endpoint owner = null;
	/**
	 * Pool of command tokens; onAck and onError search its in-use queue to pair each reply with
	 * its command.
	 */
	private RecyclingFactory cmdTokenFactory = null;
	/**
	 * The two maps are kept in step by registerService and unregisterService, and reset clears
	 * both.
	 */
	TreeMap<Integer, IUIAService> servicesById    = new TreeMap<Integer, IUIAService>();   
	TreeMap<String, ServiceInfo>  servicesByName  = new TreeMap<String, ServiceInfo>();
	private IMsgAgent   msgAgent = null; 
	/**
	 * Last sequence number used; sendCmd increments before use, so the first command carries 2.
	 */
	private int seqNum = 1;
	public UIAServiceManager(Endpoint owner) 
	{
		super(new UIARemotePeer(owner));
		this.owner = owner;
		this.cmdTokenFactory  = new RecyclingFactory("UIACmdTokenFactory", new UIACmdTokenCreator(owner));
	}
	
    public void setAgent(IMsgAgent messageTransferAgent)
    {
    	this.msgAgent = messageTransferAgent;
    }
    
	public void reset()
	{
		servicesById.clear();
		servicesByName.clear();
	}
	
	public void registerService(int serviceId, IUIAService service)
	{
		// The ID is set on the service before it is stored, because the name-based sendCmd reads
		// it back through getServiceId.
		service.setServiceId(serviceId);
		ServiceInfo serviceInfo = new ServiceInfo(serviceId, service);
		this.servicesById.put(serviceId, service);
		this.servicesByName.put(service.getName(), serviceInfo);
	}

	public void unregisterService(int serviceId, IUIAService service)
	{
		// The info is fetched before removal so it can still be disposed afterwards; for an
		// unknown name only the ID entry is removed.
		ServiceInfo serviceInfo = this.servicesByName.get(service.getName());
		this.servicesById.remove(serviceId);
		this.servicesByName.remove(service.getName());
		if(serviceInfo != null)
			serviceInfo.dispose();
	}
	
	public void registerViewWithService(String serviceName, IUIAServiceView view)
	{
		// A view for a name that is not registered is ignored.
		ServiceInfo serviceInfo = servicesByName.get(serviceName);
		if(serviceInfo != null)
			serviceInfo.listOfViews.add(view);
	}

	public void unregisterViewWithService(String serviceName, IUIAServiceView view)
	{
		ServiceInfo serviceInfo = servicesByName.get(serviceName);
		if(serviceInfo != null)
			serviceInfo.listOfViews.remove(view);
	}

	public IUIAService getService(int serviceId)
	{
		return this.servicesById.get(serviceId);
	}

	public IUIAService getService(String name)
	{
		IUIAService service = null;
		ServiceInfo serviceInfo = this.servicesByName.get(name);
		if(serviceInfo != null)
			service = serviceInfo.service;
		return service;
	}
	
	public String  getStrArgsDescriptor(int serviceId, String argsType)
	{
		// Stays empty when no service has this ID.
		String descriptor = "";
		IUIAService service = getService(serviceId);
		if(service != null)
		{
			descriptor = service.getStrJSONArgsDescriptor(argsType);
		}
		
		return descriptor;
	}
	
	public synchronized UIACmdToken sendCmd(EnumCmdType cmdType, Object sender, int serviceId, int cmdId, byte[] msg, int tag, IUIAServiceAckListener listener)
	{
		// 16-bit sequence number that never takes the value 0
		this.seqNum++;
		this.seqNum = this.seqNum & 0xFFFF;
		// Wraps at the 16-bit limit: after 65535 the increment gives 65536, the mask turns that
		// into 0, and 0 is replaced by 1.
		if(this.seqNum == 0)
			this.seqNum = 1;
		// The reply handlers find this token again by matching its header's sequence number.
		UIACmdToken token = (UIACmdToken)this.cmdTokenFactory.createInstance();
		IUIAService service = getService(serviceId);
		// An unknown ID still sends, with an empty service name in the token and in the trace.
		String serviceName = "";
		if(service != null)
			serviceName = service.getName();
		token.config(sender, this.owner, serviceName, serviceId, cmdId, this.seqNum, tag, listener);
		IMsgAgent.Msg msgObject = new IMsgAgent.Msg(token.header, msg);
		// ACK_ONLY marks the message as a shadow but, like the default case, registers this
		// manager to receive the reply.
		if(cmdType == EnumCmdType.ACK_ONLY)
		{
			msgObject.shadow = true;
			this.owner.getMessageTransferAgent().sendMsg(msgObject, this);
		}
		else if(cmdType == EnumCmdType.SEND_ONLY)
		{
			// No ack listener is passed here, so nothing waits for a reply and the token goes back
			// to the pool once the message is sent.
			this.owner.getMessageTransferAgent().sendMsg(msgObject, null);
			token.release();
		}
		else
		{
			this.owner.getMessageTransferAgent().sendMsg(msgObject, this);
		}
		
		if(UIATrace.isEnabled())
		{
			UIATrace.logString("UIA ServiceMgr: msg to target: endpoint=" + this.owner.getName() + ", service=" + serviceName + ", msg=" + msgObject.toString());
		}
		// For SEND_ONLY the returned token has already been released, with its sender and listener
		// cleared.
		return token;

	}
	
	public void sendCmd(EnumCmdType cmdType, Object sender, String serviceName, int cmdId, byte[] msg, int tag, IUIAServiceAckListener listener)
	{
		// An unknown name sends nothing, and the token from the ID-based overload is not returned.
		IUIAService service = getService(serviceName);
		if(service != null)
		{
			this.sendCmd(cmdType,sender, service.getServiceId(), cmdId, msg, tag, listener);
		}
	}

	@Override
	public void onAck(IMsgAgent.Msg msg) 
	{
		UIACmdToken cmdToken = null;
		int sn = msg.header.getSeqNum();
		
		// Linear search; the first in-use token whose 16-bit sequence number matches is taken.
		for(int i = 0; i < this.cmdTokenFactory.inUseQueue.size(); i++)
		{
			UIACmdToken curToken = (UIACmdToken)this.cmdTokenFactory.inUseQueue.get(i);
			if(curToken.header.getSeqNum() == sn)
			{
				cmdToken = curToken;
				break;
			}
		}
		
		if(cmdToken != null)
		{
			UIATrace.logString("UIA ServiceMgr: ack from target: endpoint=" + this.owner.getName() + ", service=" + cmdToken.serviceName + ", msg=" + msg.toString());
			// The listener is called before release, because release sets ackListener to null and
			// returns the token to the pool.
			cmdToken.ackListener.onAck(this.owner, cmdToken, msg.args);
			cmdToken.release();
		}
		else
		{
			UIATrace.logString("UIA ServiceMgr: Unexpected ack from target: endpoint=" + this.owner.getName() + ", msg=" + msg.toString());
		}
	}

	@Override
	public void onError(IMsgAgent.Msg msg)
	{
		UIACmdToken cmdToken = null;
		int sn = msg.header.getSeqNum();
		
		for(int i = 0; i < this.cmdTokenFactory.inUseQueue.size(); i++)
		{
			UIACmdToken curToken = (UIACmdToken)this.cmdTokenFactory.inUseQueue.get(i);
			if(curToken.header.getSeqNum() == sn)
			{
				cmdToken = curToken;
				break;
			}
		}
		
		if(cmdToken != null)
		{
			UIATrace.logString("UIA ServiceMgr: error from target: endpoint=" + this.owner.getName() + ", service=" + cmdToken.serviceName + ", msg=" + msg.toString());
			// The message type's name is passed as the error text.
			cmdToken.ackListener.onError(this.owner, cmdToken, msg.args, msg.header.getMsgType().toString());
			cmdToken.release();
		}
		else
		{
			UIATrace.logString("UIA ServiceMgr: Unexpected ack from target: endpoint=" + this.owner.getName() + ", msg=" + msg.toString());
		}
		
	}

	@Override
	public void onRefreshRequired(Object source, EnumReasonForRefresh reason) 
	{
		// When the source is a service, only that service's views are notified; any other source
		// notifies the views of every registered service.
		if(source instanceof IUIAService)
		{
			String name = ((IUIAService)source).getName();
			ServiceInfo serviceInfo = this.servicesByName.get(name);
			if(serviceInfo != null)
			{
				for(IUIAServiceView view: serviceInfo.listOfViews)
				{
					view.onRefreshRequired(source, reason);
				}
				
			}
		}
		else
		{
			Collection<ServiceInfo> values = this.servicesByName.values();
			
			for(ServiceInfo serviceInfo: values)
			{
				if(serviceInfo != null)
				{
					for(IUIAServiceView view: serviceInfo.listOfViews)
					{
						view.onRefreshRequired(source, reason);
					}
					
				}
			}
		}
	}

	@Override
	public void flush() throws IOException 
	{
		super.flush();
	}

	/**
	 * From here on, the IChannel and stream members have empty bodies or return null or 0; this
	 * manager's traffic goes through sendCmd and the ack callbacks.
	 */
	@Override
	public void addChannelListener(IChannel.IChannelListener channelListener) {

	}

	@Override
	public void addCommandServer(IService service,
			IChannel.ICommandServer commandServer) {

	}

	@Override
	public void addEventListener(IService localService,
			IChannel.IEventListener eventListener) {

	}

	@Override
	public void close() {

	}

	@Override
	public int getCongestion() {
		return 0;
	}

	@Override
	public IPeer getLocalPeer() {
		return null;
	}

	@Override
	public IService getLocalService(String name) {
		return null;
	}

	@Override
	public <V extends IService> V getLocalService(Class<V> c) {
		return null;
	}

	@Override
	public Collection<String> getLocalServices() {
		return null;
	}

	@Override
	public IPeer getRemotePeer() {
		return null;
	}

	@Override
	public IService getRemoteService(String name) {
		return null;
	}

	@Override
	public <V extends IService> V getRemoteService(Class<V> c) {
		return null;
	}

	@Override
	public Collection<String> getRemoteServices() {
		return null;
	}

	@Override
	public int getState() {
		return 0;
	}

	@Override
	public void redirect(String transportId) {

	}

	@Override
	public void rejectCommand(IToken token) {

	}

	@Override
	public void removeChannelListener(IChannel.IChannelListener channelListener) {

	}

	@Override
	public void removeCommandServer(IService service,
			IChannel.ICommandServer commandServer) {

	}

	@Override
	public void removeEventListener(IService localService,
			IChannel.IEventListener eventListener) {

	}

	@Override
	public IToken sendCommand(IService service, String name, byte[] data,
			IChannel.ICommandListener listener) {
		return null;
	}

	@Override
	public void sendResult(IToken token, byte[] data) {

	}

	@Override
	public <V extends IService> void setServiceProxy(Class<V> c,
			IService instance) {

	}

	@Override
	public void terminate(Throwable error) {

	}

	@Override
	protected int read() throws IOException {
		return 0;
	}

	@Override
	protected void stop() throws IOException {

	}

	@Override
	protected void write(int b) throws IOException {

	}

}
