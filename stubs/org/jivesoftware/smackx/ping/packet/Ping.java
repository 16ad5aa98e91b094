// Stand-in for the XEP-0199 ping packet of Smack's smackx (org.jivesoftware.smackx.ping.packet.Ping, from Smack 3.3 on),
// which Smack 3.2.1, the newest Smack 3 the registry serves, lacks.
package org.jivesoftware.smackx.ping.packet;

import org.jivesoftware.smack.packet.IQ;

public class Ping extends IQ {
    public Ping() {
        setType(IQ.Type.GET);
    }

    public Ping(String from, String to) {
        this();
        setFrom(from);
        setTo(to);
    }

    @Override
    public String getChildElementXML() {
        return "<ping xmlns='urn:xmpp:ping'/>";
    }
}
