/*
 * The Application subclass that holds one instance of each app-wide service, reached through
 * getters and the static getInstance. onCreate stores the instance and builds every service field,
 * so getInstance and the static helpers are unusable before it runs. The main screen, user
 * profile, counts and pending URL-scheme call are set later through setters. Connection checks
 * combine the connection manager, the SIP controller and the chat service.
 */
package org.belrito.common.application;

import android.app.Application;

import com.belrito.android.buddies.BuddyRepository;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.MainScreen;
import com.belrito.android.common.calls.CallManager;
import com.belrito.android.common.calls.ChatCallRegistry;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.AppConfig;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.features.UrlSchemeCall;
import com.belrito.android.common.notification.NotificationCenter;
import com.belrito.android.common.presence.avatar.AvatarManager;
import com.belrito.android.common.settings.AppSettings;
import com.belrito.android.common.settings.CallSettings;
import com.belrito.android.common.ui.avatar.AvatarLoader;
import com.belrito.android.common.ui.avatar.RoomAvatarLoader;
import com.belrito.android.xmpp.ChatService;
import com.belrito.android.xmpp.OwnPresenceManager;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.megapathvoice.megapathone.android.R;

public class ClientCommonApplication extends Application {
    /**
     * Null until onCreate runs; the static methods dereference it without a check.
     */
    private static ClientCommonApplication instance;

    private AppConfig config;
    private AppSettings settings;
    private CallSettings callSettings;
    private NotificationCenter notificationCenter;
    private ConnectionManager connectionManager;
    private BuddyRepository buddyRepository;
    private ChatService chatService;
    private XsiClient xsiClient;
    private CallManager callManager;
    private ChatCallRegistry chatCallRegistry;
    private AvatarManager avatarManager;
    private OwnPresenceManager ownPresenceManager;
    private AvatarLoader avatarLoader;
    private RoomAvatarLoader roomAvatarLoader;
    /**
     * Set through setMainActivity; onConfigChanged forwards to it only while it is non-null.
     */
    private MainScreen mainScreen;
    private UserProfileData userProfile;
    private UrlSchemeCall pendingUrlSchemeCall;
    /**
     * Plain value with no notification, unlike voicemailCount.
     */
    private int missedCallCount;
    private int voicemailCount;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the services are built, so any service constructor that goes through
        // getInstance() already finds this object.
        instance = this;
        config = new AppConfig();
        settings = new AppSettings(this);
        callSettings = new CallSettings(this);
        notificationCenter = new NotificationCenter();
        connectionManager = new ConnectionManager(this);
        buddyRepository = new BuddyRepository();
        chatService = new ChatService(this);
        xsiClient = new XsiClient();
        callManager = new CallManager(this);
        chatCallRegistry = new ChatCallRegistry();
        avatarManager = new AvatarManager();
        ownPresenceManager = new OwnPresenceManager();
        avatarLoader = new AvatarLoader();
        roomAvatarLoader = new RoomAvatarLoader();
    }

    public static ClientCommonApplication getInstance() {
        return instance;
    }

    /**
     * Static, but writes into instance, so it needs onCreate to have run.
     */
    public static void setMainActivity(MainActivity activity) {
        instance.mainScreen = activity;
    }

    public MainScreen getMainScreen() {
        return mainScreen;
    }

    /**
     * A config change before a main screen is registered rebuilds no tabs here.
     */
    public void onConfigChanged() {
        if (mainScreen != null) {
            mainScreen.onTabsChanged();
        }
    }

    public static boolean isChatEnabled() {
        return instance.config.isChatEnabled();
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public AvatarManager getAvatarManager() {
        return avatarManager;
    }

    public OwnPresenceManager getOwnPresenceManager() {
        return ownPresenceManager;
    }

    public CallManager getCallManager() {
        return callManager;
    }

    public ChatService getChatService() {
        return chatService;
    }

    public AppConfig getConfig() {
        return config;
    }

    public AppSettings getSettings() {
        return settings;
    }

    public CallSettings getCallSettings() {
        return callSettings;
    }

    public BuddyRepository getBuddyRepository() {
        return buddyRepository;
    }

    public ChatCallRegistry getChatCallRegistry() {
        return chatCallRegistry;
    }

    public XsiClient getXsiClient() {
        return xsiClient;
    }

    public AvatarLoader getAvatarLoader() {
        return avatarLoader;
    }

    public RoomAvatarLoader getRoomAvatarLoader() {
        return roomAvatarLoader;
    }

    public NotificationCenter getNotificationCenter() {
        return notificationCenter;
    }

    public UserProfileData getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfileData userProfile) {
        this.userProfile = userProfile;
    }

    public boolean isLoggedIn() {
        return connectionManager.isSignedIn();
    }

    public boolean isReady() {
        return connectionManager.isReady();
    }

    /**
     * Read from a boolean resource, so the answer follows the resource qualifiers of the current
     * device configuration.
     */
    public boolean isTablet() {
        return getResources().getBoolean(R.bool.is_tablet);
    }

    public boolean hasActionBar() {
        return getResources().getBoolean(R.bool.has_action_bar);
    }

    public boolean isConnected() {
        return connectionManager.isConnected();
    }

    public boolean isXmppConnected() {
        return chatService.isConnected();
    }

    public boolean isXmppConnecting() {
        return chatService.isConnecting();
    }

    public boolean isSipEnabled() {
        return config.isSipEnabled();
    }

    public boolean isSipRegistered() {
        return CallController.getInstance().getSipConnectionManager().isRegistered();
    }

    public boolean isIncomingCallsBlocked() {
        return CallController.getInstance().getSipConnectionManager().isIncomingCallsBlocked();
    }

    /**
     * Since && binds before ||, SIP counts only when enabled, and then needs registration with
     * incoming calls not blocked. Chat counts only when enabled, and then needs XMPP. Example:
     * connected, SIP off, chat on, XMPP down gives false.
     */
    public boolean isFullyConnected() {
        return isConnected() && (!isSipEnabled() || isSipRegistered() && !isIncomingCallsBlocked())
                && (!isChatEnabled() || isXmppConnected());
    }

    /** The chooser panel serves tablets; phones dial a pick at once, so there it steps aside. */
    public boolean isContactChooserEnabled() {
        return config.isContactChooserEnabled() && isTablet();
    }

    public int getMissedCallCount() {
        return missedCallCount;
    }

    public void setMissedCallCount(int count) {
        missedCallCount = count;
    }

    public int getVoicemailCount() {
        return voicemailCount;
    }

    /**
     * Fires arrived with the new count when it rises and read when it falls; an equal value fires
     * nothing. Example: 2 to 3 fires arrived(3), and 3 to 0 fires read.
     */
    public void setVoicemailCount(int count) {
        int old = voicemailCount;
        voicemailCount = count;
        if (count > old) {
            notificationCenter.fireVoicemailArrived(count);
        } else if (count < old) {
            notificationCenter.fireVoicemailRead();
        }
    }

    public void addNotificationListener(NotificationCenter.Listener listener) {
        notificationCenter.add(listener);
    }

    public void removeNotificationListener(NotificationCenter.Listener listener) {
        notificationCenter.remove(listener);
    }

    // Nothing in the app acts differently in the background.
    public void setInBackground(boolean inBackground) {
    }

    /**
     * Kept until replaced; setting null clears it.
     */
    public UrlSchemeCall getPendingUrlSchemeCall() {
        return pendingUrlSchemeCall;
    }

    public void setPendingUrlSchemeCall(UrlSchemeCall call) {
        pendingUrlSchemeCall = call;
    }
}
