/*
 * Holds a session's settings as plain values. A Config names the event transport and maps endpoint
 * names to per-endpoint settings. Each Transport gives an address or a file, and each nested
 * Endpoint gives its output and metadata file names, its process endpoint id and its own event
 * transport.
 */
package com.ti.uia.host.core;

import java.util.Map;

/**
 * A session's configuration: the transport that carries the events and the endpoints by name.
 */
public class Session {

    /**
     * Transport name for a serial link.
     */
    public static final String TRANSPORT_UART = "UART";

    private Config config;

    public Session(Config config) {
        this.config = config;
    }

    public Config getConfig() {
        return config;
    }

    public static class Config {

        private Transport eventTransport;
        /**
         * Inside Config the name Endpoint means Config.Endpoint, the settings class below, not
         * core.Endpoint.
         */
        private Map<String, Endpoint> endpoints;

        public Config(Transport eventTransport, Map<String, Endpoint> endpoints) {
            this.eventTransport = eventTransport;
            this.endpoints = endpoints;
        }

        public Transport getEventTransport() {
            return eventTransport;
        }

        /**
         * Looks in the map given to the constructor, which is kept as passed; an unknown name
         * gives null.
         */
        public Endpoint getEndpoint(String name) {
            return endpoints.get(name);
        }

        /**
         * Where a transport reaches the target: an address (a serial port, say) or a file.
         */
        public static class Transport {

            private String address;
            private String file;

            /**
             * Either value may be null; no check is made here.
             */
            public Transport(String address, String file) {
                this.address = address;
                this.file = file;
            }

            public String getAddress() {
                return address;
            }

            public String getFile() {
                return file;
            }
        }

        public static class Endpoint {

            private String outFile;
            private String rtaFile;
            private String uiaFile;
            private int processEndpointID;
            /**
             * Kept apart from Config's eventTransport, so each endpoint can name its own.
             */
            private Transport eventTransport;

            public Endpoint(String outFile, String rtaFile, String uiaFile, int processEndpointID, Transport eventTransport) {
                this.outFile = outFile;
                this.rtaFile = rtaFile;
                this.uiaFile = uiaFile;
                this.processEndpointID = processEndpointID;
                this.eventTransport = eventTransport;
            }

            public String getOutFile() {
                return outFile;
            }

            public String getRtaFile() {
                return rtaFile;
            }

            public String getUiaFile() {
                return uiaFile;
            }

            public int getProcessEndpointID() {
                return processEndpointID;
            }

            public Transport getEventTransport() {
                return eventTransport;
            }
        }
    }
}
