// Stands in for the network link to the XMPP server: a Smack connection that carries the multi-user chat's
// packets to the XMPP stand-in with the session token. An available presence to room/nick joins: the answer,
// handed to the waiting collectors, is a presence from room/nick when the stand-in has the user in the room,
// else an error presence. An unavailable presence leaves the room; a message with a room invitation invites
// its recipient, and a refused invitation throws.
package standin;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.GroupChatInvitation;

public class XmppServerConnection extends Connection {
    private final String user;
    private final String token;

    public XmppServerConnection(String user, String token) {
        super(new ConnectionConfiguration("localhost", 5222, StringUtils.parseServer(user)));
        this.user = user;
        this.token = token;
    }

    /** A collector the stand-in can hand its answers to. */
    private class Collector extends PacketCollector {
        Collector(PacketFilter filter) {
            super(XmppServerConnection.this, filter);
        }

        void deliver(Packet packet) {
            processPacket(packet);
        }
    }

    @Override
    public PacketCollector createPacketCollector(PacketFilter filter) {
        Collector collector = new Collector(filter);
        collectors.add(collector);
        return collector;
    }

    @Override
    public void sendPacket(Packet packet) {
        XmppServer server = Provider.get().xmpp;
        String room = StringUtils.parseBareAddress(packet.getTo());
        if (packet instanceof Presence && ((Presence) packet).getType() == Presence.Type.unavailable) {
            server.leaveRoom(token, room);
        } else if (packet instanceof Presence) {
            Presence reply = new Presence(Presence.Type.available);
            if (!server.isOccupant(token, room)) {
                reply = new Presence(Presence.Type.error);
                reply.setError(new XMPPError(XMPPError.Condition.forbidden));
            }
            reply.setFrom(packet.getTo());
            for (PacketCollector collector : collectors) {
                ((Collector) collector).deliver(reply);
            }
        } else {
            GroupChatInvitation invitation = (GroupChatInvitation) packet.getExtension(GroupChatInvitation.ELEMENT_NAME,
                    GroupChatInvitation.NAMESPACE);
            if (!server.invite(token, invitation.getRoomAddress(), packet.getTo())) {
                throw new IllegalStateException("invitation to " + packet.getTo() + " not delivered");
            }
        }
    }

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public String getConnectionID() {
        return null;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isAuthenticated() {
        return true;
    }

    @Override
    public boolean isAnonymous() {
        return false;
    }

    @Override
    public boolean isSecureConnection() {
        return false;
    }

    @Override
    public boolean isUsingCompression() {
        return false;
    }

    @Override
    public void connect() {
    }

    @Override
    public void login(String username, String password, String resource) {
    }

    @Override
    public void loginAnonymously() {
    }

    @Override
    public Roster getRoster() {
        return null;
    }

    @Override
    public void disconnect(Presence unavailablePresence) {
    }
}
