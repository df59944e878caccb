/*
 * Failures of the endpoint and transport factories; UnsupportedTypeException extends
 * FactoryException, so one catch of FactoryException covers both.
 */
package com.ti.uia.host.core;

/**
 * The failures of the endpoint and transport factories.
 */
public interface IFactory {

    class FactoryException extends Exception {

        private static final long serialVersionUID = 1L;

        public FactoryException(String message) {
            super(message);
        }
    }

    class UnsupportedTypeException extends FactoryException {

        private static final long serialVersionUID = 1L;

        /**
         * Uses the fixed message Unsupported type.
         */
        public UnsupportedTypeException() {
            super("Unsupported type");
        }

        public UnsupportedTypeException(String message) {
            super(message);
        }
    }
}
