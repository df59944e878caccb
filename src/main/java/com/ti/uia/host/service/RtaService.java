package com.ti.uia.host.service;

import com.ti.uia.host.core.Endpoint;
import com.ti.uia.host.core.IMsgAgent;
import com.ti.uia.host.core.UAMsgHeader;
import com.ti.uia.host.servicesframework.EnumCmdType;
import com.ti.uia.host.servicesframework.EnumSendCmdReturnCodes;
import com.ti.uia.host.servicesframework.IUIAService;
import com.ti.uia.host.servicesframework.IUIAServiceAckListener;
import com.ti.uia.host.servicesframework.UIACmdToken;
import com.ti.uia.host.servicesframework.UIAServiceManager;
import com.ti.uia.host.util.UIATrace;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/*
 * Class RtaService formats RTA commands according to the form
 * specified by the JUIA XML files ...
 * 
 *     JRTA_cmdBase_addDot:OnLog_cmdBase_arg
 *     JRTA_cmdBase_addDot:OffLog_cmdBase_arg
 *     JRTA_uia_analysis_addDot:ReadMask_uia_addr_mask
 *     JRTA_uia_analysis_addDot:WriteMask_uia_addr_cli_mask
 *     JRTA_controls_addDot:AllLogsOn
 *     JRTA_controls_addDot:AllLogsOff
 *     JRTA_controls_addDot:SnapshotAll_uia_bool_arg1
 *     
 * @see EndpointMetaModel
 * @see IMsgAgent
 */
public class RtaService implements IUIAService 
{	
    static String _traceLogHeader = "[RtaService] ";

    /**
     * An enumerated set of command identifiers specific to RTA. 
     */
    final static int CMD_READ_MASK              = 0;
    final static int CMD_WRITE_MASK             = 1;
    final static int CMD_LOGGER_OFF              = 2;
    final static int CMD_LOGGER_ON               = 3;
    final static int CMD_GET_CPU_SPEED          = 4;
    final static int CMD_LOGGER_RESET            = 5;
    final static int CMD_CHANGE_PERIOD          = 6;
    final static int CMD_START_TX               = 7;
    final static int CMD_STOP_TX                = 8;
    final static int CMD_LOGGER_OFF_ALL          = 9;
    final static int CMD_LOGGER_ON_ALL           = 10;
    final static int CMD_LOGGER_RESET_ALL        = 11;
    final static int CMD_SNAPSHOT_ALL            = 12;
    	
    /**
     * A Tag written into TransferAgent messages from the host to facilitate
     * synchronization. This tag is received back from the target in
     * an analogous message. 
     */
    final static int MSG_TAG                     = 0x12345000;
    
    static Lock xportLock = new ReentrantLock();
    /**
     * These queues are static, so they are shared by every RtaService instance, and so is the
     * lock that guards them. reset() on any instance clears all pending commands.
     */
    static ArrayList<QMsg> msgQ = new ArrayList<QMsg>();
    static TokenQueue tokenQ = new TokenQueue();
    static TokenQueue shadowTokenQ = new TokenQueue();
    /**
     * A timeout of 0 or less means no timer is started, so an unacknowledged command holds its
     * slot until an ack or error arrives.
     */
    int msgTimeout = 0;
    /**
     * At most this many acknowledged commands are outstanding at once; with 1, commands are sent
     * strictly one at a time.
     */
    int msgQbuffSize = 1;
    Endpoint endpt = null;
    private UIAServiceManager serviceMgr = null;
    private String name = "RTA";
    private int serviceId = 3;
    private boolean isBigEndianTarget = false;
    
    public RtaService(int serviceId, Endpoint endpt)
    {
        this.serviceId = serviceId;
        this.endpt = endpt;
        this.serviceMgr = endpt.getServiceMgr();
    }

    /**
     * Formats a request to start Transfer via the "RTA_start_addDot" module. 
     */
    public void sendStartCmd(EnumCmdType cmdType)
    {
    	sendMsg( 
    			CMD_START_TX,
    			null,
    			MSG_TAG + CMD_START_TX,
                cmdType);
    }
    
    /**
     * Formats a request to stop Transfer via the "RTA_stop_addDot" module. 
     */
    public void sendStopCmd(EnumCmdType cmdType)
    {
    	sendMsg( 
    			CMD_STOP_TX,
    			null,
    			MSG_TAG + CMD_STOP_TX,
                cmdType);
    }
    
    /**
     * Formats a request to change the period via the "RTA_changePeriod_addDot" module. 
     */
    public void sendChangePeriodCmd(String arg1, EnumCmdType cmdType)
    {
        byte[] args = new byte[4];
        // Unlike the other commands, a non-numeric period is not caught here and the
        // NumberFormatException reaches the caller.
        int iArg1 = Integer.parseInt(arg1);
        endpt.getTargetWordEncoder().encodeBytes(args, 0, iArg1, 4);
        
        sendMsg( 
        		CMD_CHANGE_PERIOD,
        		args,
        		MSG_TAG + CMD_CHANGE_PERIOD,
                cmdType);
    }
    
    /**
     * Formats a request to turn logging on/off on the target via the
     * "RTA_onLog_addDot" or "RTA_offLog_addDot" modules, respectively.
     * Loggers to be enabled or disabled are specified by providing an integer
     * instance ID corresponding to the logger.  The instance ID of the
     * logger is specified in the UIA or RTA configuration files on the target.
     * 
     * Use of an instance "-1" indicates the globally enabled "AllLogsOnAll"
     * or "AllLogsOffAll" RTA arg fields.
     */
    public void sendLoggerOnCmd(String arg1, String arg2, EnumCmdType cmdType)
    {
    	try {
    		int iArg1 = Integer.parseInt(arg1);
    		// Any text other than "true" (case-insensitive) means off.
    		boolean bArg2 = Boolean.parseBoolean(arg2);
    		if( -1 == iArg1 ) {
    	        if( bArg2 )
    	            sendMsg( 
    	                CMD_LOGGER_ON_ALL, null, MSG_TAG + CMD_LOGGER_ON_ALL , cmdType);
    	        else
    	            sendMsg(
    	                CMD_LOGGER_OFF_ALL, null, MSG_TAG + CMD_LOGGER_OFF_ALL, cmdType);    			
    		}
    		else {
    			// Negative ids other than -1 are rejected through the catch below, so invalid
    			// input sends nothing and reports nothing.
    			if (iArg1 < 0) {
    	            throw new NumberFormatException();
    			}
                byte[] args = new byte[4];
                // The 4-byte argument is laid out in the target's word order by the endpoint's
                // encoder.
                endpt.getTargetWordEncoder().encodeBytes(args, 0, iArg1, 4);

    			// multiple constants can be constructed from each MSG_TAG base: 
    	        if( bArg2 )
    	            sendMsg( 
    	                CMD_LOGGER_ON, args, MSG_TAG + CMD_LOGGER_ON, cmdType);    	        
    	        else
    	            sendMsg( 
    	                CMD_LOGGER_OFF, args, MSG_TAG + CMD_LOGGER_OFF, cmdType);
    		}
    	}
    	catch(NumberFormatException e) {}
    }
    
    /**
     * Formats a request to reset logging on the target via the
     * "RTA_resetLog_addDot" module.
     * Loggers to be reset are specified by providing an integer
     * instance ID corresponding to the logger.  The instance ID of the
     * logger is specified in the UIA or RTA configuration files on the target.
     * 
     * Use of an instance "-1" indicates the globally enabled "AllLogsResetAll"
     * RTA arg field.
     */
    public void sendLoggerResetCmd(String arg1, EnumCmdType cmdType)
    {
    	try {
    		int iArg1 = Integer.parseInt(arg1);
        	if( -1 == iArg1 ) {
        		sendMsg( 
        			CMD_LOGGER_RESET_ALL, null, MSG_TAG + CMD_LOGGER_RESET_ALL, cmdType);    			
        	}
        	else {
    			if (iArg1 < 0) {
    	            throw new NumberFormatException();
    			}
                byte[] args = new byte[4];
                endpt.getTargetWordEncoder().encodeBytes(args, 0, iArg1, 4);

    			// multiple constants can be constructed from each MSG_TAG base: 
        		sendMsg( 
        			CMD_LOGGER_RESET, args, MSG_TAG + CMD_LOGGER_RESET, cmdType);
        	}
    	}
    	catch(NumberFormatException e) {}
    }
    
    /**
     * Formats a request to WRITE to a masked register on the target via the
     * "RTA_writeMask_addDot" module.
     * Both 4-byte arguments must be provided by the user and may represent
     * RAM or Periperal values by adding a leading 0x22 to peripheral values.
     */
    public void sendMaskWriteCmd(String arg1, String arg2, EnumCmdType cmdType)
    {
    	try {
    		// arg1 is decimal and arg2 is hex, e.g. "0x1F" or "1f" both give 31. arg2 must not be
    		// null.
    		int iArg1 = Integer.parseInt(arg1);
    		//for arg2 we are ok if there is a leading 0x...
    		String sArg2 = arg2.toUpperCase();
    		if (sArg2.startsWith("0X")) 
    			sArg2 = sArg2.substring(2);
    		// Hex values above 7FFFFFFF do not fit an int and are dropped silently through the
    		// catch.
    		int iArg2 = Integer.parseInt(sArg2, 16);
    			
    		if (iArg1 < 0) {
    			throw new NumberFormatException();
    		}
    		
            // Bytes 0-3 hold arg1 and bytes 4-7 hold arg2.
            byte[] args = new byte[8];
            endpt.getTargetWordEncoder().encodeBytes(args, 0, iArg1, 4);
            endpt.getTargetWordEncoder().encodeBytes(args, 4, iArg2, 4);

    		sendMsg( 
    			CMD_WRITE_MASK, args, MSG_TAG + CMD_WRITE_MASK, cmdType);
    	}
    	catch(NumberFormatException e) {}
    }
    
    /**
     * Formats a request to read the CPU clock frequency from the target
     * via the "RTA_getCPUSpeed_addDot" module.
     */
    public void sendGetCpuSpeedCmd(EnumCmdType cmdType)
    {
    	sendMsg( 
                CMD_GET_CPU_SPEED, null, MSG_TAG + CMD_GET_CPU_SPEED, cmdType);    			
    }
    
    /**
     * Formats a request to take a snapshot of the target buffers via the
     * "RTA_snapshotAll_addDot" module.
     * 
     * NOTE: Currently this uses the globally enabled "SnapshotAll_uia_bool" RTA
     * command.
     */
    public void sendSnapshotCmd(String arg1, String arg2, EnumCmdType cmdType)
    {
    	try {
    		boolean bArg1 = Boolean.parseBoolean(arg1);
    		int iArg2 = Integer.parseInt(arg2);
   		
            // Bytes 0-3 hold 1 or 0 for the flag, and bytes 4-7 hold arg2.
            byte[] args = new byte[8];
            if (bArg1) {
                endpt.getTargetWordEncoder().encodeBytes(args, 0, 1L, 4);
            } else {
                endpt.getTargetWordEncoder().encodeBytes(args, 0, 0L, 4);
            }
            endpt.getTargetWordEncoder().encodeBytes(args, 4, iArg2, 4);
    		sendMsg( 
    			CMD_SNAPSHOT_ALL, args, MSG_TAG + CMD_SNAPSHOT_ALL, cmdType);
    	}
    	catch(NumberFormatException e) {}
    }
    
    private synchronized void sendMsg( int cmdID,byte[] args, int tag, EnumCmdType cmdType)
    {
        // ACK_ONLY commands bypass the send window. They are tracked in shadowTokenQ and never
        // wait in msgQ.
        if( cmdType == EnumCmdType.ACK_ONLY )
        {
        	UIACmdToken token = serviceMgr.sendCmd(cmdType, this, this.serviceId, cmdID , args,tag , this);
            xportLock.lock();
            // As below, a failed send returns a token without a sender, which is not tracked.
            if( token != null && token.sender != null ) {
                TimedToken ttok = shadowTokenQ.add(token, this.msgTimeout, true);
                if(ttok != null) ttok.startTimer();
            }
            xportLock.unlock();
            return;
        }

        // While msgQbuffSize commands await their ack, further commands are
        // held in msgQ and sent when an ack or error arrives.
        xportLock.lock();        
        if( tokenQ.size() >= msgQbuffSize ) {
            UAMsgHeader header = new UAMsgHeader();
            header.setCmdId(cmdID);
            header.setTag(tag);
            QMsg qmsg = new QMsg(this,new IMsgAgent.Msg(header,args));
            // Queued commands keep SEND_ONLY; all others are replayed with the default type.
            if( cmdType == EnumCmdType.SEND_ONLY )
                qmsg.type = cmdType;
            msgQ.add(qmsg);
        }
        else if(cmdType != EnumCmdType.SEND_ONLY ){
            UIACmdToken token = serviceMgr.sendCmd(cmdType, this, this.serviceId, cmdID , args,tag , this);
            // A command is only counted against the window if it returned a token with a sender,
            // so a failed send does not block later commands.
            if( token != null && token.sender != null ) {
               TimedToken ttok = tokenQ.add(token, this.msgTimeout,false);
               if(ttok != null) ttok.startTimer();
            } 
        } else {   
            // For destination -2, shadow tokens with the same command id move into tokenQ, where
            // they count against the window and get their timers started.
            if (endpt.getDestID() == -2)
                tokenQ.moveQ(shadowTokenQ, cmdID, true);
            serviceMgr.sendCmd(cmdType, this, this.serviceId, cmdID, args, tag, this);
        }
        xportLock.unlock();
    }
    
    @Override
    public void reset()
    {
        tokenQ.clear();
        shadowTokenQ.clear();
        msgQ.clear();
    }

    /**
     * Parses the explicit RTA commands found in the config XML files.
     */
    @Override
    public void sendCmd(EnumCmdType cmdType, String command, String[] arguments) 
    {
    	// Command names match case-insensitively. A null command throws NullPointerException.
    	if (command.compareToIgnoreCase("start") == 0) {
    		sendStartCmd(cmdType);
    	} else if (command.compareToIgnoreCase("stop") == 0) {
    		sendStopCmd(cmdType);
    	} else if (command.compareToIgnoreCase("changePeriod") == 0) {
    		if (arguments == null || arguments.length != 1)
                throw new IllegalArgumentException();
    		sendChangePeriodCmd(arguments[0], cmdType);
    	} else if (command.compareToIgnoreCase("loggerOn") == 0) {
    		if (arguments == null || arguments.length != 2)
                throw new IllegalArgumentException();
    		sendLoggerOnCmd(arguments[0], arguments[1], cmdType);
    	} else if (command.compareToIgnoreCase("loggerReset") == 0) {
    		if (arguments == null || arguments.length != 1)
                throw new IllegalArgumentException();
    		sendLoggerResetCmd(arguments[0], cmdType);
    	} else if (command.compareToIgnoreCase("writeMask") == 0) {
    		if (arguments == null || arguments.length != 2)
                throw new IllegalArgumentException();
    		sendMaskWriteCmd(arguments[0], arguments[1], cmdType);
    	} else if (command.compareToIgnoreCase("readMask") == 0) {
    		// readMask is never sent. It fails either as unsupported with two arguments or as a
    		// bad argument count otherwise.
    		if (arguments != null && arguments.length == 2)
    			throw new RuntimeException("Unsupported command: " + command);
    		else	
                throw new IllegalArgumentException();
    	} else if (command.compareToIgnoreCase("getCpuSpeed") == 0) {
    		sendGetCpuSpeedCmd(cmdType);
    	} else if (command.compareToIgnoreCase("snapshot") == 0) { 
    		if (arguments == null || arguments.length != 2)
                throw new IllegalArgumentException();
    		sendSnapshotCmd(arguments[0], arguments[1], cmdType);
    	} else {
    		throw new RuntimeException("Unsupported command: " + command);
    	}
    }

    @Override
    public String getName() 
    {
        return name;
    }
    
    /**
     * @param name the name to set
     */
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public void setServiceId(int serviceId) 
    {
        this.serviceId = serviceId;
    }

    @Override
    public int getServiceId() 
    {
        return this.serviceId;
    }

    @Override
    public String getStrJSONArgsDescriptor(String cmd) 
    {
        // override this function to provide runtime descriptions for json
        // generation
        return null;
    }

    @Override
    public EnumSendCmdReturnCodes sendCmd(EnumCmdType cmdType, String cmd, String strArgs, int destId,IUIAServiceAckListener ackListener) 
    {
        // override this function to support other send command types.
        return null;
    }
    
    @Override
    public void setIsBigEndianTarget(boolean isBigEndian)
    {
        isBigEndianTarget = isBigEndian;   
    }

    @Override
    public void setMaxMessageSize(int messageSize) {
        // not used
        
    }
    
    @Override
    public void onAck(Object sender, UIACmdToken token, byte[] data)
    {
        UIATrace.logString(_traceLogHeader + " onAck(), Command = " + token.header.getCmdId() + " from " + token.header.getDestAddr());

        xportLock.lock();
        // Tokens match by identity, so only the exact token returned by sendCmd frees a slot.
        TimedToken ttok = tokenQ.remove(token);
        if( ttok != null ) ttok.stopTimer();
        QMsg msg = null;
        if( tokenQ.size() < msgQbuffSize && msgQ.size() > 0 )
            msg = msgQ.remove(0);
        xportLock.unlock();
        // The next queued message goes back through sendMsg after unlocking. It takes the lock
        // again and may be queued again if the window filled meanwhile.
        if( msg != null ) {
             msg.sender.sendMsg(msg.msg.header.getCmdId() , msg.msg.args, msg.msg.header.getTag(), msg.type);
        }

         // Only CPU-speed replies carry data that is used; other acks just free their slot.
         switch (token.header.getCmdId())
         {
         case CMD_GET_CPU_SPEED:
             onCpuSpeed(sender, token.header, data);
             break;       

         default:
             // do nothing.
         }
    }
    
    public int getSendQueueLength()
    {
        return tokenQ.size();
    }


    @Override
    public void onError(Object sender, UIACmdToken token, byte[] data, String reason)
    {
        UIATrace.logString(" ... onError(" + reason + "), Command = " + token.header.getCmdId());
        xportLock.lock();
        TimedToken ttok = tokenQ.remove(token);
        if( ttok != null ) ttok.stopTimer();
        QMsg msg = null;
        if( tokenQ.size() < msgQbuffSize && msgQ.size() > 0 )
            msg = msgQ.remove(0);
        xportLock.unlock();
        if( msg != null ) {
             msg.sender.sendMsg(msg.msg.header.getCmdId() , msg.msg.args, msg.msg.header.getTag(), msg.type);
        }
    }

    /**
     * Expects at least 8 bytes: high word then low word, each decoded in target order. Shorter or
     * null data throws.
     */
    public long onCpuSpeed(Object sender, UAMsgHeader header, byte[] data) 
    {
        long cpuSpeed = 0;
        if (data != null && data.length >= 8)
        {
            // Masking keeps each word unsigned. For example, words 0x00000001 and 0x80000000 give
            // 0x0000000180000000 = 6442450944.
            cpuSpeed = (endpt.getTargetWordDecoder().decodeBytes(data, 0, 4, false)&0xffffffffL) << 32;
            cpuSpeed |= endpt.getTargetWordDecoder().decodeBytes(data, 4, 4, false)&0xffffffffL;

            // The clock frequency is only applied when the sender is an Endpoint; this local
            // variable shadows the field.
            if (sender != null && sender instanceof Endpoint) 
            {
                Endpoint endpt = (Endpoint)sender;
                endpt.getTimeDomain().setClockFrequency(cpuSpeed);
                UIATrace.logString(" Endpoint " + endpt.getName() +  ": CPU speed = " + cpuSpeed);
            }
        }
        else 
        {
        	throw new RuntimeException("Invalis CPU speed return value received.");
        }
        return cpuSpeed;
    }
    /**
     * Holds the sending instance because msgQ is shared across instances, so the right service
     * replays the message.
     */
    class QMsg {
        RtaService sender;
        IMsgAgent.Msg msg;
        EnumCmdType type = EnumCmdType.NORAML;
        public QMsg(RtaService sender, IMsgAgent.Msg msg) {
            this.sender = sender;
            this.msg = msg;
        }
    }
   static class TimedToken {
        UIACmdToken token = null;
        int timeout = 0;
        Timer timer = null;
        boolean shadow = false;
        public TimedToken(UIACmdToken token, int timeout, boolean shadow) {
            this.token = token;
            this.timeout = timeout;
            this.shadow = shadow;
        }
        /**
         * Each started timer has its own thread. stopTimer must run on ack or error, or the
         * timeout fires onError for a command already handled.
         */
        void startTimer() {
            if(this.timeout <= 0 ) return;

            this.timer = new Timer();
            this.timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer thread, not the caller's.
                TimedToken.this.token.ackListener.onError(null, TimedToken.this.token, null, "timeout");
                TimedToken.this.timer = null;
            }}
            , this.timeout);
        }
        void stopTimer() {
            if(this.timer == null ) return;
            this.timer.cancel();
            this.timer = null;
        }
    }

    static class TokenQueue {
        ArrayList<TimedToken> queue = new ArrayList<TimedToken>();

        public TimedToken add(UIACmdToken token, int msgTimeout, boolean shadow) {
            TimedToken ttok = new TimedToken(token, msgTimeout, shadow);
            if( queue.add(ttok) )
                return ttok;
            else
               return null;
        }
        public int size() {
            return queue.size();
        }
        public void clear() {
            queue.clear();
        }

        /**
         * Removes only the first entry holding this exact token.
         */
        public TimedToken remove(UIACmdToken token) {
            for(TimedToken repToken : queue) {
                if(token == repToken.token ) {
                    queue.remove(repToken);
                    return repToken;
                }
            }
            return null;
        }
        /**
         * Moves entries of q whose command id equals cmdId into this queue, optionally starting
         * their timers. j indexes the next entry of q left in place.
         */
        public void moveQ(TokenQueue q,int cmdId, boolean start) {
            for(int j=0; j < q.queue.size();){
                TimedToken ttok = q.queue.get(j);
                if(ttok.token.header.getCmdId() == cmdId ) {
                    q.queue.remove(ttok);
                    this.queue.add(ttok);
                    if(start)
                        ttok.startTimer();
                } else {
                    ++j;
                }
            }
        }
    }
}
