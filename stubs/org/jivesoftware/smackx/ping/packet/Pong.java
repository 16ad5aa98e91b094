// Stand-in for the XEP-0199 pong packet of Smack's smackx (org.jivesoftware.smackx.ping.packet.Pong, from Smack 3.3 on):
// the empty result that answers a Ping.
package org.jivesoftware.smackx.ping.packet;

import org.jivesoftware.smack.packet.IQ;

public class Pong extends IQ {
    public Pong(Ping ping) {
        setType(IQ.Type.RESULT);
        setFrom(ping.getTo());
        setTo(ping.getFrom());
        setPacketID(ping.getPacketID());
    }

    @Override
    public String getChildElementXML() {
        return null;
    }
}
