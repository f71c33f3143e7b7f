// Stands in for the XMPP library's message packet (obfuscated name kept): a(d_2) attaches an invitation.
package org.jivesoftware.smack.c;

import org.jivesoftware.a.d_2;

public class e {
    public final String to;
    public d_2 invitation;

    public e(String to) {
        this.to = to;
    }

    public void a(d_2 invitation) {
        this.invitation = invitation;
    }
}
