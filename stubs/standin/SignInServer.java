// Stands in for the provider's sign-in service: accepts the sample user's credentials, refuses others,
// issues session tokens that expire, and can end a session from the server side.
package standin;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInServer {
    public interface Listener {
        void onSessionEnded(String token);
    }

    private static final String[] PROFILE_KEYS = {"firstName", "lastName", "displayName", "imAddress", "number", "extension", "mobile"};

    public boolean up = true;
    public long tokenLifetimeSeconds;
    private final JSONObject account;
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();
    private Listener listener;

    SignInServer(JSONObject account) {
        this.account = account;
        tokenLifetimeSeconds = account.optLong("tokenLifetimeDays") * 86400L;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public JSONObject signIn(String user, String password) throws IOException {
        if (!up) {
            throw new IOException("sign-in server unreachable");
        }
        JSONObject u = account.optJSONObject("user");
        if (!u.optString("userName").equals(user) || !u.optString("password").equals(password)) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        long expires = System.currentTimeMillis() / 1000L + tokenLifetimeSeconds;
        sessions.put(token, expires);
        try {
            return new JSONObject().put("token", token).put("expires", expires)
                    .put("config", new JSONObject(account.getJSONObject("config").toString()))
                    .put("profile", new JSONObject(u, PROFILE_KEYS))
                    .put("shareText", account.optString("shareText"))
                    .put("emergencyLocation", account.optString("emergencyLocation"))
                    .put("emergencyLocationUri", account.optString("emergencyLocationUri"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public boolean valid(String token) {
        Long expires = token == null ? null : sessions.get(token);
        return expires != null && expires > System.currentTimeMillis() / 1000L;
    }

    /** The app asks whether its session still holds. */
    public boolean checkSession(String token) throws IOException {
        if (!up) {
            throw new IOException("sign-in server unreachable");
        }
        return valid(token);
    }

    public void signOut(String token) {
        sessions.remove(token);
    }

    // The server drops the session (e.g. the account signed in elsewhere) and tells the app.
    public void endSession(String token) {
        sessions.remove(token);
        if (listener != null) {
            listener.onSessionEnded(token);
        }
    }
}
