package com.ti.uia.host.servicesframework;

/**
 * Told of the target's reply to a command.
 */
public interface IUIAServiceAckListener {

	void onAck(Object sender, UIACmdToken token, byte[] data);

	void onError(Object sender, UIACmdToken token, byte[] data, String reason);
}
