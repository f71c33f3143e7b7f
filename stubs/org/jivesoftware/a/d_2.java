// Stands in for the XMPP library's room invitation extension (obfuscated name kept).
package org.jivesoftware.a;

public class d_2 {
    public final String roomJid;

    public d_2(String roomJid) {
        this.roomJid = roomJid;
    }
}
