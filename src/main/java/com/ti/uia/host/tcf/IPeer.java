package com.ti.uia.host.tcf;

import java.util.Map;

/**
 * The other end of a channel.
 */
public interface IPeer {

	Map<String, String> getAttributes();

	String getID();

	String getName();

	String getOSName();

	String getTransportName();

	IChannel openChannel();
}
