package com.ti.uia.host.core;

/**
 * Sends messages to the target and hands each reply to the listener of the message it answers.
 */
public interface IMsgAgent {

    void sendMsg(Msg msg, IAckListener listener);

    class Msg {
        public UAMsgHeader header;
        public byte[] args;
        public boolean shadow = false;

        public Msg(UAMsgHeader header, byte[] args) {
            this.header = header;
            this.args = args;
        }
    }

    interface IAckListener {
        void onAck(Msg msg);

        void onError(Msg msg);
    }
}
