// Stands in for the provider's servers as a whole: one in-process sign-in, XSI, XMPP and SIP server,
// all fed from the sample account in /sample-account.json.
package standin;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class Provider {
    private static Provider instance;

    public final JSONObject account;
    public final SignInServer signIn;
    public final XsiServer xsi;
    public final XmppServer xmpp;
    public final SipServer sip;

    private Provider() {
        account = load();
        signIn = new SignInServer(account);
        xsi = new XsiServer(account);
        xmpp = new XmppServer(account);
        sip = new SipServer(account);
    }

    private static JSONObject load() {
        try (InputStream in = Provider.class.getResourceAsStream("/sample-account.json")) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (java.io.IOException | JSONException e) {
            throw new IllegalStateException("sample-account.json unreadable", e);
        }
    }

    public static synchronized Provider get() {
        if (instance == null) {
            instance = new Provider();
        }
        return instance;
    }

    public static synchronized void reset() {
        instance = null;
    }
}
