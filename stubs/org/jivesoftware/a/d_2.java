package org.jivesoftware.a;

// Stands in for the XMPP library's room invitation extension (obfuscated name kept).
public class d_2 {
    public final String roomJid;

    public d_2(String roomJid) {
        this.roomJid = roomJid;
    }
}
