/*
 * Runs the app's main screen: a tabbed pager for contacts, dialpad, chats, history and rooms, a
 * side drawer with the user's own presence and menu items, and on tablets a second pane that
 * PanelManager fills with communication, contact-card and chooser fragments. Callbacks from the
 * connection, chat, call, presence, roster and notification listeners are moved onto the main
 * thread through runOnUiThread, the badge handler uiHandler or the pausable messageHandler, whose
 * message codes pick the work to do. onCreate, onNewIntent and onResume each check the login
 * state; with no saved login they start the launcher and finish. Chooser mode, read from the call
 * manager, drops the chat and rooms tabs and sends contact, number and call-log picks to the
 * in-call chooser. It ends on back or when the active calls no longer fit it, and rebuildTabs runs
 * after each change so the tab set matches.
 */
package com.belrito.android.common.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.belrito.android.common.adapters.DrawerAdapter;
import com.belrito.android.common.adapters.TabsAdapter;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.ChooserMode;
import com.belrito.android.common.calls.controller.ICallRequestMode;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.ChatTarget;
import com.belrito.android.common.chat.GroupChat;
import com.belrito.android.common.chat.SingleChat;
import com.belrito.android.common.config.AccessControl;
import com.belrito.android.common.config.AppConfig;
import com.belrito.android.common.config.BuildFlags;
import com.belrito.android.common.config.TabConfig;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.features.FeatureSwitches;
import com.belrito.android.common.features.UrlSchemeCall;
import com.belrito.android.common.fragments.CallChatFragment;
import com.belrito.android.common.fragments.ChatFragment;
import com.belrito.android.common.fragments.ColorizedToolbar;
import com.belrito.android.common.fragments.CommunicationFragment;
import com.belrito.android.common.fragments.ContactActionsFragment;
import com.belrito.android.common.fragments.ContactAddFragment;
import com.belrito.android.common.fragments.ContactCardFragment;
import com.belrito.android.common.fragments.InCallContactChooserFragment;
import com.belrito.android.common.fragments.PanelManager;
import com.belrito.android.common.listeners.BackPressHandler;
import com.belrito.android.common.listeners.CallActionListener;
import com.belrito.android.common.listeners.CallHistoryListener;
import com.belrito.android.common.listeners.CallPanelListener;
import com.belrito.android.common.listeners.ChatHost;
import com.belrito.android.common.listeners.ChatOpener;
import com.belrito.android.common.listeners.ChatSessionListener;
import com.belrito.android.common.listeners.CommunicationListener;
import com.belrito.android.common.listeners.ConferenceListener;
import com.belrito.android.common.listeners.ContactDetailListener;
import com.belrito.android.common.listeners.ContactRemoveListener;
import com.belrito.android.common.listeners.ContactSelectionListener;
import com.belrito.android.common.listeners.GroupChatListener;
import com.belrito.android.common.listeners.GuestLinkListener;
import com.belrito.android.common.listeners.PresenceListener;
import com.belrito.android.common.listeners.ReadyCallback;
import com.belrito.android.common.listeners.RoomListener;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.common.notification.NotificationCenter;
import com.belrito.android.common.presence.avatar.AvatarManager;
import com.belrito.android.common.view.contactcard.ContactCardOptions;
import com.belrito.android.logging.AppLog;
import com.belrito.android.logging.ErrorNotifier;
import com.belrito.android.ui.DisplayMetricsHelper;
import com.belrito.android.util.IntentFactory;
import com.belrito.android.util.PauseHandler;
import com.belrito.android.util.StringUtils;
import com.belrito.android.buddies.Buddy;
import com.belrito.android.buddies.BuddyRepository;
import com.belrito.android.xmpp.ChatService;
import com.belrito.android.xmpp.NoOpChatListener;
import com.belrito.android.xmpp.OwnPresenceManager;
import com.belrito.android.xmpp.RoomInvitationListener;
import com.belrito.android.xmpp.RosterListener;
import com.belrito.android.xmpp.XmppConnectionListener;
import com.belrito.android.xsilibrary.directory.ConferenceRoom;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.extended.ContactRoster;
import com.belrito.xmpp.android.model.RoomEvent;
import com.belrito.xmpp.android.contacts.model.Contact;
import com.google.android.material.tabs.TabLayout;
import com.movial.android.common.tabs.ChatsFragment;
import com.movial.android.common.tabs.ContactsFragment;
import com.movial.android.common.tabs.DialpadFragment;
import com.movial.android.common.tabs.HistoryFragment;
import com.movial.android.common.tabs.RoomsFragment;
import com.movial.android.common.tabs.TabFragment;
import com.movial.android.common.ui.setting.CallSettingsActivity;
import com.movial.android.common.ui.setting.PreferencesActivity;
import com.movial.android.common.util.ContactFormatter;
import com.movial.android.common.util.DrawableTinter;
import com.movial.android.common.util.ShareHelper;
import com.movial.android.common.util.StartupTasks;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class MainActivity extends BaseActivity
    implements MainScreen, ChatOpener, ConferenceListener, CallActionListener,
               ChatHost, ContactSelectionListener, ChatSessionListener,
               GroupChatListener, RoomListener, CallPanelListener,
               CallHistoryListener, ContactDetailListener, GuestLinkListener,
               PresenceListener, CommunicationListener, ContactActionsFragment.Listener, ContactCardOptions,
               XmppConnectionListener, RosterListener, RoomInvitationListener,
               ContactsFragment.Callbacks
{
  /**
   * Application singleton, read when the activity object is built. The three manager fields below
   * are fetched from it at that same moment, so they keep whatever instances it returns at
   * construction.
   */
  ClientCommonApplication app = ClientCommonApplication.getInstance();
  
  private ConnectionManager connectionManager = app.getConnectionManager();
  
  private AvatarManager avatarManager = app.getAvatarManager();
  
  private OwnPresenceManager ownPresenceManager = app.getOwnPresenceManager();
  
  static final String LOG_TAG = AppLog.tagFor(MainActivity.class);
  
  /**
   * The avatar, name, presence and message views below live in the own-presence row that onCreate
   * inflates and adds as the drawer list header; updateHeader fills them.
   */
  private TextView statusText;
  
  private ImageView avatarView;
  
  private TextView nameView;
  
  private TextView locationText;
  
  private TextView ownMessageView;
  
  /**
   * Set only on tablets, inside the custom toolbar view, so setHeaderBadge, setHeaderTitle,
   * setHeaderCount and setHeaderStatus need the tablet layout.
   */
  private ImageView headerBadge;
  
  private TextView headerTitle;
  
  private TextView headerCount;
  
  private View signOutView;
  
  private RelativeLayout headerLayout;
  
  private ListView drawerListView;
  
  private TabLayout tabLayout;
  
  /**
   * Strip listing ongoing calls. Message 13 creates currentCallsAdapter on first need, refreshes
   * it later, and hides the strip in chooser mode or when there are no calls.
   */
  ListView currentCallsList;
  
  LinearLayout currentCallsLayout;
  
  CurrentCallsAdapter currentCallsAdapter;
  
  /**
   * Shown by updateConnectivityBar with the single highest-priority problem, hidden when none
   * applies.
   */
  private RelativeLayout connectivityBar;
  
  private Toolbar toolbar;
  
  /**
   * Tablet-only button that hides or shows the left panel; null on phones, so showDialpad and
   * onPrepareOptionsMenu reach it only behind isTablet checks.
   */
  private ImageButton fullScreenButton;
  
  private DrawerLayout drawerLayout;
  
  private TextView connectivityLabel;
  
  private View leftDrawer;
  
  private TextView headerStatusText;
  
  /**
   * Maps drawer list positions, after the header, to the item ids that onCreate builds.
   */
  private DrawerAdapter drawerAdapter;
  
  private ActionBarDrawerToggle drawerToggle;
  
  /**
   * Shows, reuses and closes panel fragments by tag; runs single-pane on phones. onPause pauses it
   * and onPostResume resumes it.
   */
  private PanelManager panelManager;
  
  private ViewPager pager;
  
  /**
   * Tag of the tab that rebuildTabs selects: the configured default, or defaultTabTag when that is
   * empty or its tab cannot be shown.
   */
  private String currentTabTag;
  
  /**
   * False while rebuildTabs adds tabs, so TabSelectedListener can skip onTabShown for a rooms tab
   * that is selected only as a side effect of being added.
   */
  private boolean tabsReady;
  
  /**
   * Tag of the first tab added in the current rebuild; the fallback for currentTabTag.
   */
  private String defaultTabTag;
  
  /**
   * Replaced on every rebuildTabs; this class finds each tab and its fragment through it by tag.
   */
  TabsAdapter tabAdapter;
  
  private NotificationCenter.Listener notificationListener;
  
  /**
   * Current chooser request from the call manager; replaced by a new ChooserMode on reset.
   * isChooserMode reads it.
   */
  private ICallRequestMode chooserMode;
  
  /**
   * Optional handler asked first in onBackPressed; a true answer consumes the back press.
   */
  private BackPressHandler backPressListener;
  
  /**
   * Both dialogs are closed by dismissProgressDialogs on XMPP state changes and in onDestroy.
   */
  ProgressDialog progressDialog;
  
  ProgressDialog secondProgressDialog;
  
  /**
   * Created in onCreate, registered for active-call updates in onResume and unregistered in
   * onDestroy.
   */
  private ActiveCallsController activeCallsController;
  
  /**
   * Built without a Looper argument, so it binds to the thread that constructs the activity.
   */
  private Handler mainHandler = new Handler();
  
  // Logs the focused view once a second while posted
  private Runnable focusLogger = new Runnable()
  {
    @Override
    public final void run()
    {
      View focusedView = MainActivity.this.getCurrentFocus();
      if (focusedView != null) {
        AppLog.verbose("CURRENT FOCUS", focusedView.toString());
      }
      mainHandler.postDelayed(focusLogger, 1000L);
    }
  };
  
  /**
   * Queue for UI work keyed by message code: 5 opens a chat by id, 8 and 10 select the chat tab,
   * 19 shows screen sharing and 13 refreshes the active-calls state. onPause pauses it and
   * onPostResume resumes it.
   */
  private PauseHandler messageHandler = new PauseHandler()
  {
    @Override
    protected final boolean storeMessage(Message message)
    {
      // Answers false only for code 13. Its handling reads all state fresh from the call manager
      // and chooser mode, so that message carries no data of its own.
      return message.what != 13;
    }
    
    @Override
    protected final void processMessage(Message message)
    {
      int what = message.what;
      if (what == 5)
      {
        // obj holds the chat id, as set by openChat and onNewIntent.
        String chatId = (String)message.obj;
        MainActivity.this.openChatForUri(chatId);
      }
      else if (what == 8)
      {
        MainActivity.this.showChatTab();
      }
      else if (what == 10)
      {
        MainActivity.this.showChatTabNow();
      }
      else if (what == 19)
      {
        String chatId = (String)message.obj;
        // Screen sharing is shown only while XMPP is connected and the communication panel is
        // already showing with a fragment; in every other case the message has no effect.
        if (MainActivity.this.app.isXmppConnected())
        {
          ChatTarget chatTarget = ChatManager.getInstance().findChat(chatId);
          AppLog.info(MainActivity.LOG_TAG, "[screen-sharing] onScreenSharingInfoReceived " + chatId);
          if (MainActivity.this.panelManager.isShowing("COMMUNICATION_FRAGMENT_TAG"))
          {
            CommunicationFragment fragment = MainActivity.this.getCommunicationFragment();
            if (fragment != null)
            {
              MainActivity.this.panelManager.show("COMMUNICATION_FRAGMENT_TAG");
              fragment.showScreenSharing(chatTarget);
            }
          }
        }
      }
      else if (what == 13)
      {
        // The work is posted to the main thread because it touches tab fragments, the calls list
        // and its layout.
        MainActivity.this.runOnUiThread(new Runnable()
        {
          @Override
          public final void run()
          {
            // Each tab fragment that exists gets the current chooser flag; tabs not created yet
            // are skipped here.
            boolean chooser = MainActivity.this.isChooserMode();
            ContactsFragment contactsFragment = (ContactsFragment)MainActivity.this.tabAdapter.getFragment("contacts");
            if (contactsFragment != null) {
              contactsFragment.setChooserMode(chooser);
            }
            DialpadFragment dialpadFragment = (DialpadFragment)MainActivity.this.tabAdapter.getFragment("call");
            if (dialpadFragment != null) {
              dialpadFragment.setChooserMode(chooser);
            }
            HistoryFragment historyFragment = (HistoryFragment)MainActivity.this.tabAdapter.getFragment("history");
            if (historyFragment != null) {
              historyFragment.setChooserMode(chooser);
            }
            ArrayList<Call> allCalls = MainActivity.this.app.getCallManager().getAllCalls();
            // With calls, the adapter is made on first use and refreshed afterwards, and the strip
            // is visible only outside chooser mode. With no calls the strip is hidden.
            if (!allCalls.isEmpty())
            {
              if (MainActivity.this.currentCallsAdapter == null)
              {
                MainActivity.this.currentCallsAdapter = new CurrentCallsAdapter(MainActivity.this);
                MainActivity.this.currentCallsList.setAdapter(MainActivity.this.currentCallsAdapter);
              }
              else
              {
                MainActivity.this.currentCallsAdapter.refresh();
              }
              if (!chooser) {
                MainActivity.this.currentCallsLayout.setVisibility(View.VISIBLE);
              } else {
                MainActivity.this.currentCallsLayout.setVisibility(View.GONE);
              }
            }
            else
            {
              MainActivity.this.currentCallsLayout.setVisibility(View.GONE);
            }
            // Chooser mode with call type 2 ends by itself once the request no longer fits: for
            // request type 1 when more than one call exists, for any other request type when the
            // chooser's call id is no longer the current call. Example: request type 1 with two
            // calls gives tooManyCalls true and resets.
            if ((chooser) && (MainActivity.this.chooserMode.getCallType() == 2))
            {
              boolean tooManyCalls = (MainActivity.this.chooserMode.getRequestType() == 1) && (allCalls.size() > 1);
              boolean callGone = (MainActivity.this.chooserMode.getRequestType() != 1) && (!MainActivity.this.app.getCallManager().isCurrentCall(MainActivity.this.chooserMode.getCallId()));
              if ((tooManyCalls) || (callGone))
              {
                MainActivity.this.resetChooserMode();
                // Tablets close the chooser panel; phones dismiss the chooser dialog and, if a
                // current call remains, hide the calls strip and show that call.
                if (MainActivity.this.app.isTablet())
                {
                  MainActivity.this.panelManager.close("CONTACT_CHOOSER_FRAGMENT_TAG");
                }
                else
                {
                  InCallContactChooserFragment.dismissDialog();
                  Call currentCall = MainActivity.this.app.getCallManager().getCurrentCall();
                  if (currentCall != null)
                  {
                    MainActivity.this.activeCallsController.hideCurrentCalls();
                    MainActivity.this.showCall(currentCall, false);
                  }
                }
              }
            }
          }
        });
      }
    }
  };
  
  /**
   * Refreshes one tab badge per code: 0 or 1 the chat badge, 2 or 3 the call badge, 4 or 5 the
   * history badge; any other code does nothing. The count is read fresh from the app or
   * ChatManager, so message.obj is not used.
   */
  private Handler uiHandler = new Handler()
  {
    @Override
    public final void handleMessage(Message message)
    {
      if ((message.what != 0) && (message.what != 1))
      {
        if ((message.what != 2) && (message.what != 3))
        {
          if ((message.what != 4) && (message.what != 5)) {
            return;
          }
          int missedCalls = MainActivity.this.app.getMissedCallCount();
          MainActivity.this.updateHistoryBadge(missedCalls);
          return;
        }
        int voicemails = MainActivity.this.app.getVoicemailCount();
        MainActivity.this.updateCallBadge(voicemails);
        return;
      }
      int unread = ChatManager.getInstance().getUnreadCount();
      MainActivity.this.updateChatBadge(unread);
    }
  };
  
  /**
   * Offers to open the Wi-Fi settings: the IP settings screen first, the general Wi-Fi screen if
   * that is missing; if neither exists the click only dismisses the dialog.
   */
  private void showWifiSleepPolicyDialog()
  {
    Dialogs.Builder builder = new Dialogs.Builder(this);
    builder.setTitle(getString(com.megapathvoice.megapathone.android.R.string.wifi_sleep_policy));
    builder.setMessage(getString(com.megapathvoice.megapathone.android.R.string.wifi_sleep_policy_body_message));
    builder.setPositiveButton(com.megapathvoice.megapathone.android.R.string.settings_button, new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        try
        {
          MainActivity.this.startActivity(new Intent(Settings.ACTION_WIFI_IP_SETTINGS));
        }
        catch (ActivityNotFoundException notFound)
        {
          try
          {
            MainActivity.this.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
          }
          catch (ActivityNotFoundException settingsNotFound) {}
        }
        dialog.dismiss();
      }
    });
    builder.setNegativeButton(com.megapathvoice.megapathone.android.R.string.skip, new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();
      }
    });
    builder.create().show();
    // The flag is saved as soon as the dialog is shown, whatever the user then picks, so onCreate
    // offers it once until the preferences are cleared. commit writes synchronously.
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
    editor.putBoolean("IS_WIFI_POLICY_DIALOG_SHOWN", true);
    editor.commit();
  }
  
  /**
   * Builds the screen in order: login check, listener registration, layout and panels, toolbar for
   * tablet or phone, drawer and its items, tabs, orientation, the one-time Wi-Fi prompt, initial
   * badges and the notification listener, and finally the launch intent through onNewIntent.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    AppLog.debug(LOG_TAG, "onCreate()#started this=" + toString());
    super.onCreate(null);
    // Not logged in or not ready: with no saved login the launcher takes over and this activity
    // ends before any view is built; with one, a connection is started and setup goes on.
    if ((!app.isLoggedIn()) || (!app.isReady()))
    {
      if (!AccessControl.hasSavedLogin())
      {
        startActivity(IntentFactory.create(this, LauncherActivity.class));
        finish();
        return;
      }
      connectionManager.addListener(this);
      connectionManager.connect();
    }
    // Registers this instance with the application before the rest of setup runs.
    ClientCommonApplication.setMainActivity(this);
    getWindow().setFormat(PixelFormat.RGBX_8888);
    connectionManager.addListener(this);
    app.getChatService().setListener(this);
    // Startup tasks run on a worker thread so setup here continues at once; InitThread only logs
    // their failures.
    new InitThread().start();
    // A dialog queued before this screen existed is shown now in its own activity.
    if (DialogActivity.hasPendingDialog())
    {
      AppLog.info(LOG_TAG, "MainActivity:start dialog activity");
      Intent dialogIntent = new Intent(this, DialogActivity.class);
      dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(dialogIntent);
    }
    setContentView(com.megapathvoice.megapathone.android.R.layout.main);
    activeCallsController = new ActiveCallsController(this);
    // Chooser state is read here and read again on ACTION_REQUESTN_NUMBER.
    chooserMode = app.getCallManager().getChooserMode();
    FragmentManager fragmentManager = getSupportFragmentManager();
    View leftPanel = findViewById(com.megapathvoice.megapathone.android.R.id.left_panel);
    View rightPanel = findViewById(com.megapathvoice.megapathone.android.R.id.right_panel);
    // Phones get a single-pane PanelManager; tablets keep both panels visible, with a welcome
    // fragment on the right until something else is shown.
    boolean singlePane = !ClientCommonApplication.getInstance().isTablet();
    panelManager = new PanelManager(fragmentManager, leftPanel, rightPanel, singlePane);
    if (app.isTablet())
    {
      findViewById(com.megapathvoice.megapathone.android.R.id.right_panel).setVisibility(View.VISIBLE);
      panelManager.show("WELCOME_FRAGMENT_TAG");
    }
    else
    {
      findViewById(com.megapathvoice.megapathone.android.R.id.right_separator).setVisibility(View.GONE);
      findViewById(com.megapathvoice.megapathone.android.R.id.right_panel).setVisibility(View.GONE);
    }
    ChatManager.getInstance().addListener(this);
    connectivityBar = ((RelativeLayout)findViewById(com.megapathvoice.megapathone.android.R.id.connectivity_bar));
    connectivityLabel = ((TextView)findViewById(com.megapathvoice.megapathone.android.R.id.connectivity_label));
    currentCallsLayout = ((LinearLayout)findViewById(com.megapathvoice.megapathone.android.R.id.current_calls_layout));
    currentCallsList = ((ListView)findViewById(com.megapathvoice.megapathone.android.R.id.current_calls));
    View tabletBarView;
    // Tablets hide the phone toolbar and tab strip and place the tabs, full-screen button and
    // header inside a custom view on the tablet toolbar. Phones use the layout's own toolbar with
    // a fixed, filling tab strip.
    if (app.isTablet())
    {
      findViewById(com.megapathvoice.megapathone.android.R.id.main_tool_bar).setVisibility(View.GONE);
      findViewById(com.megapathvoice.megapathone.android.R.id.tab_layout).setVisibility(View.GONE);
      toolbar = (Toolbar)findViewById(com.megapathvoice.megapathone.android.R.id.main_tablet_tool_bar);
      toolbar.setVisibility(View.VISIBLE);
      tabletBarView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(com.megapathvoice.megapathone.android.R.layout.tablet_action_bar_custom_view, null);
      Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT);
      toolbar.addView(tabletBarView, layoutParams);
      tabLayout = ((TabLayout)tabletBarView.findViewById(com.megapathvoice.megapathone.android.R.id.tab_layout));
      fullScreenButton = ((ImageButton)tabletBarView.findViewById(com.megapathvoice.megapathone.android.R.id.full_screen_button));
      // The description states whether full screen is on; it is off while the left panel is
      // visible.
      if (findViewById(com.megapathvoice.megapathone.android.R.id.left_panel).getVisibility() == View.VISIBLE) {
        fullScreenButton.setContentDescription(getString(com.megapathvoice.megapathone.android.R.string.accessibility_fullscreen) + "\n" + getString(com.megapathvoice.megapathone.android.R.string.accessibility_off));
      } else {
        fullScreenButton.setContentDescription(getString(com.megapathvoice.megapathone.android.R.string.accessibility_fullscreen) + "\n" + getString(com.megapathvoice.megapathone.android.R.string.accessibility_on));
      }
      fullScreenButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public final void onClick(View view)
        {
          // Toggles full screen by hiding or showing the left panel and its separator, then swaps
          // the icon and the description to match the new state.
          View panel = MainActivity.this.findViewById(com.megapathvoice.megapathone.android.R.id.left_panel);
          if (panel.getVisibility() == View.VISIBLE)
          {
            panel.setVisibility(View.GONE);
            MainActivity.this.findViewById(com.megapathvoice.megapathone.android.R.id.right_separator).setVisibility(View.GONE);
            MainActivity.this.fullScreenButton.setImageResource(com.megapathvoice.megapathone.android.R.drawable.action_shrink_left_selector);
            MainActivity.this.fullScreenButton.setContentDescription(MainActivity.this.getString(com.megapathvoice.megapathone.android.R.string.accessibility_fullscreen) + "\n" + MainActivity.this.getString(com.megapathvoice.megapathone.android.R.string.accessibility_on));
          }
          else
          {
            panel.setVisibility(View.VISIBLE);
            MainActivity.this.findViewById(com.megapathvoice.megapathone.android.R.id.right_separator).setVisibility(View.VISIBLE);
            MainActivity.this.fullScreenButton.setImageResource(com.megapathvoice.megapathone.android.R.drawable.action_expand_left_selector);
            MainActivity.this.fullScreenButton.setContentDescription(MainActivity.this.getString(com.megapathvoice.megapathone.android.R.string.accessibility_fullscreen) + "\n" + MainActivity.this.getString(com.megapathvoice.megapathone.android.R.string.accessibility_off));
          }
        }
      });
      fullScreenButton.setOnLongClickListener(new View.OnLongClickListener()
      {
        @Override
        public final boolean onLongClick(View view)
        {
          // The long press shows the label as a toast tooltip.
          view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
          showTooltip(view, getString(com.megapathvoice.megapathone.android.R.string.accessibility_fullscreen));
          return true;
        }
      });
      headerLayout = ((RelativeLayout)tabletBarView.findViewById(com.megapathvoice.megapathone.android.R.id.header));
      headerStatusText = ((TextView)headerLayout.findViewById(com.megapathvoice.megapathone.android.R.id.status_text));
      headerBadge = ((ImageView)headerLayout.findViewById(com.megapathvoice.megapathone.android.R.id.header_badge));
      headerTitle = ((TextView)headerLayout.findViewById(com.megapathvoice.megapathone.android.R.id.header_title));
      headerCount = ((TextView)headerLayout.findViewById(com.megapathvoice.megapathone.android.R.id.header_count));
    }
    else
    {
      toolbar = ((Toolbar)findViewById(com.megapathvoice.megapathone.android.R.id.main_tool_bar));
      tabLayout = ((TabLayout)findViewById(com.megapathvoice.megapathone.android.R.id.tab_layout));
      tabLayout.setTabMode(TabLayout.MODE_FIXED);
      tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
      tabletBarView = null;
    }
    // One listener serves both layouts; it keeps the pager and tab fragments in step with the
    // strip.
    tabLayout.addOnTabSelectedListener(new TabSelectedListener<>());
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayShowHomeEnabled(true);
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setDisplayUseLogoEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeButtonEnabled(true);
    drawerLayout = ((DrawerLayout)findViewById(com.megapathvoice.megapathone.android.R.id.drawer_layout));
    leftDrawer = findViewById(com.megapathvoice.megapathone.android.R.id.left_drawer);
    // Sign out shows the progress screen, then a worker posts disconnectFromServer back to the
    // main thread, while the drawer is closed at once.
    findViewById(com.megapathvoice.megapathone.android.R.id.left_drawer_sigout_view).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        final MainActivity activity = MainActivity.this;
        ProgressActivity.show(activity);
        new Thread()
        {
          @Override
          public final void run()
          {
            activity.runOnUiThread(new Runnable()
            {
              @Override
              public final void run()
              {
                activity.disconnectFromServer();
              }
            });
          }
        }.start();
        drawerLayout.closeDrawer(leftDrawer);
      }
    });
    signOutView = findViewById(com.megapathvoice.megapathone.android.R.id.left_drawer_sigout_view);
    // Styles the sign-out row: background, icon, title colour list and title text.
    signOutView.setBackgroundResource(com.megapathvoice.megapathone.android.R.drawable.drawer_signout_background);
    ((ImageView)signOutView.findViewById(androidx.media.R.id.icon)).setImageResource(com.megapathvoice.megapathone.android.R.drawable.sidebar_sign_out);
    TextView signOutTitle = (TextView)signOutView.findViewById(androidx.media.R.id.title);
    signOutTitle.setTextColor(ContextCompat.getColorStateList(this, com.megapathvoice.megapathone.android.R.drawable.drawer_signout_text_color));
    signOutTitle.setText(com.megapathvoice.megapathone.android.R.string.signout);
    // The own-presence row becomes the first entry of the drawer list; its triangle is hidden but
    // keeps its space.
    View presenceRow = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(com.megapathvoice.megapathone.android.R.layout.own_presence_row, null);
    avatarView = ((ImageView)presenceRow.findViewById(com.megapathvoice.megapathone.android.R.id.avatar));
    nameView = ((TextView)presenceRow.findViewById(com.megapathvoice.megapathone.android.R.id.name_view));
    statusText = ((TextView)presenceRow.findViewById(com.megapathvoice.megapathone.android.R.id.status_text));
    locationText = ((TextView)presenceRow.findViewById(com.megapathvoice.megapathone.android.R.id.location_text));
    locationText.setCompoundDrawablesWithIntrinsicBounds(DrawableTinter.getTintedDrawable(com.megapathvoice.megapathone.android.R.drawable.profile_location, com.megapathvoice.megapathone.android.R.color.SecondaryText), null, null, null);
    ownMessageView = ((TextView)presenceRow.findViewById(com.megapathvoice.megapathone.android.R.id.own_message));
    presenceRow.findViewById(com.megapathvoice.megapathone.android.R.id.buddy_triangle).setVisibility(View.INVISIBLE);
    // Without chat only the name and avatar show. With chat the row opens presence editing and the
    // header is filled now.
    if (!ClientCommonApplication.isChatEnabled())
    {
      statusText.setVisibility(View.GONE);
      locationText.setVisibility(View.GONE);
      ownMessageView.setVisibility(View.GONE);
    }
    else
    {
      presenceRow.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public final void onClick(View view)
        {
          startActivity(new Intent(MainActivity.this, PresenceEditActivity.class));
          drawerLayout.closeDrawer(leftDrawer);
        }
      });
      // onPrepareOptionsMenu calls updateHeader on every menu pass, which also fills the header
      // when chat is off.
      updateHeader(true);
    }
    // Avatar changes reach onAvatarChanged; onDestroy removes this listener.
    avatarManager.addListener(this);
    // The presence row and a 4 dp separator are wrapped in one vertical layout that becomes the
    // list header.
    final LinearLayout drawerHeader = new LinearLayout(this);
    drawerHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
    drawerHeader.setOrientation(LinearLayout.VERTICAL);
    drawerHeader.addView(presenceRow);
    View separator = new View(this);
    int separatorHeight = new DisplayMetricsHelper(this).dpToPx(4);
    separator.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, separatorHeight));
    separator.setBackgroundColor(ContextCompat.getColor(this, com.megapathvoice.megapathone.android.R.color.PrimaryButton));
    drawerHeader.addView(separator);
    drawerListView = ((ListView)findViewById(com.megapathvoice.megapathone.android.R.id.left_drawer_list_view));
    View headerRoot = drawerHeader.getRootView();
    // The header is selectable only when presence is editable; DrawerItemClickListener treats
    // position 0 as this header.
    drawerListView.addHeaderView(headerRoot, null, FeatureSwitches.isPresenceEditable());
    drawerListView.setItemsCanFocus(true);
    drawerListView.setHeaderDividersEnabled(true);
    drawerLayout.setDrawerShadow(com.megapathvoice.megapathone.android.R.drawable.drawer_shadow, GravityCompat.START);
    // Drawer item ids handled by DrawerItemClickListener
    ArrayList<Integer> drawerItems = new ArrayList<>();
    AppConfig config = app.getConfig();
    // Call settings are listed if any one of these features is enabled.
    boolean hasCallSettings = (config.isCallForwardingAlwaysEnabled()) || (config.isCallForwardingBusyEnabled()) || (config.isCallForwardingNoAnswerEnabled()) || (config.isCallForwardingNotReachableEnabled()) || (config.isDoNotDisturbEnabled()) || (config.isRemoteOfficeEnabled()) || (config.isSimultaneousRingEnabled()) || (config.isSequentialRingEnabled()) || (config.isCallWaitingEnabled()) || (config.isHideNumberEnabled()) || (config.isAnonymousCallRejectionEnabled()) || (config.isVoicemailSettingsEnabled()) || (config.isCallRecordingEnabled()) || (config.isMyRoomEnabled());
    // Items are added in display order, and their ids are what DrawerItemClickListener switches
    // on: 4 opens call settings, 5 preferences, 9 emergency location, 6 the call center screen, 3
    // a test call, 10 the web link, 7 about, 8 share.
    if (hasCallSettings) {
      drawerItems.add(Integer.valueOf(4));
    }
    // Ids 5 and 7 are added unconditionally; every other item depends on config, a feature switch
    // or the share text.
    drawerItems.add(Integer.valueOf(5));
    if (Call911Manager.shouldShowEmergencyLocationUpdateAtWill()) {
      drawerItems.add(Integer.valueOf(9));
    }
    if ((app.getConfig().isCallCenterEnabled()) && (FeatureSwitches.getInstance().isCallCenterSupported())) {
      drawerItems.add(Integer.valueOf(6));
    }
    if (app.getConfig().isTestCallEnabled()) {
      drawerItems.add(Integer.valueOf(3));
    }
    if (app.getConfig().isWebLinkEnabled()) {
      drawerItems.add(Integer.valueOf(10));
    }
    drawerItems.add(Integer.valueOf(7));
    if (!TextUtils.isEmpty(AccessControl.getShareText())) {
      drawerItems.add(Integer.valueOf(8));
    }
    drawerAdapter = new DrawerAdapter(this, drawerItems);
    drawerListView.setOnItemClickListener(new DrawerItemClickListener());
    drawerListView.setAdapter(drawerAdapter);
    // Each drawer open or close redraws the options menu; opening also hides the keyboard.
    drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, com.megapathvoice.megapathone.android.R.string.drawer_open, com.megapathvoice.megapathone.android.R.string.drawer_close)
    {
      @Override
      public final void onDrawerClosed(View drawerView)
      {
        super.onDrawerClosed(drawerView);
        supportInvalidateOptionsMenu();
      }
      
      @Override
      public final void onDrawerOpened(View drawerView)
      {
        super.onDrawerOpened(drawerView);
        supportInvalidateOptionsMenu();
        ShareHelper.hideKeyboard(MainActivity.this, drawerLayout);
        // After 300 ms, the header sends TYPE_VIEW_FOCUSED on the main thread, giving
        // accessibility services a focus event once the drawer is open. An interrupt only cuts the
        // wait short.
        new Thread()
        {
          @Override
          public final void run()
          {
            try
            {
              sleep(300L);
            }
            catch (InterruptedException interrupted) {}
            MainActivity.this.runOnUiThread(new Runnable()
            {
              @Override
              public final void run()
              {
                drawerHeader.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
              }
            });
          }
        }.start();
      }
    };
    drawerLayout.setDrawerListener(drawerToggle);
    if ((app.isTablet()) && (tabletBarView != null))
    {
      // android.R.id.home is the toolbar's navigation button; moving focus left from the tabs lands
      // there.
      tabletBarView.setNextFocusLeftId(android.R.id.home);
      tabletBarView.setNextFocusRightId(com.megapathvoice.megapathone.android.R.id.main_tablet_tool_bar);
    }
    else
    {
      tabLayout.setNextFocusLeftId(android.R.id.home);
    }
    pager = ((ViewPager)findViewById(com.megapathvoice.megapathone.android.R.id.pager));
    pager.setBackgroundResource(com.megapathvoice.megapathone.android.R.color.white);
    // With a limit of 4, up to four pages on each side of the current one stay created, so with
    // five tabs no tab fragment is destroyed by paging.
    pager.setOffscreenPageLimit(4);
    // Tabs are built only after the pager and tab layout exist, since rebuildTabs binds both to a
    // new TabsAdapter.
    rebuildTabs();
    app.getOwnPresenceManager().addListener(this);
    // Tablets follow the sensor within landscape; phones stay portrait.
    if (app.isTablet()) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    // The Wi-Fi prompt needs the build flag and a prompt not yet shown.
    boolean wifiPolicyShown = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("IS_WIFI_POLICY_DIALOG_SHOWN", false);
    if ((BuildFlags.checkWifiSleepPolicy) && (!wifiPolicyShown)) {
      try
      {
        // Any value other than WIFI_SLEEP_POLICY_NEVER, or no value at all, brings up the prompt.
        if (Settings.System.WIFI_SLEEP_POLICY_NEVER != Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY)) {
          showWifiSleepPolicyDialog();
        }
      }
      catch (Settings.SettingNotFoundException notFound)
      {
        showWifiSleepPolicyDialog();
      }
    }
    // Initial badges go through uiHandler, so they are drawn after this setup finishes; each one
    // is sent only for a positive count.
    int voicemails = app.getVoicemailCount();
    if (voicemails > 0)
    {
      Message voicemailMessage = new Message();
      voicemailMessage.what = 2;
      // obj is set, but the handler re-reads the voicemail count instead.
      voicemailMessage.obj = Integer.valueOf(voicemails);
      uiHandler.sendMessage(voicemailMessage);
    }
    if (app.getMissedCallCount() > 0) {
      uiHandler.sendEmptyMessage(4);
    }
    if (ChatManager.getInstance().getUnreadCount() > 0) {
      uiHandler.sendEmptyMessage(0);
    }
    // Notification callbacks mostly post badge codes to uiHandler; chat messages may refresh an
    // open chat instead. The listener is registered with the app below and removed in onDestroy.
    notificationListener = new NotificationCenter.Listener()
    {
      @Override
      public final void onMessageArrived()
      {
        AppLog.info(MainActivity.LOG_TAG, "onMessageArrived()");
        uiHandler.sendEmptyMessage(0);
      }
      
      @Override
      public final void onChatMessageReceived(ChatTarget chatTarget)
      {
        CommunicationFragment fragment = MainActivity.this.getCommunicationFragment();
        if (chatTarget == null) {
          return;
        }
        // A message for a chat already on screen only refreshes it. Any other message, also one
        // that arrives before a communication fragment exists, marks the chat unread and
        // refreshes the chat badge.
        if ((fragment != null) && (fragment.isVisible()) && (fragment.isChatShowing()))
        {
          fragment.refresh();
        }
        else
        {
          ChatManager.getInstance().markUnread(chatTarget.getId());
          uiHandler.sendEmptyMessage(0);
        }
      }
      
      @Override
      public final void onMessageRead()
      {
        AppLog.info(MainActivity.LOG_TAG, "onMessageRead()");
        uiHandler.sendEmptyMessage(1);
      }
      
      @Override
      public final void onVoicemailArrived(int count)
      {
        AppLog.info(MainActivity.LOG_TAG, "onVoicemailArrived()");
        Message message = new Message();
        message.what = 2;
        message.obj = Integer.valueOf(count);
        uiHandler.sendMessage(message);
      }
      
      @Override
      public final void onVoicemailRead()
      {
        AppLog.info(MainActivity.LOG_TAG, "onVoicemailRead()");
        uiHandler.sendEmptyMessage(3);
      }
      
      @Override
      public final void onMissedCall()
      {
        AppLog.info(MainActivity.LOG_TAG, "onMissedCall()");
        uiHandler.sendEmptyMessage(4);
      }
      
      @Override
      public final void onMissedCallRead()
      {
        AppLog.info(MainActivity.LOG_TAG, "onMissedCallRead()");
        uiHandler.sendEmptyMessage(5);
      }
    };
    app.addNotificationListener(notificationListener);
    // The launch intent gets the same handling as intents delivered later.
    onNewIntent(getIntent());
  }
  
  /**
   * Replaces any handler set earlier; only one is kept at a time.
   */
  public final void setBackPressListener(BackPressHandler handler)
  {
    backPressListener = handler;
  }
  
  public final void clearBackPressListener()
  {
    backPressListener = null;
  }
  
  /**
   * Rebuilds the tab strip and adapter from config. Tabs follow config.getTabs() in its order, or
   * a fixed order when that is null; chat and rooms are left out in chooser mode. Example: tabs
   * contacts and im, default im, chat off: contacts sets defaultTabTag, addChatTab adds nothing
   * and moves currentTabTag to contacts.
   */
  private void rebuildTabs()
  {
    tabsReady = false;
    AppConfig config = app.getConfig();
    tabLayout.removeAllTabs();
    TabsAdapter oldAdapter = tabAdapter;
    if (oldAdapter != null)
    {
      oldAdapter.clear();
      // tabAdapter still points at the old adapter here; each of its fragments is released on the
      // main thread.
      refreshTabFragments(tabAdapter);
    }
    tabAdapter = new TabsAdapter(this, tabLayout, pager);
    // Starts from the configured default; the add methods below move it to defaultTabTag when its
    // tab cannot be shown.
    currentTabTag = config.getDefaultTab();
    defaultTabTag = null;
    ArrayList<TabConfig> tabs = config.getTabs();
    if (tabs != null)
    {
      for (TabConfig tab : tabs)
      {
        if ("contacts".equals(tab.getName())) {
          addContactsTab();
        } else if ("call".equals(tab.getName())) {
          addCallTab();
        } else if (("im".equals(tab.getName())) && (!isChooserMode())) {
          addChatTab();
        } else if ("history".equals(tab.getName())) {
          addHistoryTab();
        } else if (("rooms".equals(tab.getName())) && (!isChooserMode())) {
          addRoomsTab();
        }
      }
    }
    else
    {
      addContactsTab();
      addCallTab();
      if (!isChooserMode()) {
        addChatTab();
      }
      addHistoryTab();
      if (!isChooserMode()) {
        addRoomsTab();
      }
    }
    tabsReady = true;
    // Covers a missing default and a default moved while defaultTabTag was still null. Example:
    // config order im then contacts, default im, chat off: addChatTab sets currentTabTag to null,
    // contacts then becomes defaultTabTag, and this line picks contacts.
    if (TextUtils.isEmpty(currentTabTag)) {
      currentTabTag = defaultTabTag;
    }
    tabAdapter.setCurrentTab(currentTabTag);
    tabAdapter.notifyTabsChanged();
  }
  
  /**
   * Syncs the drawer indicator once creation is complete; skipped when there is neither a login
   * nor a saved one.
   */
  @Override
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    if ((!app.isLoggedIn()) && (!AccessControl.hasSavedLogin())) {
      return;
    }
    drawerToggle.syncState();
  }
  
  @Override
  public void onConfigurationChanged(Configuration configuration)
  {
    super.onConfigurationChanged(configuration);
    // The active-calls controller receives every configuration change.
    activeCallsController.onConfigurationChanged(configuration);
  }
  
  /**
   * Each add method records its tag as defaultTabTag when no earlier tab did, so the first tab
   * added wins.
   */
  private void addContactsTab()
  {
    addTab("contacts", com.megapathvoice.megapathone.android.R.string.tabname_contact, com.megapathvoice.megapathone.android.R.string.accessibility_contact_tab_label, com.megapathvoice.megapathone.android.R.id.id_tab_contact, ContextCompat.getDrawable(this, com.megapathvoice.megapathone.android.R.drawable.tab_contacts), ContactsFragment.class);
    if (defaultTabTag == null) {
      defaultTabTag = "contacts";
    }
  }
  
  private void addCallTab()
  {
    addTab("call", com.megapathvoice.megapathone.android.R.string.tabname_call, com.megapathvoice.megapathone.android.R.string.accessibility_call_tab_label, com.megapathvoice.megapathone.android.R.id.id_tab_call, ContextCompat.getDrawable(this, com.megapathvoice.megapathone.android.R.drawable.tab_dialpad), DialpadFragment.class);
    if (defaultTabTag == null) {
      defaultTabTag = "call";
    }
  }
  
  /**
   * Adds the chat tab only with chat enabled; otherwise a current tag of im falls back to
   * defaultTabTag, which stays null if no tab was added before.
   */
  private void addChatTab()
  {
    if (ClientCommonApplication.isChatEnabled())
    {
      addTab("im", com.megapathvoice.megapathone.android.R.string.tabname_chat, com.megapathvoice.megapathone.android.R.string.accessibility_chat_tab_label, com.megapathvoice.megapathone.android.R.id.id_tab_chat, ContextCompat.getDrawable(this, com.megapathvoice.megapathone.android.R.drawable.tab_chat), ChatsFragment.class);
      if (defaultTabTag == null) {
        defaultTabTag = "im";
      }
    }
    else if ("im".equals(currentTabTag))
    {
      currentTabTag = defaultTabTag;
    }
  }
  
  /**
   * The history tab needs basic or enhanced call logs; which of the two is on changes only the log
   * line.
   */
  private void addHistoryTab()
  {
    boolean basicLogs = FeatureSwitches.getInstance().isBasicCallLogsEnabled();
    boolean enhancedLogs = FeatureSwitches.getInstance().isEnhancedCallLogsEnabled();
    if (enhancedLogs) {
      AppLog.info(LOG_TAG, "[call-logs] Enhanced call logs will be used.");
    } else if (basicLogs) {
      AppLog.info(LOG_TAG, "[call-logs] Basic call logs will be used.");
    } else {
      AppLog.info(LOG_TAG, "[call-logs] No call logs.");
    }
    if ((basicLogs) || (enhancedLogs))
    {
      addTab("history", com.megapathvoice.megapathone.android.R.string.tabname_history, com.megapathvoice.megapathone.android.R.string.accessibility_history_tab_label, com.megapathvoice.megapathone.android.R.id.id_tab_history, ContextCompat.getDrawable(this, com.megapathvoice.megapathone.android.R.drawable.tab_calllog), HistoryFragment.class);
      if (defaultTabTag == null) {
        defaultTabTag = "history";
      }
    }
    else if ("history".equals(currentTabTag))
    {
      currentTabTag = defaultTabTag;
    }
  }
  
  /**
   * Rooms needs my room or room search in config, and a nonzero title from getRoomsTabTitle.
   */
  private void addRoomsTab()
  {
    if ((app.getConfig().isMyRoomEnabled()) || (app.getConfig().isChatRoomSearchEnabled()))
    {
      int titleRes = getRoomsTabTitle();
      if (titleRes != 0)
      {
        addTab("rooms", titleRes, com.megapathvoice.megapathone.android.R.string.accessibility_my_room_tab_label, com.megapathvoice.megapathone.android.R.id.id_tab_myroom, ContextCompat.getDrawable(this, com.megapathvoice.megapathone.android.R.drawable.tab_rooms), RoomsFragment.class);
        if (defaultTabTag == null) {
          defaultTabTag = "rooms";
        }
      }
    }
    else if ("rooms".equals(currentTabTag))
    {
      currentTabTag = defaultTabTag;
    }
  }
  
  /**
   * Room search wins over my room for the title. 0 means no tab and comes back when chat is off or
   * neither option is enabled.
   */
  private int getRoomsTabTitle()
  {
    AppConfig config = app.getConfig();
    if (ClientCommonApplication.isChatEnabled())
    {
      if (config.isChatRoomSearchEnabled()) {
        return com.megapathvoice.megapathone.android.R.string.search_chat_rooms;
      }
      if (config.isMyRoomEnabled()) {
        return com.megapathvoice.megapathone.android.R.string.my_room;
      }
    }
    return 0;
  }
  
  /**
   * Registers the fragment class with the adapter and builds the matching tab. The tab's tag is
   * the short key used across this class (contacts, call, im, history, rooms); the custom view's
   * tag is the visible title, and its description is the accessibility label, which a long press
   * also shows.
   */
  private void addTab(String tag, int titleRes, final int contentDescRes, int viewId, Drawable icon, Class<?> fragmentClass)
  {
    tabAdapter.addTab(tag, fragmentClass);
    RelativeLayout tabView = (RelativeLayout)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(com.megapathvoice.megapathone.android.R.layout.tabcontent, null);
    tabView.setId(viewId);
    tabView.setTag(getString(titleRes));
    tabView.setContentDescription(getString(contentDescRes));
    ((ImageView)tabView.findViewById(com.megapathvoice.megapathone.android.R.id.tab_icon)).setImageDrawable(icon);
    tabView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    final TabLayout.Tab tab = tabLayout.newTab().setTag(tag).setCustomView(tabView);
    tab.getCustomView().setOnLongClickListener(new View.OnLongClickListener()
    {
      @Override
      public final boolean onLongClick(View view)
      {
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        showTooltip(view, getString(contentDescRes));
        return true;
      }
    });
    tab.getCustomView().setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        // A tap on an unselected tab selects it and scrolls the strip to it; a tap on the already
        // selected rooms tab on a tablet calls onTabShown again.
        if (!tab.isSelected())
        {
          tab.select();
          tabLayout.setScrollPosition(tab.getPosition(), 0.0F, true);
        }
        else if ((app.isTablet()) && ("rooms".equals(tab.getTag())))
        {
          TabFragment fragment = (TabFragment)tabAdapter.getItem(tab.getPosition());
          if (fragment != null) {
            fragment.onTabShown();
          }
        }
        view.setSelected(true);
      }
    });
    tabLayout.addTab(tab);
  }
  
  /**
   * Shows text as a short toast next to the view, centred on it horizontally. Returns false and
   * shows nothing for empty or null text.
   */
  public static boolean showTooltip(View view, CharSequence text)
  {
    if (TextUtils.isEmpty(text)) {
      return false;
    }
    int[] location = new int[2];
    Rect displayFrame = new Rect();
    view.getLocationOnScreen(location);
    view.getWindowVisibleDisplayFrame(displayFrame);
    Context context = view.getContext();
    int width = view.getWidth();
    int height = view.getHeight();
    // With TOP | CENTER_HORIZONTAL gravity, the x offset counts from the screen centre.
    // A 40 px view at x 100 on a 1080 px screen gives 120 - 540 = -420.
    int centerX = location[0] + width / 2;
    int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    // offset is 48 dp in pixels, 96 at density 2. A view whose top is closer than that to the
    // screen top gets the toast below it; any other view gets it above.
    int offset = (int)(context.getResources().getDisplayMetrics().density * 48.0F);
    Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
    if (location[1] < offset) {
      // Below the view: y = top - frame top + height. A view at y 50, height 40, with frame top 24
      // gives 66.
      toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, centerX - screenWidth / 2, location[1] - displayFrame.top + height);
    } else {
      // Above the view: a view at y 400 with frame top 24 and offset 96 gives 280.
      toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, centerX - screenWidth / 2, location[1] - displayFrame.top - offset);
    }
    toast.show();
    return true;
  }
  
  /**
   * Handles launch and later intents: the same login check as onCreate, then the active-calls
   * controller, then one of three actions.
   */
  @Override
  public void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    if ((!app.isLoggedIn()) || (!app.isReady()))
    {
      if (!AccessControl.hasSavedLogin())
      {
        startActivity(IntentFactory.create(this, LauncherActivity.class));
        finish();
        return;
      }
      connectionManager.addListener(this);
      connectionManager.connect();
    }
    String action = intent.getAction();
    // Every intent is offered to the active-calls controller, when one exists, before the action
    // checks.
    if (activeCallsController != null) {
      activeCallsController.handleIntent(intent);
    }
    // A chat intent carries the contact id in an extra; tablets open it through messageHandler
    // after 100 ms, phones open it at once.
    if ("action_xmpp_message".equals(action))
    {
      AppLog.info(LOG_TAG, "onNewIntent#ACTION_MESSAGE");
      Bundle extras = intent.getExtras();
      if (extras != null)
      {
        String contactUri = extras.getString("com.belrito.android.common.activity.MainActivity.EXTRA_CONTACT_URI");
        if (app.isTablet())
        {
          Message message = messageHandler.obtainMessage(5);
          message.obj = contactUri;
          messageHandler.sendMessageDelayed(message, 100L);
        }
        else
        {
          openChatForUri(contactUri);
        }
      }
    }
    else if (("view_pending_list".equals(action)) || ("ACTION_ACCEPT_PENDING_GUEST".equals(action)))
    {
      Fragment fragment = tabAdapter.getFragment("rooms");
      if ((fragment != null) && ((fragment instanceof RoomsFragment)))
      {
        tabAdapter.selectTab("rooms");
        ((RoomsFragment)fragment).showPendingGuests();
      }
      new Thread()
      {
        @Override
        public final void run()
        {
          while (panelManager.goBack()) {
            try
            {
              sleep(100L);
            }
            catch (InterruptedException interrupted) {}
          }
        }
      }.start();
    }
    else if ("ACTION_REQUESTN_NUMBER".equals(action))
    {
      // Re-reads chooser mode and rebuilds the tabs, which drops chat and rooms; the chooser panel
      // is reused with the new mode or created, and the calls strip is hidden.
      chooserMode = app.getCallManager().getChooserMode();
      rebuildTabs();
      if (panelManager.contains("CONTACT_CHOOSER_FRAGMENT_TAG")) {
        ((InCallContactChooserFragment)panelManager.show("CONTACT_CHOOSER_FRAGMENT_TAG")).setRequestMode(chooserMode);
      } else {
        panelManager.show("CONTACT_CHOOSER_FRAGMENT_TAG", InCallContactChooserFragment.newInstance(chooserMode));
      }
      currentCallsLayout.setVisibility(View.GONE);
    }
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // In chooser mode the home arrow goes back as the back key does. Otherwise the drawer toggle is
    // asked first, so the home button opens the drawer before any other handling.
    if ((isChooserMode()) && (item.getItemId() == android.R.id.home))
    {
      onBackPressed();
      return true;
    }
    if (drawerToggle.onOptionsItemSelected(item)) {
      return true;
    }
    if (item.getItemId() == com.megapathvoice.megapathone.android.R.id.new_chat_single)
    {
      startSingleChat();
      return true;
    }
    if (item.getItemId() == com.megapathvoice.megapathone.android.R.id.new_chat_group)
    {
      startGroupChat(null);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public final void startSingleChat()
  {
    // The result arrives in onActivityResult with request code 3456.
    startActivityForResult(new Intent(this, SingleChatChooserActivity.class), 3456);
  }
  
  @Override
  public final void openContactGroups()
  {
    startActivity(new Intent(this, ContactGroupActivity.class));
  }
  
  /**
   * A null chatTarget starts a new group; a target gets more participants. The result arrives with
   * request code 2678.
   */
  @Override
  public final void startGroupChat(ChatTarget chatTarget)
  {
    startActivityForResult(GroupChatChooserActivity.newIntent(this, chatTarget), 2678);
  }
  
  /**
   * Back is taken by the first that applies: the registered handler (which ends the method), an
   * open drawer, panel history, any tab but the first, then the contacts tab. The task moves to
   * the background when the contacts fragment is missing or not added, or when its
   * handleBackPressed returns true.
   */
  @Override
  public void onBackPressed()
  {
    if ((backPressListener != null) && (backPressListener.handleBackPressed())) {
      return;
    }
    if (drawerLayout.isDrawerOpen(leftDrawer)) {
      drawerLayout.closeDrawer(leftDrawer);
    } else if (!panelManager.goBack()) {
      if (tabLayout.getSelectedTabPosition() > 0)
      {
        tabLayout.getTabAt(0).select();
        tabLayout.setScrollPosition(0, 0.0F, true);
      }
      else
      {
        Fragment fragment = tabAdapter.getFragment("contacts");
        if ((fragment == null) || (!fragment.isAdded())) {
          moveTaskToBack(true);
        } else if (((ContactsFragment)fragment).handleBackPressed()) {
          moveTaskToBack(true);
        }
      }
    }
    // Every back press not consumed by the registered handler also ends chooser mode and refreshes
    // the calls strip, then redraws the menu and hides the keyboard.
    if (isChooserMode())
    {
      resetChooserMode();
      activeCallsController.updateCurrentCalls();
    }
    supportInvalidateOptionsMenu();
    ShareHelper.hideKeyboard(this, getCurrentFocus());
  }
  
  /**
   * A new ChooserMode ends chooser mode both here and in the call manager; rebuildTabs then brings
   * back the chat and rooms tabs.
   */
  private void resetChooserMode()
  {
    chooserMode = new ChooserMode();
    app.getCallManager().resetChooserMode();
    rebuildTabs();
  }
  
  /**
   * Undoes the registrations made in onCreate and onResume. The chat service is handed a no-op
   * listener before this activity is removed from its listeners.
   */
  @Override
  protected void onDestroy()
  {
    AppLog.info(LOG_TAG, "[reconnect] onDestroy");
    if (activeCallsController != null) {
      CallController.getInstance().removeActiveCallsUpdateListener(activeCallsController);
    }
    ChatManager.getInstance().removeListener(this);
    dismissProgressDialogs();
    app.getChatService().setListener(NoOpChatListener.getInstance());
    app.getChatService().removeListener(this);
    app.removeNotificationListener(notificationListener);
    connectionManager.removeListener(this);
    avatarManager.removeListener(this);
    // Any exception from the superclass teardown is logged instead of thrown.
    try
    {
      super.onDestroy();
      return;
    }
    catch (Exception exception)
    {
      AppLog.error(LOG_TAG, "Handled exception for a crash that happens after another crash.", exception);
    }
  }
  
  /**
   * Marks the app as foreground, repeats the login check, refreshes SIP registration, registers
   * for active-call updates and checks voicemail, then notifies the selected tab and refreshes
   * rooms, chats and the connection.
   */
  @Override
  protected void onResume()
  {
    super.onResume();
    ClientCommonApplication.getInstance().setInBackground(false);
    if ((!app.isLoggedIn()) || (!app.isReady()))
    {
      if (!AccessControl.hasSavedLogin())
      {
        startActivity(IntentFactory.create(this, LauncherActivity.class));
        finish();
        return;
      }
      connectionManager.addListener(this);
      connectionManager.connect();
    }
    CallController callController = CallController.getInstance();
    callController.getSipConnectionManager().refreshRegistration();
    callController.addActiveCallsUpdateListener(activeCallsController);
    callController.checkVoiceMail();
    // Tag of the selected tab, or null when none is selected; onTabResumed goes only to a tab the
    // adapter knows.
    String tag = tabLayout.getSelectedTabPosition() < 0 ? null : (String)tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag();
    if (tabAdapter.getTab(tag) != null)
    {
      TabFragment fragment = (TabFragment)tabAdapter.getFragment(tag);
      if (fragment != null) {
        fragment.onTabResumed();
      }
    }
    updateRoomsTab();
    ChatManager.getInstance().refresh();
    // The keyboard does not show on return.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    connectionManager.checkConnection();
    // The pending URL-scheme call is cleared before it is placed, so it is tried once even if
    // placing it throws.
    UrlSchemeCall pendingCall = app.getPendingUrlSchemeCall();
    if (pendingCall != null)
    {
      app.setPendingUrlSchemeCall(null);
      new CallHelper(this).makeUrlSchemeCall(pendingCall.getAddress(), pendingCall.getParameters());
    }
  }
  
  @Override
  public void finish()
  {
    super.finish();
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    // Each dialog needs both its once-only flag and its config switch; the flag is marked before
    // the dialog starts, so it is not offered again.
    if ((AccessControl.shouldShowAnywhereDialog()) && (app.getConfig().isAnywhereEnabled()))
    {
      AccessControl.markAnywhereDialogShown();
      Intent intent = new Intent(app, DialogActivity.class);
      intent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "ANYWHERE DIALOG");
      // The intent is started from the application context, which Android allows only with
      // FLAG_ACTIVITY_NEW_TASK.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
      app.startActivity(intent);
    }
    if ((AccessControl.shouldShowWelcomeDialog()) && (app.getConfig().isWelcomeDialogEnabled()))
    {
      AccessControl.markWelcomeDialogShown();
      Intent intent = new Intent(app, DialogActivity.class);
      intent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "WELCOME_DIALOG");
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
      app.startActivity(intent);
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {}
  
  /**
   * Resumes what onPause paused, refreshes the connectivity bar and runs the emergency calling
   * check; skipped with neither login nor saved login.
   */
  @Override
  protected void onPostResume()
  {
    super.onPostResume();
    if ((!app.isLoggedIn()) && (!AccessControl.hasSavedLogin())) {
      return;
    }
    activeCallsController.onResume();
    panelManager.resume();
    messageHandler.resume();
    updateConnectivityBar();
    Call911Manager.checkEmergencyCalling(this);
  }
  
  /**
   * Pauses the calls controller, panels and message queue before the app is marked as in
   * background.
   */
  @Override
  protected void onPause()
  {
    activeCallsController.onPause();
    panelManager.pause();
    messageHandler.pause();
    ClientCommonApplication.getInstance().setInBackground(true);
    super.onPause();
  }
  
  /**
   * Posts code 19 with the chat id; whether the communication panel is showing is checked only
   * when messageHandler runs it.
   */
  @Override
  public final void onScreenSharingInfoReceived(ChatTarget chatTarget)
  {
    Message message = messageHandler.obtainMessage(19);
    message.obj = chatTarget.getId();
    messageHandler.sendMessage(message);
  }
  
  /**
   * Each dialog is dismissed and dropped only while showing; one that exists but is hidden keeps
   * its reference.
   */
  final void dismissProgressDialogs()
  {
    if ((progressDialog != null) && (progressDialog.isShowing()))
    {
      progressDialog.dismiss();
      progressDialog = null;
    }
    if ((secondProgressDialog != null) && (secondProgressDialog.isShowing()))
    {
      secondProgressDialog.dismiss();
      secondProgressDialog = null;
    }
  }
  
  /**
   * On the main thread: updates the bar, closes progress dialogs, and refreshes the rooms list
   * when XMPP is not connected and the rooms fragment is added.
   */
  private void refreshState()
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public final void run()
      {
        updateConnectivityBar();
        dismissProgressDialogs();
        Fragment fragment = tabAdapter.getFragment("rooms");
        if ((fragment != null) && (fragment.isAdded()) && (!app.isXmppConnected())) {
          ((RoomsFragment)fragment).refreshRooms();
        }
      }
    });
  }
  
  @Override
  public final void onXmppStateChanged()
  {
    refreshState();
  }
  
  @Override
  public final void onXmppConnectionFailed()
  {
    refreshState();
    // Both connection outcomes refresh the screen first and then show a notice.
    ErrorNotifier.show(this, getString(com.megapathvoice.megapathone.android.R.string.xmpp_failed_to_connect));
  }
  
  @Override
  public final void onXmppConnected()
  {
    refreshState();
    ErrorNotifier.show(this, getString(com.megapathvoice.megapathone.android.R.string.xmpp_connected));
  }
  
  /**
   * Tab changes from config rebuild the tabs on the main thread.
   */
  @Override
  public final void onTabsChanged()
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public final void run()
      {
        rebuildTabs();
      }
    });
  }
  
  /**
   * Shows one message on the bar, in this priority: calls and chat down, calls down, incoming
   * calls blocked with chat down, incoming calls blocked, chat down, token near expiry. With none
   * of these the bar hides.
   */
  private void updateConnectivityBar()
  {
    boolean connected = app.getConnectionManager().isConnected();
    long tokenExpiration = AccessControl.getTokenExpirationTime();
    boolean chatUnavailable = true;
    long daysLeft = 0L;
    boolean tokenExpiring;
    // tokenExpiration is read as seconds; -1 or lower skips the check. daysLeft is whole days
    // rounded toward zero, so 2.5 days ahead gives 2. Three days or fewer, including a past time
    // with a negative count, counts as expiring.
    if (tokenExpiration > -1L)
    {
      daysLeft = (tokenExpiration * 1000L - System.currentTimeMillis()) / 86400000L;
      tokenExpiring = daysLeft <= 3L;
    }
    else
    {
      tokenExpiring = false;
    }
    // The early hide needs a connection, full connectivity and no expiring token; any failing part
    // goes through the checks below.
    if ((connected) && (app.isFullyConnected()) && (!tokenExpiring))
    {
      hideConnectivityBar();
      return;
    }
    // Calls work when connected and SIP is either disabled or registered.
    boolean callsUnavailable = !((connected) && ((!app.isSipEnabled()) || (app.isSipRegistered())));
    // Incoming-call blocking is reported only when calls work and the warning is enabled in
    // config.
    boolean incomingCallsUnavailable = (!callsUnavailable) && (app.getConfig().isIncomingCallsWarningEnabled()) && (app.isIncomingCallsBlocked());
    // Chat counts as available when connected and chat is off, connected or still connecting.
    if ((connected) && ((!ClientCommonApplication.isChatEnabled()) || (app.isXmppConnected()) || (app.isXmppConnecting()))) {
      chatUnavailable = false;
    }
    if ((callsUnavailable) && (chatUnavailable))
    {
      showConnectivityMessage(com.megapathvoice.megapathone.android.R.string.chat_calls_unavailable);
      return;
    }
    if (callsUnavailable)
    {
      showConnectivityMessage(com.megapathvoice.megapathone.android.R.string.calls_unavailable);
      return;
    }
    if ((incomingCallsUnavailable) && (chatUnavailable))
    {
      showConnectivityMessage(com.megapathvoice.megapathone.android.R.string.chat_incoming_calls_unavailable);
      return;
    }
    if (incomingCallsUnavailable)
    {
      showConnectivityMessage(com.megapathvoice.megapathone.android.R.string.incoming_calls_unavailable);
      return;
    }
    if (chatUnavailable)
    {
      showConnectivityMessage(com.megapathvoice.megapathone.android.R.string.chat_unavailable);
      return;
    }
    if (tokenExpiring)
    {
      // 3, 2 and 1 days each pick their own warning; 0 and negative counts use the today message.
      showConnectivityMessage(daysLeft == 3L ? com.megapathvoice.megapathone.android.R.string.token_expiration_warning_three_days
          : daysLeft == 2L ? com.megapathvoice.megapathone.android.R.string.token_expiration_warning_two_days
          : daysLeft == 1L ? com.megapathvoice.megapathone.android.R.string.token_expiration_warning_one_day
          : com.megapathvoice.megapathone.android.R.string.token_expiration_warning_today);
      return;
    }
    hideConnectivityBar();
  }
  
  private void showConnectivityMessage(int messageRes)
  {
    connectivityBar.setVisibility(View.VISIBLE);
    // The bar is made visible before its text is set.
    connectivityLabel.setText(messageRes);
  }
  
  private void hideConnectivityBar()
  {
    connectivityBar.setVisibility(View.GONE);
    connectivityLabel.setText("");
  }
  
  /**
   * Releases every fragment the adapter holds, on the main thread; a failing release is ignored so
   * the rest still run.
   */
  private void refreshTabFragments(final TabsAdapter adapter)
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public final void run()
      {
        for (String tag : adapter.getFragments().keySet())
        {
          TabFragment fragment = (TabFragment)adapter.getFragment(tag);
          if (fragment != null) {
            try
            {
              fragment.release();
            }
            catch (Exception exception) {}
          }
        }
      }
    });
  }
  
  /**
   * Menu invalidation is posted to the pager's queue rather than run at once; before onCreate sets
   * the pager, the request is dropped.
   */
  @Override
  public void supportInvalidateOptionsMenu()
  {
    if (pager != null) {
      pager.post(new Runnable()
      {
        @Override
        public final void run()
        {
          MainActivity.super.supportInvalidateOptionsMenu();
        }
      });
    }
  }
  
  /**
   * Runs on each menu pass and sets layout state that depends on the open panel, then refreshes
   * the header. Returns false with neither login nor saved login.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    if ((!app.isLoggedIn()) && (!AccessControl.hasSavedLogin())) {
      return false;
    }
    ((ColorizedToolbar)toolbar).applyTheme();
    if (app.isTablet())
    {
      // Tablets show the full-screen button only with the communication panel open, match its icon
      // to the left panel, and hide the header in full screen. Otherwise the left panel and
      // separator come back and the header is hidden.
      if ((panelManager.isShowing("COMMUNICATION_FRAGMENT_TAG")) && (getCommunicationFragment() != null))
      {
        fullScreenButton.setVisibility(View.VISIBLE);
        if (findViewById(com.megapathvoice.megapathone.android.R.id.left_panel).getVisibility() == View.VISIBLE)
        {
          fullScreenButton.setImageResource(com.megapathvoice.megapathone.android.R.drawable.action_expand_left_selector);
          fullScreenButton.setContentDescription(getString(com.megapathvoice.megapathone.android.R.string.accessibility_fullscreen) + "\n" + getString(com.megapathvoice.megapathone.android.R.string.accessibility_off));
        }
        else
        {
          fullScreenButton.setImageResource(com.megapathvoice.megapathone.android.R.drawable.action_shrink_left_selector);
          fullScreenButton.setContentDescription(getString(com.megapathvoice.megapathone.android.R.string.accessibility_fullscreen) + "\n" + getString(com.megapathvoice.megapathone.android.R.string.accessibility_on));
        }
        if (getCommunicationFragment().isFullScreen()) {
          headerLayout.setVisibility(View.GONE);
        } else {
          headerLayout.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        fullScreenButton.setVisibility(View.GONE);
        findViewById(com.megapathvoice.megapathone.android.R.id.left_panel).setVisibility(View.VISIBLE);
        findViewById(com.megapathvoice.megapathone.android.R.id.right_separator).setVisibility(View.VISIBLE);
        headerLayout.setVisibility(View.GONE);
      }
    }
    else if ((panelManager.hasOpenPanel()) && (((getCommunicationFragment() != null) && (getCommunicationFragment().isVisible())) || (isChooserMode()))) {
      // Phones lock the drawer closed while a panel is open and either the communication fragment
      // is visible or chooser mode is on. Otherwise the drawer is unlocked.
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    } else {
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }
    // Chooser mode swaps the menu icon for a back arrow.
    updateHeader(!isChooserMode());
    return super.onPrepareOptionsMenu(menu);
  }
  
  public final void setHeaderStatus(Buddy buddy)
  {
    // Hidden when buddy is null or when showPresenceStatus returns false; otherwise visibility is
    // left to showPresenceStatus.
    if ((buddy == null) || (!DrawableTinter.showPresenceStatus(buddy, headerStatusText, 1, true))) {
      headerStatusText.setVisibility(View.GONE);
    }
  }
  
  public final void setHeaderBadge(int badgeRes)
  {
    // -1 hides the badge; any other value is a drawable resource, set while the view is hidden and
    // then shown.
    if (badgeRes != -1)
    {
      headerBadge.setVisibility(View.GONE);
      headerBadge.setImageResource(badgeRes);
      headerBadge.setVisibility(View.VISIBLE);
    }
    else
    {
      headerBadge.setVisibility(View.GONE);
    }
  }
  
  public final void setHeaderTitle(String title)
  {
    // The title is set while the view is hidden, then shown.
    headerTitle.setVisibility(View.GONE);
    headerTitle.setText(title);
    headerTitle.setVisibility(View.VISIBLE);
  }
  
  public final void setHeaderCount(String count)
  {
    // count must not be null; an empty string hides the count.
    if (count.isEmpty())
    {
      headerCount.setVisibility(View.GONE);
    }
    else
    {
      headerCount.setVisibility(View.GONE);
      headerCount.setText(count);
      headerCount.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * showMenu picks the navigation icon: the menu icon with a presence overlay when chat is on, the
   * plain full menu icon otherwise, and a back arrow when false. Then fills the name, avatar,
   * presence, location and status message, hiding the empty ones.
   */
  private void updateHeader(boolean showMenu)
  {
    int presence = app.getOwnPresenceManager().getPresenceState();
    if (showMenu)
    {
      Drawable icon = ClientCommonApplication.isChatEnabled() ? buildNavigationIcon(presence) : getFullMenuIcon();
      toolbar.setNavigationIcon(icon);
    }
    else
    {
      toolbar.setNavigationIcon(com.google.android.material.R.drawable.abc_ic_ab_back_material);
    }
    UserProfileData userProfile = app.getUserProfile();
    // With no profile the name is cleared.
    if (userProfile != null) {
      nameView.setText(ContactFormatter.getDisplayName(userProfile));
    } else {
      nameView.setText("");
    }
    avatarManager.loadOwnAvatar(avatarView);
    statusText.setText(DrawableTinter.getPresenceText(this, presence));
    statusText.setCompoundDrawablesWithIntrinsicBounds(DrawableTinter.getPresenceIcon(presence, 1), null, null, null);
    String location = ownPresenceManager.getLocation();
    if (TextUtils.isEmpty(location))
    {
      locationText.setVisibility(View.GONE);
    }
    else
    {
      locationText.setVisibility(View.VISIBLE);
      locationText.setText(location);
      // The label and value are joined with a line break for accessibility.
      locationText.setContentDescription(getString(com.megapathvoice.megapathone.android.R.string.personal_location) + "\n" + locationText.getText());
    }
    String statusMessage = ownPresenceManager.getStatusMessage();
    if (TextUtils.isEmpty(statusMessage))
    {
      ownMessageView.setVisibility(View.GONE);
    }
    else
    {
      ownMessageView.setVisibility(View.VISIBLE);
      ownMessageView.setText(statusMessage);
      ownMessageView.setContentDescription(getString(com.megapathvoice.megapathone.android.R.string.personal_message) + "\n" + ownMessageView.getText());
    }
  }
  
  // Menu icon with the own presence indicator drawn over it
  private LayerDrawable buildNavigationIcon(int presence)
  {
    // Layer 1, the presence icon, is inset micro on the left, small plus micro on top, and large
    // on the right and bottom, which places it in the top-left part of the menu icon.
    Drawable presenceIcon = DrawableTinter.getPresenceIcon(presence, 1);
    Drawable[] layers = { DrawableTinter.getTintedDrawable(com.megapathvoice.megapathone.android.R.drawable.sidebar_menu_button, com.megapathvoice.megapathone.android.R.color.PrimaryMenuButton), presenceIcon };
    LayerDrawable icon = new LayerDrawable(layers);
    int micro = ShareHelper.getDimension(this, com.megapathvoice.megapathone.android.R.dimen.viewOffsetMicro);
    int small = ShareHelper.getDimension(this, com.megapathvoice.megapathone.android.R.dimen.viewOffsetSmall);
    int large = ShareHelper.getDimension(this, com.megapathvoice.megapathone.android.R.dimen.viewOffsetLarge);
    icon.setLayerInset(1, micro, small + micro, large, large);
    return icon;
  }
  
  private static Drawable getFullMenuIcon()
  {
    return DrawableTinter.getTintedDrawable(com.megapathvoice.megapathone.android.R.drawable.sidebar_fullmenu_button, com.megapathvoice.megapathone.android.R.color.PrimaryMenuButton);
  }
  
  @Override
  public final void onCallAction(int action)
  {
    // Every action tells the dialpad it started and, once done, finished; action 2 reports
    // finished from the worker thread.
    DialpadFragment dialpadFragment = (DialpadFragment)tabAdapter.getFragment("call");
    if (dialpadFragment != null) {
      dialpadFragment.onCallActionStarted();
    }
    switch (action)
    {
    // 0 runs handleCallPull and 1 handleCallParkRetrieve through CallHelper; any other value only
    // sends the started and finished notices.
    case 0: 
      new CallHelper(this).handleCallPull();
      break;
    case 1: 
      new CallHelper(this).handleCallParkRetrieve();
      break;
    case 2: 
      new Thread()
      {
        @Override
        public final void run()
        {
          activeCallsController.runPendingCallAction();
          DialpadFragment fragment = (DialpadFragment)tabAdapter.getFragment("call");
          if (fragment != null) {
            fragment.onCallActionFinished();
          }
        }
      }.start();
      // Returns so the finished notice below is not sent before the worker ends.
      return;
    default: 
      break;
    }
    if (dialpadFragment != null) {
      dialpadFragment.onCallActionFinished();
    }
  }
  
  @Override
  public final void openContactChat(Contact contact)
  {
    // Null contacts, and types other than Buddy and ExtendedContact, are ignored.
    if (contact == null) {
      return;
    }
    if ((contact instanceof Buddy))
    {
      openBuddyChat((Buddy)contact);
    }
    else if ((contact instanceof ExtendedContact))
    {
      Buddy buddy = null;
      ExtendedContact contactEntry = (ExtendedContact)contact;
      // Only the first IM address is used, and a buddy is built from the contact when the
      // repository has none; an entry with no IM address opens nothing.
      ArrayList<String> jids = contactEntry.getImAddresses();
      if (!jids.isEmpty())
      {
        buddy = app.getBuddyRepository().findBuddy(jids.get(0));
        if (buddy == null) {
          buddy = BuddyRepository.createBuddyFromContact(contactEntry);
        }
      }
      if (buddy != null) {
        openBuddyChat(buddy);
      }
    }
  }
  
  public final void switchToChatTab()
  {
    showChatTab();
  }
  
  @Override
  public final void refreshOptionsMenu()
  {
    // Redraws the menu on the main thread for callers that may be off it.
    runOnUiThread(new Runnable()
    {
      @Override
      public final void run()
      {
        supportInvalidateOptionsMenu();
      }
    });
  }
  
  /**
   * Shows the unread count on the chat tab, invisible at zero, and adds it to the tab description
   * with singular wording for 1 and plural otherwise. The communication fragment's toolbar, if
   * present, refreshes its own count too.
   */
  public final void updateChatBadge(int count)
  {
    TabLayout.Tab tab = tabAdapter.getTab("im");
    if (tab != null)
    {
      TextView badge = (TextView)tab.getCustomView().findViewById(com.megapathvoice.megapathone.android.R.id.tab_badge);
      if (badge != null)
      {
        if (count > 0) {
          badge.setVisibility(View.VISIBLE);
        } else {
          badge.setVisibility(View.INVISIBLE);
        }
        String countText = Integer.toString(count);
        badge.setText(countText);
        String description = getString(com.megapathvoice.megapathone.android.R.string.accessibility_chat_tab_label);
        if (count > 0) {
          description = description + "\n" + getString(com.megapathvoice.megapathone.android.R.string.accessibility_count_unread_items, new Object[] { countText, getString(count == 1 ? com.megapathvoice.megapathone.android.R.string.accessibility_chat : com.megapathvoice.megapathone.android.R.string.accessibility_chats) });
        }
        tab.getCustomView().setContentDescription(description + "\n");
      }
    }
    CommunicationFragment fragment = getCommunicationFragment();
    if ((fragment != null) && (fragment.getToolbarController() != null)) {
      fragment.getToolbarController().updateUnreadCount();
    }
  }
  
  /**
   * Same pattern for voicemails on the call tab; the dialpad also updates its own voicemail badge.
   */
  public final void updateCallBadge(int count)
  {
    TabLayout.Tab tab = tabAdapter.getTab("call");
    if (tab != null)
    {
      TextView badge = (TextView)tab.getCustomView().findViewById(com.megapathvoice.megapathone.android.R.id.tab_badge);
      if (badge != null)
      {
        if (count > 0) {
          badge.setVisibility(View.VISIBLE);
        } else {
          badge.setVisibility(View.INVISIBLE);
        }
        String countText = Integer.toString(count);
        badge.setText(countText);
        String description = getString(com.megapathvoice.megapathone.android.R.string.accessibility_call_tab_label);
        if (count > 0) {
          description = description + "\n" + getString(com.megapathvoice.megapathone.android.R.string.accessibility_count_new_items, new Object[] { countText, getString(count == 1 ? com.megapathvoice.megapathone.android.R.string.accessibility_voicemail : com.megapathvoice.megapathone.android.R.string.accessibility_voicemails) });
        }
        tab.getCustomView().setContentDescription(description);
      }
      DialpadFragment dialpadFragment = (DialpadFragment)tabAdapter.getFragment("call");
      if (dialpadFragment != null) {
        dialpadFragment.updateVoicemailBadge();
      }
    }
  }
  
  /**
   * Same pattern for missed calls on the history tab.
   */
  public final void updateHistoryBadge(int count)
  {
    TabLayout.Tab tab = tabAdapter.getTab("history");
    if (tab != null)
    {
      TextView badge = (TextView)tab.getCustomView().findViewById(com.megapathvoice.megapathone.android.R.id.tab_badge);
      if (badge != null)
      {
        if (count > 0) {
          badge.setVisibility(View.VISIBLE);
        } else {
          badge.setVisibility(View.INVISIBLE);
        }
        String countText = Integer.toString(count);
        badge.setText(countText);
        String description = getString(com.megapathvoice.megapathone.android.R.string.accessibility_history_tab_label);
        if (count > 0) {
          description = description + "\n" + getString(com.megapathvoice.megapathone.android.R.string.accessibility_count_missed_items, new Object[] { countText, getString(count == 1 ? com.megapathvoice.megapathone.android.R.string.accessibility_call : com.megapathvoice.megapathone.android.R.string.accessibility_calls) });
        }
        tab.getCustomView().setContentDescription(description + "\n");
      }
    }
  }
  
  /**
   * Message 8 calls this and message 10 calls showChatTabNow; both select the chat tab through the
   * adapter.
   */
  public final void showChatTab()
  {
    tabAdapter.selectTab("im");
  }
  
  public final void showChatTabNow()
  {
    tabAdapter.selectTab("im");
  }
  
  /**
   * A picked number matters only in chooser mode: tablets pass it to the chooser panel, reusing an
   * existing one, while phones dial it at once.
   */
  @Override
  public final void onNumberSelected(String number)
  {
    if (isChooserMode()) {
      if (app.isTablet())
      {
        if (panelManager.contains("CONTACT_CHOOSER_FRAGMENT_TAG")) {
          ((InCallContactChooserFragment)panelManager.show("CONTACT_CHOOSER_FRAGMENT_TAG")).setNumber(number);
        } else {
          panelManager.show("CONTACT_CHOOSER_FRAGMENT_TAG", InCallContactChooserFragment.newInstance(chooserMode, number));
        }
      }
      else {
        InCallContactChooserFragment.dialNumber(this, number);
      }
    }
  }
  
  /**
   * Outside chooser mode the contact card panel is reused with the new contact, or created with
   * this activity as its options.
   */
  @Override
  public final void showContact(Contact contact)
  {
    if (isChooserMode())
    {
      if (app.isTablet())
      {
        if (panelManager.contains("CONTACT_CHOOSER_FRAGMENT_TAG")) {
          ((InCallContactChooserFragment)panelManager.show("CONTACT_CHOOSER_FRAGMENT_TAG")).setContact(contact);
        } else {
          panelManager.show("CONTACT_CHOOSER_FRAGMENT_TAG", InCallContactChooserFragment.newInstance(chooserMode, contact));
        }
      }
      else {
        InCallContactChooserFragment.dialContact(this, contact);
      }
    }
    else if (panelManager.contains("CONTACT_DETAIL_FRAGMENT_TAG")) {
      ((ContactCardFragment)panelManager.show("CONTACT_DETAIL_FRAGMENT_TAG")).setContact(contact);
    } else {
      panelManager.show("CONTACT_DETAIL_FRAGMENT_TAG", ContactCardFragment.newInstance(contact, this));
    }
  }
  
  /**
   * Follows the same flow as showContact, for a conference room.
   */
  @Override
  public final void showConferenceRoom(ConferenceRoom conferenceRoom)
  {
    if (isChooserMode())
    {
      if (app.isTablet())
      {
        if (panelManager.contains("CONTACT_CHOOSER_FRAGMENT_TAG")) {
          ((InCallContactChooserFragment)panelManager.show("CONTACT_CHOOSER_FRAGMENT_TAG")).setConferenceRoom(conferenceRoom);
        } else {
          panelManager.show("CONTACT_CHOOSER_FRAGMENT_TAG", InCallContactChooserFragment.newInstance(chooserMode, conferenceRoom));
        }
      }
      else {
        InCallContactChooserFragment.dialContact(this, conferenceRoom);
      }
    }
    else if (panelManager.contains("CONTACT_DETAIL_FRAGMENT_TAG")) {
      ((ContactCardFragment)panelManager.show("CONTACT_DETAIL_FRAGMENT_TAG")).setContact(conferenceRoom);
    } else {
      panelManager.show("CONTACT_DETAIL_FRAGMENT_TAG", ContactCardFragment.newInstance(conferenceRoom, this));
    }
  }
  
  /**
   * Follows the same flow for a call-log entry; the contact card also gets the remove listener.
   */
  @Override
  public final void showCallLogEntry(ContactRemoveListener removeListener, CallLogEntry callLogEntry)
  {
    if (isChooserMode())
    {
      if (app.isTablet())
      {
        if (panelManager.contains("CONTACT_CHOOSER_FRAGMENT_TAG")) {
          ((InCallContactChooserFragment)panelManager.show("CONTACT_CHOOSER_FRAGMENT_TAG")).setCallLog(callLogEntry);
        } else {
          panelManager.show("CONTACT_CHOOSER_FRAGMENT_TAG", InCallContactChooserFragment.newInstance(chooserMode, callLogEntry));
        }
      }
      else {
        InCallContactChooserFragment.dialContact(this, callLogEntry);
      }
    }
    else if (panelManager.contains("CONTACT_DETAIL_FRAGMENT_TAG")) {
      ((ContactCardFragment)panelManager.show("CONTACT_DETAIL_FRAGMENT_TAG")).setCallHistory(callLogEntry, removeListener);
    } else {
      panelManager.show("CONTACT_DETAIL_FRAGMENT_TAG", ContactCardFragment.newInstance(callLogEntry, removeListener, this));
    }
  }
  
  private void openBuddyChat(Buddy buddy)
  {
    // Does nothing when ChatManager has no chat target for the buddy.
    ChatTarget chatTarget = ChatManager.getInstance().getChatTarget(buddy);
    if (chatTarget != null) {
      openChat(chatTarget);
    }
  }
  
  @Override
  public final void onGroupChatJoinFailed(final boolean privateRoom)
  {
    // On the main thread: hides the progress screen, then shows the private-room or the general
    // join error.
    runOnUiThread(new Runnable()
    {
      @Override
      public final void run()
      {
        ProgressActivity.hide(MainActivity.this.app);
        if (privateRoom)
        {
          Toast.makeText(MainActivity.this, com.megapathvoice.megapathone.android.R.string.group_chat_join_private_error, Toast.LENGTH_LONG).show();
          return;
        }
        Toast.makeText(MainActivity.this, com.megapathvoice.megapathone.android.R.string.group_chat_join_general_error, Toast.LENGTH_LONG).show();
      }
    });
  }
  
  @Override
  public final void onChatListChanged()
  {
    // Refreshes the chats and rooms lists on the main thread, each only if its fragment is added.
    runOnUiThread(new Runnable()
    {
      @Override
      public final void run()
      {
        Fragment chatsFragment = MainActivity.this.tabAdapter.getFragment("im");
        if ((chatsFragment != null) && (chatsFragment.isAdded())) {
          ((ChatsFragment)chatsFragment).refreshChats();
        }
        Fragment roomsFragment = MainActivity.this.tabAdapter.getFragment("rooms");
        if ((roomsFragment != null) && (roomsFragment.isAdded())) {
          ((RoomsFragment)roomsFragment).refreshRooms();
        }
      }
    });
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 2678 is the group chat chooser and 3456 the single chat chooser, as started in
    // startGroupChat and startSingleChat.
    if (requestCode == 2678)
    {
      // A group result may carry an empty session id, which creates a new group; without a buddy
      // list nothing happens.
      if (resultCode == RESULT_OK)
      {
        String sessionId = data.getStringExtra("SESSION_ID_EXTRA");
        ArrayList<String> selectedBuddies = data.getStringArrayListExtra("SELECTED_BUDDIES_EXTRA");
        if (selectedBuddies != null) {
          inviteToGroupChat(sessionId, selectedBuddies);
        }
      }
    }
    else if ((requestCode == 3456) && (resultCode == RESULT_OK)) {
      openBuddy(data.getStringExtra("SELECTED_BUDDY_EXTRA"));
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public final void inviteToGroupChat(String sessionId, ArrayList<String> recipients)
  {
    // An empty session id creates a new group with the recipients; otherwise they are invited into
    // the chat found by id, and nothing is sent if none is found.
    if (StringUtils.isEmpty(sessionId))
    {
      createGroupChat(recipients);
      return;
    }
    sendInvitations(recipients, (GroupChat)ChatManager.getInstance().findChat(sessionId));
  }
  
  private static void createGroupChat(ArrayList<String> recipients)
  {
    // Needs a live XMPP connection, otherwise only a connection-lost toast appears; the group is
    // created with an empty name.
    if (!ClientCommonApplication.getInstance().isXmppConnected())
    {
      Toast.makeText(ClientCommonApplication.getInstance(), com.megapathvoice.megapathone.android.R.string.connectionlost, Toast.LENGTH_SHORT).show();
      return;
    }
    ClientCommonApplication.getInstance().getChatService().createGroupChat("", recipients);
  }
  
  // Sends a room invitation to each recipient
  private static void sendInvitations(ArrayList<String> recipients, GroupChat groupChat)
  {
    // One invitation extension for the room's JID is added to a new message for each recipient.
    // Empty recipients are skipped, and a failed send is logged without stopping the loop.
    if (groupChat != null)
    {
      GroupChatInvitation invitation = new GroupChatInvitation(groupChat.getRoom().getJid());
      for (String recipient : recipients)
      {
        if (!TextUtils.isEmpty(recipient))
        {
          org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(recipient);
          message.addExtension(invitation);
          try
          {
            groupChat.getRoom().getMultiUserChat().sendMessage(message);
          }
          catch (Exception exception)
          {
            AppLog.error(LOG_TAG, "", exception);
          }
        }
      }
    }
  }
  
  @Override
  public final void onBuddySelected(String jid)
  {
    openBuddy(jid);
  }
  
  private void openBuddy(String jid)
  {
    // Empty ids and unknown buddies are ignored.
    if (!StringUtils.isEmpty(jid))
    {
      Buddy buddy = app.getBuddyRepository().findBuddy(jid);
      if (buddy != null) {
        openBuddyChat(buddy);
      }
    }
  }
  
  @Override
  public final void addParticipants(ChatTarget chatTarget)
  {
    startGroupChat(chatTarget);
  }
  
  @Override
  public final void addContact(String contact)
  {
    Intent intent = new Intent(this, ContactAddActivity.class);
    intent.putExtra(ContactAddFragment.EXTRA_CONTACT, contact);
    startActivity(intent);
  }
  
  @Override
  public final void onActiveCallsChanged()
  {
    // messageHandler handles this as code 13.
    Message message = messageHandler.obtainMessage(13);
    messageHandler.sendMessage(message);
  }
  
  @Override
  public final void onXsiCall()
  {
    // Ignored in chooser mode. An existing communication fragment is shown and told to handle the
    // call; otherwise the panel is created with handle_xsi_call set.
    if (isChooserMode()) {
      return;
    }
    CommunicationFragment fragment = getCommunicationFragment();
    if (fragment != null)
    {
      panelManager.show("COMMUNICATION_FRAGMENT_TAG");
      fragment.handleXsiCall();
      return;
    }
    Bundle args = new Bundle();
    args.putBoolean("handle_xsi_call", true);
    panelManager.show("COMMUNICATION_FRAGMENT_TAG", args);
  }
  
  @Override
  public final void showCall(Call call, boolean allFocus)
  {
    // An existing fragment shows its current call and call is not read; a new panel gets the call
    // id and focus flag as arguments.
    CommunicationFragment fragment = getCommunicationFragment();
    if (fragment != null)
    {
      panelManager.show("COMMUNICATION_FRAGMENT_TAG");
      fragment.showCurrentCall(allFocus);
      return;
    }
    Bundle args = new Bundle();
    args.putBoolean("handle_current_call", true);
    args.putBoolean("is_all_focus", allFocus);
    args.putInt("EXTRA_CALL_ID", call.getId());
    panelManager.show("COMMUNICATION_FRAGMENT_TAG", args);
  }
  
  @Override
  public final void onCallEnded()
  {
    // Only a call chat inside the communication fragment is told the call ended; the fragment
    // refreshes whenever it exists.
    if (getCommunicationFragment() != null)
    {
      if ((getCommunicationFragment().getChatFragment() != null) && ((getCommunicationFragment().getChatFragment() instanceof CallChatFragment))) {
        ((CallChatFragment)getCommunicationFragment().getChatFragment()).onCallEnded();
      }
      getCommunicationFragment().refresh();
    }
  }
  
  private CommunicationFragment getCommunicationFragment()
  {
    return (CommunicationFragment)panelManager.findFragment("COMMUNICATION_FRAGMENT_TAG");
  }
  
  @Override
  public final void showDialpad()
  {
    // Selects the call tab, brings back the left panel on a tablet in full screen by clicking the
    // full-screen button, then opens the keypad.
    tabAdapter.selectTab("call");
    if ((ClientCommonApplication.getInstance().isTablet()) && (findViewById(com.megapathvoice.megapathone.android.R.id.left_panel).getVisibility() != View.VISIBLE)) {
      fullScreenButton.performClick();
    }
    DialpadFragment dialpadFragment = (DialpadFragment)tabAdapter.getFragment("call");
    if (dialpadFragment != null) {
      dialpadFragment.showKeypad();
    }
  }
  
  @Override
  public final void onCommunicationClosed()
  {
    // On phones an empty current chat is removed unless its type is 2. Then all panels close, and
    // code 10 selects the chat tab 200 ms later.
    ChatTarget currentChat = ChatManager.getInstance().getCurrentChat();
    if ((!ClientCommonApplication.getInstance().isTablet()) && (currentChat != null) && (currentChat.getType() != 2) && (ChatManager.getInstance().getMessages(currentChat).isEmpty())) {
      ChatManager.getInstance().removeChat(currentChat);
    }
    panelManager.closeAll();
    Message message = messageHandler.obtainMessage(10);
    messageHandler.sendMessageDelayed(message, 200L);
  }
  
  @Override
  public final void onDialpadRequested()
  {
    showDialpad();
  }
  
  @Override
  protected final boolean isHomeActivity()
  {
    return true;
  }
  
  @Override
  public final void closeChat(final ChatTarget chatTarget)
  {
    // Single and group chats share one shape: with an active call, a confirmation ends the call
    // first; the chat is then removed and, if a fragment exists, closed in it. Other target types
    // do nothing.
    final CommunicationFragment fragment = getCommunicationFragment();
    if ((chatTarget instanceof SingleChat))
    {
      if (hasActiveCall(chatTarget))
      {
        Dialogs.Builder builder = new Dialogs.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(com.megapathvoice.megapathone.android.R.string.leaving_conversation_title);
        builder.setMessage(com.megapathvoice.megapathone.android.R.string.leaving_conversation_confirmation);
        builder.setPositiveButton(com.megapathvoice.megapathone.android.R.string.call_ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            MainActivity.endCallFor(chatTarget);
            if (fragment == null)
            {
              MainActivity.this.removeSingleChat(chatTarget);
            }
            else
            {
              fragment.onChatClosed(chatTarget);
              MainActivity.this.removeChatAndClose(chatTarget, fragment);
            }
            dialog.dismiss();
          }
        });
        builder.setNegativeButton(com.megapathvoice.megapathone.android.R.string.call_cancel, null);
        builder.create().show();
      }
      else if (fragment == null)
      {
        removeSingleChat(chatTarget);
      }
      else
      {
        removeChatAndClose(chatTarget, fragment);
      }
    }
    else if ((chatTarget instanceof GroupChat))
    {
      if (hasActiveCall(chatTarget))
      {
        Dialogs.Builder builder = new Dialogs.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(com.megapathvoice.megapathone.android.R.string.leaving_conversation_title);
        builder.setMessage(com.megapathvoice.megapathone.android.R.string.leaving_conversation_confirmation);
        builder.setPositiveButton(com.megapathvoice.megapathone.android.R.string.call_ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            MainActivity.endCallFor(chatTarget);
            if (fragment == null)
            {
              MainActivity.this.removeGroupChat(chatTarget);
            }
            else
            {
              fragment.onChatClosed(chatTarget);
              MainActivity.this.removeGroupChatAndClose(chatTarget, fragment);
            }
            dialog.dismiss();
          }
        });
        builder.setNegativeButton(com.megapathvoice.megapathone.android.R.string.call_cancel, null);
        builder.create().show();
      }
      else if (fragment == null)
      {
        removeGroupChat(chatTarget);
      }
      else
      {
        removeGroupChatAndClose(chatTarget, fragment);
      }
    }
  }
  
  private static void endCallFor(ChatTarget chatTarget)
  {
    // Ends the call the registry links to this chat, if there is one.
    Call call = ClientCommonApplication.getInstance().getChatCallRegistry().getCallFor(chatTarget);
    if (call != null) {
      ClientCommonApplication.getInstance().getCallManager().endCall(call.getId());
    }
  }
  
  private static boolean hasActiveCall(ChatTarget chatTarget)
  {
    // True if the registry holds a call for the chat or the chat reports itself in a call.
    return (ClientCommonApplication.getInstance().getChatCallRegistry().getCallFor(chatTarget) != null) || (chatTarget.isInCall());
  }
  
  private void removeChatAndClose(ChatTarget chatTarget, CommunicationFragment fragment)
  {
    removeSingleChat(chatTarget);
    closeChatFragmentIfShowing(chatTarget, fragment);
  }
  
  private void removeSingleChat(final ChatTarget chatTarget)
  {
    // While XMPP is connecting, a worker waits with the progress screen until ChatManager is
    // ready; otherwise the chat is removed at once.
    if (ClientCommonApplication.getInstance().isXmppConnecting())
    {
      ProgressActivity.show(this);
      new Thread()
      {
        @Override
        public final void run()
        {
          ChatManager.getInstance().whenReady(new ReadyCallback()
          {
            @Override
            public final void onReady()
            {
              MainActivity.removeChatFromServer(chatTarget);
              ProgressActivity.hide(MainActivity.this);
            }
          });
        }
      }.start();
      return;
    }
    removeChatFromServer(chatTarget);
  }
  
  private static void removeChatFromServer(ChatTarget chatTarget)
  {
    // Closes the chat with the service, then drops it from ChatManager.
    ClientCommonApplication.getInstance().getChatService().closeChat(chatTarget.getId());
    ChatManager.getInstance().removeChat(chatTarget);
  }
  
  private void removeGroupChatAndClose(ChatTarget chatTarget, CommunicationFragment fragment)
  {
    removeGroupChat(chatTarget);
    closeChatFragmentIfShowing(chatTarget, fragment);
  }
  
  private void closeChatFragmentIfShowing(ChatTarget chatTarget, CommunicationFragment fragment)
  {
    // Closes the communication panel only when its chat fragment shows this target.
    ChatFragment chatFragment = fragment.getChatFragment();
    if ((chatFragment != null) && (chatFragment.getChatTarget() != null) && (chatFragment.getChatTarget().equals(chatTarget))) {
      panelManager.close("COMMUNICATION_FRAGMENT_TAG");
    }
  }
  
  private void removeGroupChat(final ChatTarget chatTarget)
  {
    // If this room is the current one, the current room goes back to the configured my-room id
    // before leaving; then the same connecting wait as removeSingleChat applies.
    if (chatTarget.getId().equals(ChatManager.getInstance().getCurrentRoomId())) {
      ChatManager.getInstance().setCurrentRoomId(ClientCommonApplication.getInstance().getConfig().getMyRoomId());
    }
    if (ClientCommonApplication.getInstance().isXmppConnecting())
    {
      ProgressActivity.show(this);
      new Thread()
      {
        @Override
        public final void run()
        {
          ChatManager.getInstance().whenReady(new ReadyCallback()
          {
            @Override
            public final void onReady()
            {
              MainActivity.this.leaveGroupRoom(chatTarget);
              ProgressActivity.hide(MainActivity.this);
            }
          });
        }
      }.start();
      return;
    }
    leaveGroupRoom(chatTarget);
  }
  
  private void leaveGroupRoom(ChatTarget chatTarget)
  {
    ChatService chatService = ClientCommonApplication.getInstance().getChatService();
    GroupChat groupChat = (GroupChat)chatTarget;
    // Leaves by room JID, removes the chat, and refreshes the rooms tab when the room is the
    // current room.
    chatService.leaveRoom(groupChat.getRoom().getJid());
    ChatManager.getInstance().removeGroupChat(chatTarget);
    if (groupChat.getRoom().getJid().equals(ChatManager.getInstance().getCurrentRoomId())) {
      updateRoomsTab();
    }
  }
  
  @Override
  public final void requestLeaveGroupChat(final GroupChat groupChat)
  {
    final CommunicationFragment fragment = getCommunicationFragment();
    // Like closeChat for groups, but leaves through leaveJoinedGroupChat, which acts only on a
    // joined room.
    if (hasActiveCall(groupChat))
    {
      Dialogs.Builder builder = new Dialogs.Builder(this);
      builder.setCancelable(true);
      builder.setTitle(com.megapathvoice.megapathone.android.R.string.leaving_conversation_title);
      builder.setMessage(com.megapathvoice.megapathone.android.R.string.leaving_conversation_confirmation);
      builder.setPositiveButton(com.megapathvoice.megapathone.android.R.string.call_ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          MainActivity.endCallFor(groupChat);
          if (fragment == null)
          {
            MainActivity.leaveJoinedGroupChat(groupChat);
          }
          else
          {
            fragment.onChatClosed(groupChat);
            MainActivity.this.leaveGroupChatAndClose(groupChat, fragment);
          }
          dialog.dismiss();
        }
      });
      builder.setNegativeButton(com.megapathvoice.megapathone.android.R.string.call_cancel, null);
      builder.create().show();
      return;
    }
    if (fragment == null)
    {
      leaveJoinedGroupChat(groupChat);
      return;
    }
    leaveGroupChatAndClose(groupChat, fragment);
  }
  
  private void leaveGroupChatAndClose(GroupChat groupChat, CommunicationFragment fragment)
  {
    // After leaving, refreshes the rooms tab, chat lists and menu, and closes the panel if it
    // showed this group.
    leaveJoinedGroupChat(groupChat);
    updateRoomsTab();
    onChatListChanged();
    ChatFragment chatFragment = fragment.getChatFragment();
    if ((chatFragment != null) && (chatFragment.getChatTarget() != null) && (chatFragment.getChatTarget().equals(groupChat))) {
      panelManager.close("COMMUNICATION_FRAGMENT_TAG");
    }
    updateChatList();
    supportInvalidateOptionsMenu();
  }
  
  public final void updateChatList()
  {
    // Tells the chats tab a group was left, if that tab is a ChatsFragment.
    Fragment fragment = tabAdapter.getFragment("im");
    if ((fragment != null) && ((fragment instanceof ChatsFragment))) {
      ((ChatsFragment)fragment).onGroupChatLeft();
    }
  }
  
  private static void leaveJoinedGroupChat(GroupChat groupChat)
  {
    MultiUserChat multiUserChat = groupChat.getRoom().getMultiUserChat();
    // Leaves only when the multi-user chat exists and the user has joined the room. Otherwise
    // nothing changes, including the current-room reset.
    if ((multiUserChat != null) && (multiUserChat.isJoined()))
    {
      groupChat.leave();
      if (groupChat.getId().equals(ChatManager.getInstance().getCurrentRoomId())) {
        ChatManager.getInstance().setCurrentRoomId(ClientCommonApplication.getInstance().getConfig().getMyRoomId());
      }
    }
  }
  
  private void openChatForUri(String chatId)
  {
    // Unknown ids do nothing. Otherwise the chat tab is selected unless rooms is the selected tab,
    // the chat becomes current, and the communication panel is shown: an existing fragment is
    // re-initialised, or a new one is created with init_chat.
    ChatTarget chatTarget = ChatManager.getInstance().findChat(chatId);
    if (chatTarget != null)
    {
      if ((tabLayout.getSelectedTabPosition() < 0) || (!tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().equals("rooms"))) {
        showChatTab();
      }
      ChatManager.getInstance().setCurrentChat(chatTarget);
      CommunicationFragment fragment = getCommunicationFragment();
      if (fragment != null)
      {
        panelManager.show("COMMUNICATION_FRAGMENT_TAG");
        fragment.initChat();
        return;
      }
      Bundle args = new Bundle();
      args.putBoolean("init_chat", true);
      panelManager.show("COMMUNICATION_FRAGMENT_TAG", args);
    }
  }
  
  @Override
  public final void openChat(ChatTarget chatTarget)
  {
    // Sent as code 5, so the panel work runs from messageHandler rather than in the caller.
    Message message = messageHandler.obtainMessage(5);
    message.obj = chatTarget.getId();
    messageHandler.sendMessage(message);
  }
  
  @Override
  public final void onRoomJoined(final RoomEvent roomEvent)
  {
    // On the main thread. A group already in the list is made current and rejoined. A new one
    // opens if it is not the current room, on a tablet, or while the chat tab is selected; only a
    // non-current room also switches to the chat tab. Example: a phone on the contacts tab joining
    // the current room opens nothing.
    runOnUiThread(new Runnable()
    {
      @Override
      public final void run()
      {
        boolean isCurrentRoom = roomEvent.getRoomJid().equals(ChatManager.getInstance().getCurrentRoomId());
        GroupChat groupChat = ChatManager.getInstance().getGroupChat(roomEvent);
        if (groupChat != null)
        {
          ArrayList<GroupChat> groupChats = ChatManager.getInstance().getGroupChats();
          // Progress is hidden once the joined room maps to a group chat.
          ProgressActivity.hide(app);
          if (groupChats.contains(groupChat))
          {
            ChatManager.getInstance().setCurrentChat(groupChat);
            groupChat.onRejoined();
            if (isCurrentRoom) {
              updateRoomsTab();
            }
          }
          else if ((!isCurrentRoom) || ((isCurrentRoom) && (app.isTablet())) || ((tabLayout.getSelectedTabPosition() >= 0) && (tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().equals("im"))))
          {
            if (!isCurrentRoom) {
              switchToChatTab();
            }
            openChat(groupChat);
          }
        }
      }
    });
  }
  
  @Override
  public final void onAvatarChanged()
  {
    // Reloads the user's own avatar on the main thread.
    runOnUiThread(new Runnable()
    {
      @Override
      public final void run()
      {
        avatarManager.loadOwnAvatar(avatarView);
      }
    });
  }
  
  @Override
  public final void chatWithGroup(ContactGroup group)
  {
    // Builds a group chat from the first IM address of each extended contact in the group; other
    // contacts and those without an address are skipped, and no connection check runs here.
    ArrayList<String> jids = new ArrayList<>();
    for (Contact contact : group.getContacts())
    {
      if ((contact instanceof ExtendedContact))
      {
        ExtendedContact contactEntry = (ExtendedContact)contact;
        if (!contactEntry.getImAddresses().isEmpty()) {
          jids.add(contactEntry.getImAddresses().get(0));
        }
      }
    }
    ClientCommonApplication.getInstance().getChatService().createGroupChat("", jids);
  }
  
  @Override
  public final void editGroup(ContactGroup group)
  {
    // Opens group editing with the group id and the contact ids of all its members.
    ArrayList<Integer> memberIds = new ArrayList<>();
    for (Contact contact : group.getContacts()) {
      memberIds.add(Integer.valueOf(contact.getContactId()));
    }
    int groupId = group.getId();
    Intent intent = new Intent(this, ContactGroupActivity.class);
    intent.putExtra("GROUP_ID_EXTRA", groupId);
    intent.putExtra("IN_GROUP_BUDDIES", memberIds);
    startActivity(intent);
  }
  
  @Override
  public final void deleteGroup(ContactGroup group)
  {
    // Removes the group from the roster, then saves the roster through the chat service.
    ContactRoster roster = ClientCommonApplication.getInstance().getBuddyRepository().getRoster();
    roster.removeGroup(group);
    ClientCommonApplication.getInstance().getChatService().saveRoster(group, roster);
  }
  
  @Override
  public final void onContactUpdated(Contact contact)
  {
    // This and the forwarding callbacks below check tabAdapter first, and pass the event on only
    // if the tab's fragment has the expected type.
    if (tabAdapter != null)
    {
      Fragment fragment = tabAdapter.getFragment("contacts");
      if ((fragment instanceof ContactsFragment)) {
        ((ContactsFragment)fragment).onContactUpdated(contact);
      }
    }
  }
  
  @Override
  public final void onConferenceRoomUpdated(ConferenceRoom conferenceRoom)
  {
    if (tabAdapter != null)
    {
      Fragment fragment = tabAdapter.getFragment("contacts");
      if ((fragment instanceof ContactsFragment)) {
        ((ContactsFragment)fragment).onConferenceRoomUpdated(conferenceRoom);
      }
    }
  }
  
  @Override
  public final void onContactsRefreshed()
  {
    if (tabAdapter != null)
    {
      Fragment fragment = tabAdapter.getFragment("contacts");
      if ((fragment instanceof ContactsFragment)) {
        ((ContactsFragment)fragment).refreshContacts();
      }
    }
  }
  
  @Override
  public final void onChatUpdated(ChatTarget chatTarget)
  {
    if (tabAdapter != null)
    {
      Fragment fragment = tabAdapter.getFragment("im");
      if ((fragment instanceof ChatsFragment)) {
        ((ChatsFragment)fragment).onChatUpdated(chatTarget);
      }
    }
  }
  
  @Override
  public final void onChatsRefreshed()
  {
    if (tabAdapter != null)
    {
      Fragment fragment = tabAdapter.getFragment("im");
      if ((fragment instanceof ChatsFragment)) {
        ((ChatsFragment)fragment).reloadChats();
      }
    }
  }
  
  @Override
  public final void onCallUpdated(Call call)
  {
    // Updates one call row and redraws; ignored until the calls adapter exists.
    if (currentCallsAdapter != null)
    {
      currentCallsAdapter.updateCall(call);
      currentCallsAdapter.notifyDataSetChanged();
    }
  }
  
  @Override
  public final void onCallsCleared()
  {
    if (currentCallsAdapter != null) {
      currentCallsAdapter.clear();
    }
  }
  
  @Override
  public final void onCallLogAdded(CallLogEntry callLogEntry)
  {
    if (tabAdapter != null)
    {
      Fragment fragment = tabAdapter.getFragment("history");
      if ((fragment instanceof HistoryFragment)) {
        ((HistoryFragment)fragment).onCallLogAdded(callLogEntry);
      }
    }
  }
  
  @Override
  public final void onCallLogsRefreshed()
  {
    if (tabAdapter != null)
    {
      Fragment fragment = tabAdapter.getFragment("history");
      if ((fragment instanceof HistoryFragment)) {
        ((HistoryFragment)fragment).refreshCallLogs();
      }
    }
  }
  
  @Override
  public final void onGroupChatClosed(GroupChat groupChat)
  {
    // Ends any call of the closed group, closes it in the panel if shown, and refreshes the rooms
    // tab when it was the current room.
    CommunicationFragment fragment = getCommunicationFragment();
    if (hasActiveCall(groupChat)) {
      endCallFor(groupChat);
    }
    if (fragment != null)
    {
      fragment.onChatClosed(groupChat);
      closeChatFragmentIfShowing(groupChat, fragment);
    }
    if (groupChat.getRoom().getJid().equals(ChatManager.getInstance().getCurrentRoomId())) {
      updateRoomsTab();
    }
  }
  
  @Override
  public final void onContactRemoved(Object removed)
  {
    // Closes the contact card only if it shows the removed item.
    Fragment fragment = panelManager.findFragment("CONTACT_DETAIL_FRAGMENT_TAG");
    if ((fragment != null) && ((fragment instanceof ContactCardFragment)) && (((ContactCardFragment)fragment).isSameContact(removed))) {
      panelManager.close("CONTACT_DETAIL_FRAGMENT_TAG");
    }
  }
  
  @Override
  public final void onContactDeleted(Contact contact)
  {
    // Takes the deleted contact's IM address and closes the communication panel when the current
    // chat has that id; a contact without an address changes nothing.
    String jid = "";
    if ((contact instanceof ExtendedContact))
    {
      ExtendedContact contactEntry = (ExtendedContact)contact;
      if (!contactEntry.getImAddresses().isEmpty()) {
        jid = contactEntry.getImAddresses().get(0);
      }
    }
    else if ((contact instanceof Buddy))
    {
      jid = ((Buddy)contact).getImAddress();
    }
    ChatTarget currentChat = ChatManager.getInstance().getCurrentChat();
    if ((!TextUtils.isEmpty(jid)) && (currentChat != null) && (jid.equals(currentChat.getId()))) {
      panelManager.close("COMMUNICATION_FRAGMENT_TAG");
    }
  }
  
  @Override
  public final void closeCommunicationPanel()
  {
    panelManager.close("COMMUNICATION_FRAGMENT_TAG");
    supportInvalidateOptionsMenu();
  }
  
  @Override
  public final void onPendingGuestsChanged()
  {
    // Updates the rooms badge, then lets the rooms tab refresh its pending list if added.
    updateRoomsTab();
    Fragment fragment = tabAdapter.getFragment("rooms");
    if ((fragment != null) && (fragment.isAdded())) {
      ((RoomsFragment)fragment).onPendingGuestsChanged();
    }
  }
  
  public final void updateRoomsTab()
  {
    // On the main thread: swaps the rooms icon while in a room, shows the pending-guest count, and
    // writes both into the description. Example: 2 pending guests give a visible badge of 2 and
    // the plural wording.
    runOnUiThread(new Runnable()
    {
      @Override
      public final void run()
      {
        TabLayout.Tab tab = tabAdapter.getTab("rooms");
        if (tab != null)
        {
          View customView = tab.getCustomView();
          if (customView != null)
          {
            ImageView icon = (ImageView)customView.findViewById(com.megapathvoice.megapathone.android.R.id.tab_icon);
            String description = getString(com.megapathvoice.megapathone.android.R.string.accessibility_my_room_tab_label);
            if (ChatManager.getInstance().isInRoom())
            {
              icon.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, com.megapathvoice.megapathone.android.R.drawable.tab_rooms_joined));
              description = description + "\n" + getString(com.megapathvoice.megapathone.android.R.string.accessibility_myroom_joined);
            }
            else
            {
              icon.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, com.megapathvoice.megapathone.android.R.drawable.tab_rooms));
            }
            int pendingGuests = ClientCommonApplication.getInstance().getChatService().getPendingGuests().size();
            TextView badge = (TextView)tab.getCustomView().findViewById(com.megapathvoice.megapathone.android.R.id.tab_badge);
            String countText = Integer.toString(pendingGuests);
            if (badge != null)
            {
              if (pendingGuests > 0) {
                badge.setVisibility(View.VISIBLE);
              } else {
                badge.setVisibility(View.INVISIBLE);
              }
              badge.setText(countText);
            }
            if (pendingGuests > 0) {
              description = description + "\n" + getString(com.megapathvoice.megapathone.android.R.string.accessibility_count_pending_guest_items, new Object[] { countText, getString(pendingGuests == 1 ? com.megapathvoice.megapathone.android.R.string.accessibility_guest_request : com.megapathvoice.megapathone.android.R.string.accessibility_guest_requests) });
            }
            customView.setContentDescription(description + "\n");
          }
        }
      }
    });
  }
  
  public final boolean isChooserMode()
  {
    // False until chooser mode is read, and when the mode says it is not a chooser.
    return (chooserMode != null) && (chooserMode.isModeChooser());
  }
  
  @Override
  public final void onGuestLinkReceived(final String guestLink, String roomId, String roomName, final int resultCode)
  {
    // Copies the link to the clipboard only for result code 0; other codes change nothing, and
    // roomId and roomName are not read.
    runOnUiThread(new Runnable()
    {
      @Override
      public final void run()
      {
        ClipboardManager clipboard = (ClipboardManager)ClientCommonApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        if (resultCode == 0)
        {
          clipboard.setText(guestLink);
          ErrorNotifier.show(MainActivity.this, getString(com.megapathvoice.megapathone.android.R.string.copied_guest_link_to_clipboard));
        }
      }
    });
  }
  
  public final void enableDrawer()
  {
    // Unlocks the drawer with an idle state and the indicator on. disableDrawer does the reverse:
    // it locks the drawer closed and switches to the back arrow after the toggle.
    updateHeader(true);
    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    drawerToggle.onDrawerStateChanged(DrawerLayout.STATE_IDLE);
    drawerToggle.setDrawerIndicatorEnabled(true);
    drawerToggle.syncState();
  }
  
  public final void disableDrawer()
  {
    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    drawerToggle.onDrawerStateChanged(DrawerLayout.STATE_DRAGGING);
    drawerToggle.setDrawerIndicatorEnabled(false);
    drawerToggle.syncState();
    updateHeader(false);
  }
  
  @Override
  public final void onLoggedOut()
  {
    // A logout from elsewhere leads to the same disconnect as the sign-out item.
    runOnUiThread(new Runnable()
    {
      @Override
      public final void run()
      {
        disconnectFromServer();
      }
    });
  }
  
  @Override
  public final void onConnectionChanged()
  {
    // Connection changes refresh the bar on the main thread.
    runOnUiThread(new Runnable()
    {
      @Override
      public final void run()
      {
        updateConnectivityBar();
      }
    });
  }
  
  @Override
  public final void showHistory()
  {
    tabAdapter.selectTab("history");
  }
  
  private void disconnectFromServer()
  {
    // Releases the tab fragments, starts the login screen with the logout action, then finishes
    // this activity.
    AppLog.info(LOG_TAG, "[reconnect] disconnectFromServer");
    if (tabAdapter != null) {
      refreshTabFragments(tabAdapter);
    }
    Intent intent = IntentFactory.create(this, LoginActivity.class);
    intent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_LOGOUT");
    startActivity(intent);
    finish();
    AppLog.info(LOG_TAG, "[reconnect] disconnectFromServer finish");
  }
  
  /**
   * Runs StartupTasks for this activity off the main thread; any exception is logged and the
   * thread ends.
   */
  final class InitThread
    extends Thread
  {
    @Override
    public final void run()
    {
      try
      {
        StartupTasks.run(MainActivity.this);
        return;
      }
      catch (Exception exception)
      {
        AppLog.error(AppLog.tagFor(getClass()), "", exception);
      }
    }
  }
  
  /**
   * Handles drawer taps. Position 0 is the presence header; any other position minus the header
   * count indexes the items built in onCreate. Example: with one header, position 3 is item 2.
   */
  private final class DrawerItemClickListener
    implements AdapterView.OnItemClickListener
  {
    private DrawerItemClickListener() {}
    
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
      if (position == 0)
      {
        // The header opens presence editing only when editable; otherwise the tap leaves the
        // drawer open.
        if (FeatureSwitches.isPresenceEditable())
        {
          startActivity(new Intent(MainActivity.this, PresenceEditActivity.class));
          drawerLayout.closeDrawer(leftDrawer);
        }
        return;
      }
      switch (drawerAdapter.getItemType(position - drawerListView.getHeaderViewsCount()))
      {
      // The web link opens in any app that views its URI; with none, a not-supported toast is
      // shown.
      case 10: 
        try
        {
          Intent intent = new Intent();
          intent.setData(Uri.parse(app.getConfig().getWebLinkUrl()));
          intent.setAction(Intent.ACTION_VIEW);
          startActivity(intent);
        }
        catch (ActivityNotFoundException notFound)
        {
          Toast.makeText(MainActivity.this, com.megapathvoice.megapathone.android.R.string.feature_not_supported, Toast.LENGTH_LONG).show();
        }
        break;
      case 9: 
        Call911Manager.updateEmergencyLocationOnDemand(MainActivity.this, AccessControl.getEmergencyLocation(), AccessControl.getEmergencyLocationUri());
        break;
      case 8: 
        ShareHelper.share(MainActivity.this);
        break;
      case 7: 
        startActivity(new Intent(MainActivity.this, AboutActivity.class));
        break;
      case 6: 
        startActivity(new Intent(MainActivity.this, CallCenterActivity.class));
        break;
      case 5: 
        startActivity(new Intent(MainActivity.this, PreferencesActivity.class));
        break;
      case 4: 
        Intent intent = new Intent(MainActivity.this, CallSettingsActivity.class);
        startActivity(intent);
        break;
      case 3: 
        new CallHelper(MainActivity.this).handleTestCall();
        break;
      default: 
        break;
      }
      // The drawer closes after every item, unknown ids included.
      drawerLayout.closeDrawer(leftDrawer);
    }
  }
  
  /**
   * Keeps the pager and the tab fragments in step with the tab strip.
   */
  public final class TabSelectedListener<T extends Fragment>
    implements TabLayout.OnTabSelectedListener
  {
    public TabSelectedListener() {}
    
    @Override
    public final void onTabReselected(TabLayout.Tab tab)
    {
      // Reselecting keeps the pager on the tab's page.
      tabAdapter.setCurrentPage(tab.getPosition());
    }
    
    @Override
    public final void onTabSelected(TabLayout.Tab tab)
    {
      // Selecting a tab on a tablet brings back a hidden left panel and its separator.
      if (app.isTablet())
      {
        View leftPanel = findViewById(com.megapathvoice.megapathone.android.R.id.left_panel);
        if (leftPanel.getVisibility() == View.GONE)
        {
          leftPanel.setVisibility(View.VISIBLE);
          findViewById(com.megapathvoice.megapathone.android.R.id.right_separator).setVisibility(View.VISIBLE);
        }
      }
      drawerLayout.closeDrawers();
      tabAdapter.setCurrentPage(tab.getPosition());
      // While rebuildTabs runs, the rooms tab gets no onTabShown unless it is the tab being
      // restored.
      if ((!tabsReady) && (tab.getTag().equals("rooms")) && (!"rooms".equals(currentTabTag))) {
        return;
      }
      TabFragment fragment = (TabFragment)tabAdapter.getItem(tab.getPosition());
      if (fragment != null) {
        fragment.onTabShown();
      }
    }
    
    @Override
    public final void onTabUnselected(TabLayout.Tab tab)
    {
      // The tab being left is told it is hidden.
      TabFragment fragment = (TabFragment)tabAdapter.getItem(tab.getPosition());
      if (fragment != null) {
        fragment.onTabHidden();
      }
    }
  }
}
