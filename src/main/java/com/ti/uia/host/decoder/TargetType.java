package com.ti.uia.host.decoder;

/**
 * Properties of the target that decide how its bytes are laid out.
 */
public class TargetType {

    public enum Endianess { LITTLE, BIG }
}
