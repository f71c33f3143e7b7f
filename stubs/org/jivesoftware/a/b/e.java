// Stands in for the XMPP library's multi-user chat of one room and the own user (obfuscated name kept),
// talking to the XMPP stand-in: b() tells whether the user is in the room, a(message) sends an invitation.
package org.jivesoftware.a.b;

import standin.Provider;

public class e {
    private final String roomJid;
    private final String token;

    public e(String roomJid, String token) {
        this.roomJid = roomJid;
        this.token = token;
    }

    public boolean b() {
        return Provider.get().xmpp.isOccupant(token, roomJid);
    }

    public void a(org.jivesoftware.smack.c.e message) throws Exception {
        if (message.invitation == null || !Provider.get().xmpp.invite(token, message.invitation.roomJid, message.to)) {
            throw new Exception("invitation to " + message.to + " not delivered");
        }
    }
}
