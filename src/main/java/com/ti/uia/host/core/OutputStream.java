package com.ti.uia.host.core;

/**
 * Output side of a transport, as TCPTransport.getOutputStream() names it.
 */
public abstract class OutputStream extends java.io.OutputStream {
}
