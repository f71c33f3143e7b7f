/*
 * Drives the signed-in session: signIn sends credentials to the sign-in server, and a successful
 * answer starts a session that stores the token, loads config, saves session details and the user
 * profile, resets chats and connects the XSI subscription, SIP registration and chat service. Each
 * connectivity change re-runs checkConnection, which rechecks the session and reconnects services.
 * Listeners learn of every change on the main thread. The token, reachable and refused fields
 * together decide whether connect signs in again or just reconnects services.
 */
package com.belrito.android.common.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.config.AccessControl;
import com.belrito.android.common.login.LoginState;
import com.belrito.android.xmpp.XmppConnectionListener;
import com.belrito.android.xsilibrary.core.UserProfileData;

import org.belrito.common.application.ClientCommonApplication;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

import standin.Provider;
import standin.SignInServer;

public class ConnectionManager {
    private final ClientCommonApplication app;
    /**
     * A set, so adding the same listener twice registers it once; copy-on-write, so each loop sees
     * a snapshot.
     */
    private final Set<XmppConnectionListener> listeners = new CopyOnWriteArraySet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null when signed out; volatile so a write on one thread is seen by readers on others.
     */
    private volatile String token;
    /**
     * Whether the last sign-in or session check got an answer from the server.
     */
    private volatile boolean reachable;
    /**
     * Set after a sign-in the server answered but refused, so connect stops retrying the saved
     * login; disconnect clears it.
     */
    private boolean refused;

    public ConnectionManager(ClientCommonApplication app) {
        this.app = app;
        // Each connectivity broadcast triggers checkConnection.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkConnection();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void addListener(XmppConnectionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(XmppConnectionListener listener) {
        listeners.remove(listener);
    }

    private final Consumer<XmppConnectionListener> connectionChanged = new Consumer<XmppConnectionListener>() {
        @Override
        public void accept(XmppConnectionListener listener) {
            listener.onConnectionChanged();
        }
    };

    // Listeners hear from the main thread, whichever thread the event came on.
    private void fire(final Consumer<XmppConnectionListener> event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (XmppConnectionListener listener : listeners) {
                    event.accept(listener);
                }
            }
        });
    }

    /**
     * Blocks on the server call. Any answer marks the server reachable; a null answer is a
     * refusal, an IOException means unreachable, and a malformed answer becomes an
     * IllegalStateException. The pending flag is cleared and listeners are told in every case,
     * even when an exception escapes.
     */
    public boolean signIn(String user, String password) {
        LoginState.setLoginPending(true);
        try {
            JSONObject response = Provider.get().signIn.signIn(user, password);
            reachable = true;
            if (response == null) {
                return false;
            }
            startSession(response);
            return true;
        } catch (IOException e) {
            reachable = false;
            return false;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } finally {
            LoginState.setLoginPending(false);
            fire(connectionChanged);
        }
    }

    /**
     * The listener ends the session only when the ended token equals the current one, so the end
     * of an older session is ignored; chats are reset before services connect, and onConfigChanged
     * runs only after they have connected.
     */
    private void startSession(JSONObject response) throws JSONException {
        token = response.getString("token");
        Provider.get().signIn.setListener(new SignInServer.Listener() {
            @Override
            public void onSessionEnded(String ended) {
                if (ended.equals(token)) {
                    ConnectionManager.this.onSessionEnded();
                }
            }
        });
        // load stores the new config now and reports whether it differs; the result is acted on at
        // the end.
        boolean configChanged = app.getConfig().load(response.getJSONObject("config"));
        // A missing key here throws JSONException, which signIn rethrows as IllegalStateException,
        // with the token and config set above left in place.
        AccessControl.saveSession(response.getLong("expires"), response.getString("shareText"),
                response.getString("emergencyLocation"), response.getString("emergencyLocationUri"));
        JSONObject profile = response.getJSONObject("profile");
        app.setUserProfile(new UserProfileData(profile.getString("firstName"), profile.getString("lastName"),
                profile.getString("displayName"), profile.getString("imAddress"), profile.getString("number")));
        ChatManager.getInstance().reset();
        connectServices();
        if (configChanged) {
            app.onConfigChanged();
        }
    }

    public void connect() {
        // Without a session that is held and unexpired, it signs in again with the saved login;
        // with one, it only reconnects services.
        if (!isReady()) {
            // Refused (not unreachable): the logged-out path shows the login form and clears the saved login, once.
            if (!refused && !signIn(AccessControl.getSavedUser(), AccessControl.getSavedPassword()) && reachable) {
                // Example: the server answers null, so reachable is true and refused becomes true,
                // and onSessionEnded clears the token and tells listeners; later calls skip
                // sign-in until disconnect clears refused. Had the call thrown IOException,
                // reachable would be false and nothing set, so the next connect tries again.
                refused = true;
                onSessionEnded();
            }
        } else {
            connectServices();
        }
    }

    /**
     * Starts only what is not already up: SIP when enabled and unregistered, chat when enabled and
     * neither connected nor connecting; subscribe on the XSI client is called every time.
     */
    private void connectServices() {
        app.getXsiClient().subscribe();
        if (app.isSipEnabled() && !app.isSipRegistered()) {
            CallController.getInstance().getSipConnectionManager().register();
        }
        if (ClientCommonApplication.isChatEnabled() && !app.isXmppConnected() && !app.isXmppConnecting()) {
            // Relies on startSession having set the user profile.
            app.getChatService().connect(app.getUserProfile().getImAddress(), token);
        }
    }

    /**
     * Signs out on the server only when a token is held, then clears token and refused so a later
     * connect may try the saved login again, and tears down chat, SIP and the profile.
     */
    public void disconnect() {
        if (token != null) {
            Provider.get().signIn.signOut(token);
        }
        token = null;
        refused = false;
        app.getChatService().disconnect();
        CallController.getInstance().getSipConnectionManager().unregister();
        app.setUserProfile(null);
        fire(connectionChanged);
    }

    // Asks Android for a network and the sign-in server for the session; with both, reconnects what is down.
    public void checkConnection() {
        NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        try {
            // A missing or disconnected network short-circuits before the server is asked; a null
            // token is passed to checkSession unchanged.
            reachable = network != null && network.isConnected() && Provider.get().signIn.checkSession(token);
        } catch (IOException e) {
            reachable = false;
        }
        if (reachable) {
            connectServices();
        }
        fire(connectionChanged);
    }

    /**
     * Connected needs both a token and a reachable server, isSignedIn needs only the token, and
     * isReady needs the saved expiry to lie in the future.
     */
    public boolean isConnected() {
        return token != null && reachable;
    }

    public boolean isSignedIn() {
        return token != null;
    }

    // Ready while the session that the sign-in answer gave has not expired.
    public boolean isReady() {
        // The saved expiry is compared in seconds, so the clock is divided by 1000; with no saved
        // session it is -1 and the result is false.
        return token != null && AccessControl.getTokenExpirationTime() > System.currentTimeMillis() / 1000L;
    }

    // The session token the stand-in servers take.
    public String getToken() {
        return token;
    }

    public void onXmppConnected() {
        // Each listener gets the specific event first and then the general onConnectionChanged, as
        // in the two handlers below.
        fire(new Consumer<XmppConnectionListener>() {
            @Override
            public void accept(XmppConnectionListener listener) {
                listener.onXmppConnected();
                listener.onConnectionChanged();
            }
        });
    }

    public void onXmppFailed() {
        fire(new Consumer<XmppConnectionListener>() {
            @Override
            public void accept(XmppConnectionListener listener) {
                listener.onXmppConnectionFailed();
                listener.onConnectionChanged();
            }
        });
    }

    public void onXmppStateChanged() {
        fire(new Consumer<XmppConnectionListener>() {
            @Override
            public void accept(XmppConnectionListener listener) {
                listener.onXmppStateChanged();
                listener.onConnectionChanged();
            }
        });
    }

    /**
     * Clears the token without signing out on the server; listeners get onLoggedOut only, not
     * onConnectionChanged.
     */
    public void onSessionEnded() {
        token = null;
        fire(new Consumer<XmppConnectionListener>() {
            @Override
            public void accept(XmppConnectionListener listener) {
                listener.onLoggedOut();
            }
        });
    }
}
