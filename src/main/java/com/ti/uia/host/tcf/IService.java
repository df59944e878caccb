package com.ti.uia.host.tcf;

/**
 * A service that a channel offers.
 */
public interface IService {
}
