package com.ti.uia.host.tcf;

/**
 * A command in flight.
 */
public interface IToken {

	boolean cancel();
}
