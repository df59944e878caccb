/*
 * Runs one session with a target over TCP. It configures an endpoint, attaches a TCP transport,
 * registers an RTA service as service 3, and sends getCpuSpeed and start. It then prints each
 * event record that queues in the endpoint's stream for about one second, and finally sends stop
 * and disconnects. The endpoint is configured before the transport is attached, because
 * attachTransport passes the endpoint's current codecs to the transport.
 */
import com.ti.uia.host.core.EventRecord;
import com.ti.uia.host.core.ITransportAdaptor;
import com.ti.uia.host.decoder.BaseLoggerDecoder;
import com.ti.uia.host.endpoint.RuntimeEndpoint;
import com.ti.uia.host.service.RtaService;
import com.ti.uia.host.servicesframework.EnumCmdType;
import com.ti.uia.host.transport.TCPTransport;

import java.util.Arrays;

/**
 * Talks to a target over TCP: asks its clock frequency, starts it, prints the event records it
 * sends for a second, then stops it. Run: java -cp CLASSES examples/RtaExample.java HOST PORT
 */
public class RtaExample {

    public static void main(String[] args) throws Exception {
        RuntimeEndpoint endpoint = (RuntimeEndpoint) RuntimeEndpoint.getFactory().createInstance();
        endpoint.config(null, "examples/sample.rta.xml", "examples/sample.uia.xml");
        endpoint.setName("target");
        // attachTransport registers the message agent under this id, so packets with source
        // address 1 reach it.
        endpoint.setDestID(1);

        TCPTransport transport = (TCPTransport) TCPTransport.getFactory()
                .createInstance(null, null, ITransportAdaptor.PortType.Default);
        transport.open(args[0], Integer.parseInt(args[1]));
        endpoint.attachTransport(transport);

        RtaService rta = new RtaService(3, endpoint);
        endpoint.getServiceMgr().registerService(3, rta);
        transport.connect();

        rta.sendCmd(EnumCmdType.NORAML, "getCpuSpeed", null);
        rta.sendCmd(EnumCmdType.NORAML, "start", null);

        BaseLoggerDecoder decoder = new BaseLoggerDecoder();
        decoder.setDec(endpoint.getTargetWordDecoder());
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            // The stream never blocks, so an empty queue means sleeping 50 ms and checking the
            // deadline again.
            if (endpoint.getInputStream().available() == 0) {
                Thread.sleep(50);
                continue;
            }
            EventRecord rec = decoder.decode(endpoint.getInputStream());
            System.out.println("seq " + rec.sequenceNum + " module " + rec.moduleID + " event " + rec.eventID
                    + " timestamp " + rec.timestamp + " args " + Arrays.toString(rec.args));
        }
        // TimeDomain reports 0 until setClockFrequency is called.
        System.out.println("clock frequency " + endpoint.getTimeDomain().getClockFrequency() + " Hz");

        rta.sendCmd(EnumCmdType.NORAML, "stop", null);
        // Gives the stop command time to go out before the transport is disconnected.
        Thread.sleep(200);
        transport.disconnect();
    }
}
