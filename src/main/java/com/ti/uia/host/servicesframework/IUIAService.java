package com.ti.uia.host.servicesframework;

/**
 * A service that the service manager registers and sends the commands of.
 */
public interface IUIAService extends IUIAServiceAckListener {

	void reset();

	void sendCmd(EnumCmdType cmdType, String command, String[] arguments);

	EnumSendCmdReturnCodes sendCmd(EnumCmdType cmdType, String cmd, String strArgs, int destId, IUIAServiceAckListener ackListener);

	String getName();

	void setServiceId(int serviceId);

	int getServiceId();

	String getStrJSONArgsDescriptor(String cmd);

	void setIsBigEndianTarget(boolean isBigEndian);

	void setMaxMessageSize(int messageSize);
}
