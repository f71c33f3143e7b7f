/*
 * Shows one contact card for one of four kinds of entry: a roster contact or buddy, a directory
 * conference room, or a call history entry. Its buttons become calls, chats, SMS, roster changes
 * and favourite changes. The entry sits in a ContactViewModel, and most rebinds go through
 * loadContactData, which first resolves buddies to roster contacts, then runs
 * updateControlsForCall for call buttons and kind-specific sections, then bindContactViews for the
 * per-field rows. Background threads and two AsyncTasks (directory merge, bridge lookup, buddy
 * lookups, contact removal) finish by swapping the model's object or updating views on the UI
 * thread. Presence and buddy-list callbacks, registered in onCreateView and removed in onDestroy,
 * re-resolve the model through syncContactInfo. The binding methods use the views found in
 * onCreateView, so they need it to have run.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.buddies.Buddy;
import com.belrito.android.buddies.BuddyRepository;
import com.belrito.android.common.activity.ContactAddActivity;
import com.belrito.android.common.activity.ExpandedIMStatusActivity;
import com.belrito.android.common.activity.ProgressActivity;
import com.belrito.android.common.activity.ConfirmDialog.ConfirmDialogBuilder;
import com.belrito.android.common.adapters.EmailAddressAdapter;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.history.CallHistoryManager;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.ChatTarget;
import com.belrito.android.common.features.FeatureSwitches;
import com.belrito.android.common.listeners.BuddyListListener;
import com.belrito.android.common.listeners.ChatHost;
import com.belrito.android.common.listeners.ContactDataListener;
import com.belrito.android.common.listeners.ContactDetailListener;
import com.belrito.android.common.listeners.ContactRemoveListener;
import com.belrito.android.common.listeners.ExtendedContactListener;
import com.belrito.android.common.listeners.PresenceListener;
import com.belrito.android.common.login.LoginState;
import com.belrito.android.common.tasks.AddContactTask;
import com.belrito.android.common.ui.LabelResources;
import com.belrito.android.common.ui.avatar.AvatarLoader;
import com.belrito.android.common.ui.avatar.AvatarPlaceholder;
import com.belrito.android.common.ui.avatar.RoomAvatarLoader;
import com.belrito.android.common.view.UserDirectoryInfo;
import com.belrito.android.common.view.contactcard.ContactCardOptions;
import com.belrito.android.common.view.contactcard.EmailActionListener;
import com.belrito.android.text.AddressHelper;
import com.belrito.android.text.TextHelper;
import com.belrito.android.util.Logger;
import com.belrito.android.util.MessageHelper;
import com.belrito.android.util.ToastHelper;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.calls.CallRequest;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.core.EmailEntry;
import com.belrito.android.xsilibrary.directory.ConferenceRoom;
import com.belrito.android.xsilibrary.directory.PhoneLabel;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.contacts.model.Contact;
import com.belrito.xmpp.android.extended.ContactRoster;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.ExtendedContactNumber;
import com.belrito.xmpp.android.extended.FavoriteStore;
import com.megapathvoice.megapathone.android.R;
import com.movial.android.common.helpers.ContactActions;
import com.movial.android.common.util.ContactFormatter;
import com.movial.android.common.helpers.CopyLongClickListener;
import com.movial.android.common.util.DrawableTinter;
import com.movial.android.common.util.ShareHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

public class ContactCardFragment extends BaseFragment implements View.OnClickListener, ContactDataListener, BuddyListListener, PresenceListener, ExtendedContactListener, EmailActionListener
{
    private static final String logTag = Logger.getTag(ContactCardFragment.class);
    /**
     * Model for the entry on show. The setters and factories replace it, while the background
     * lookups and syncContactInfo replace only the object it wraps, so each binder rereads
     * getContact() rather than keeping its own copy.
     */
    private ContactViewModel contactInfo;
    private Toolbar toolbar;
    private TextView statusText;
    private AvatarLoader avatarLoader;
    private TextView localContextNameText;
    private TextView localizedNumberText;
    private UserDirectoryInfo userDirectoryInfo;
    private View contactActions;
    private TextView chatLabel;
    private TextView callLabel;
    /**
     * Shown by RemoveContactTask before the removal runs and dismissed through
     * dismissProgressDialog, either when the task ends or in onDestroy, whichever comes first.
     */
    private ProgressDialog progressDialog;
    private View myRoomVoiceCallButton;
    private ScrollView scrollView;

    private TextView favoriteLabel;
    private View callLogInfoLayout;
    private TextView callLogLabel;
    private TextView callLogTime;
    private TextView callLogHuntGroup;
    private View confLayout;
    private View homeLayout;
    private View workLayout;
    private View mobileLayout;
    private ListView emailListView;

    private View myRoomCallLayout;
    private View extensionLayout;
    private View webUrlLayout;
    private View chatLayout;
    private View sendSmsMmsLayout;
    private View favoriteLayout;
    private LinearLayout myRoomButtonsLayout;

    private TextView chatPhoneNumberText;
    private TextView hgNameView;
    private TextView statusMessage;
    private TextView confPhoneText;
    private TextView confPin1Text;
    private TextView confPin2Text;
    private TextView homePhoneText;
    private TextView workPhoneText;
    private TextView mobilePhoneText;
    private TextView extensionText;
    private TextView myRoomPhoneNumberText;
    private TextView roomLabel;
    private TextView webUrlText;

    private ImageView chatButton;
    private ImageView smsButton;
    private ImageView addToContactsButton;
    private ImageView addToImBuddiesButton;

    private View confVoiceCallButton;
    private View confVideoCallButton;
    private View homeVoiceCallButton;
    private View homeVideoCallButton;
    private View workVoiceCallButton;
    private View workVideoCallButton;
    private View mobileVoiceCallButton;
    private View mobileVideoCallButton;
    private View extensionVoiceCallButton;
    private View extensionVideoCallButton;

    private View buddyTriangle;
    private ImageView avatarView;
    private RoomAvatarLoader roomAvatarLoader;
    private LinearLayout addToImBuddiesLayout;
    private LinearLayout addToContactsLayout;
    private ImageView favoriteButton;
    private TextView addToContactsLabel;
    private TextView addToImBuddiesLabel;
    private TextView sendSmsLabel;
    private TextView webUrlLabel;
    private TextView myRoomLabel;

    private TextView workPhoneLabel;
    private TextView extensionLabel;
    private TextView mobileLabel;
    private TextView homePhoneLabel;
    private TextView confPhoneLabel;
    private TextView confPin1Label;
    private TextView confPin2Label;
    private TextView imAddressLabel;

    /**
     * Dial number that BridgeIdLookupTask found for the current room, or empty when that lookup
     * failed. setContact clears it for a new room, and the room call branch of onClick uses it
     * only when it differs from the bridge address.
     */
    private String lastNumber;
    /**
     * Last roster-add task started from onClick; onDestroy calls release on it if one was ever
     * started.
     */
    AddContactTask addContactTask;
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructed the
     * fragment; syncContactInfo uses it to run loadContactData there.
     */
    private Handler handler = new Handler();
    /**
     * One listener instance shared by every long-pressable text view on the card.
     */
    private CopyLongClickListener copyLongClickListener = new CopyLongClickListener();

    private Context appContext;

    /**
     * Returned by getFocusPoolView for the base class.
     */
    private LinearLayout focusPool;
    /**
     * Told about a removed call history entry from the options menu; createInstance sets it (null
     * for contacts and rooms) and setCallHistory replaces it.
     */
    private ContactRemoveListener contactRemoveListener;

    /**
     * Shared by all ten voice and video row buttons and the call label. It works out a number from
     * which button was pressed and what kind of entry is shown, then places a voice or video call.
     * It does nothing when no number results.
     */
    private View.OnClickListener callClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            CallHelper callHelper = new CallHelper(getActivity());
            // Video is chosen purely by identity with one of the five video buttons; the call
            // label and every voice button give a voice call.
            boolean isVideoCall = (view == confVideoCallButton || view == extensionVideoCallButton || view == homeVideoCallButton || view == mobileVideoCallButton || view == workVideoCallButton);

            String phoneNumber = "";

            Object contact = null;
            if (contactInfo != null)
                contact = contactInfo.getContact();

            // For a roster contact the first number of the list matching the pressed row is
            // dialled; when that list is null or empty the contact's general getPhoneNumber() is
            // used instead, so e.g. a home button on a contact with no home numbers dials that
            // general number.
            if (contact instanceof ExtendedContact) {
                ArrayList<ExtendedContactNumber> numbers = null;

                if (view == confVoiceCallButton || view == confVideoCallButton) {
                    numbers = ((ExtendedContact) contact).getConferenceNumbers();
                }
                else if (view == extensionVoiceCallButton || view == extensionVideoCallButton) {
                    numbers = ((ExtendedContact) contact).getExtensionNumbers();
                }
                else if (view == homeVoiceCallButton || view == homeVideoCallButton) {
                    numbers = ((ExtendedContact) contact).getHomeNumbers();
                }
                else if (view == mobileVoiceCallButton || view == mobileVideoCallButton) {
                    numbers = ((ExtendedContact) contact).getMobileNumbers();
                }
                else if (view == workVoiceCallButton || view == workVideoCallButton) {
                    numbers = ((ExtendedContact) contact).getWorkNumbers();
                }
                else if (view == callLabel) {
                    ((ExtendedContact) contact).getPrimaryNumber();
                }

                if (numbers != null && !numbers.isEmpty())
                    phoneNumber = numbers.get(0).getNumber();
                else
                    phoneNumber = ((ExtendedContact) contact).getPhoneNumber();
            }
            else if (contact instanceof Buddy) {
                phoneNumber = ((Buddy) contact).getPhoneNumber();
            }
            else if (contact instanceof ConferenceRoom) {
                // Rooms map only the mobile, extension and work rows plus the call label; the work
                // row prefers the work number and falls back to the directory number through
                // getBestNumber. Home and conference buttons leave the number empty, so nothing is
                // dialled for a room.
                if (view == mobileVoiceCallButton || view == mobileVideoCallButton) {
                    phoneNumber = ((ConferenceRoom)contact).getMobileNumber();
                }
                else if (view == extensionVoiceCallButton || view == extensionVideoCallButton) {
                    phoneNumber = ((ConferenceRoom)contact).getExtension();
                }
                else if (view == workVoiceCallButton || view == workVideoCallButton) {
                    phoneNumber = getBestNumber((ConferenceRoom)contact);
                }
                else if (view == callLabel) {
                    phoneNumber = ((ConferenceRoom)contact).getNumber();
                }
            }
            else if (contact instanceof CallLogEntry) {
                // A call history entry always dials its own number, whichever button was pressed.
                phoneNumber = ((CallLogEntry)contact).getNumber();
            }

            // An empty result, including a null from any getter above, skips the call without any
            // message.
            if (!TextUtils.isEmpty(phoneNumber)) {
                if (isVideoCall) {
                    callHelper.makeVideoCall(phoneNumber);
                } else {
                    callHelper.makeVoiceCall(phoneNumber);
                }
            }
        }
    };

    /**
     * @return true if the value currently bound to the presented contact is the same as the passed in value.
     */
    public final boolean isSameContact(Object value)
    {
        Object contact = null;
        if (contactInfo != null)
            contact = contactInfo.getContact();

        // Entries of different kinds never match, whatever equals would say; only two objects of
        // the same one of the four kinds reach equals. A null on either side, or no model at all,
        // gives false.
        if (contact != null && value != null) {
            if (contact instanceof ExtendedContact && value instanceof ExtendedContact ||
                    contact instanceof Buddy && value instanceof Buddy ||
                    contact instanceof ConferenceRoom && value instanceof ConferenceRoom ||
                    contact instanceof CallLogEntry && value instanceof CallLogEntry) {
                return contact.equals(value);
            }
        }

        return false;
    }

    /**
     * Each factory wraps the entry in a new ContactViewModel and hands it to createInstance; only
     * the call history variant passes a removal listener, the others pass null.
     */
    public static ContactCardFragment newInstance(Contact contact,
                                                  ContactCardOptions options) {
        return createInstance(new ContactViewModel(contact),
                options,
                null);
    }

    public static ContactCardFragment newInstance(ConferenceRoom contact,
                                                  ContactCardOptions options) {
        return createInstance(new ContactViewModel(contact),
                options,
                null);
    }

    public static ContactCardFragment newInstance(CallLogEntry callHistory,
                                                  ContactRemoveListener contactRemoveListener,
                                                  ContactCardOptions options) {
        return createInstance(new ContactViewModel(callHistory),
                              options,
                              contactRemoveListener);
    }

    /**
     * Puts the model, options and listener straight into fields of a new fragment. Null options
     * skip setOptions, leaving whatever the base class holds.
     */
    private static ContactCardFragment createInstance(ContactViewModel info,
                                                      ContactCardOptions options,
                                                      ContactRemoveListener contactRemoveListener)
    {
        ContactCardFragment contactCardFragment = new ContactCardFragment();
        contactCardFragment.contactInfo = info;
        if (options != null) {
            contactCardFragment.setOptions(options);
        }
        contactCardFragment.contactRemoveListener = contactRemoveListener;
        return contactCardFragment;
    }

    /**
     * Sets (replaces) the contact model.
     */
    public final void setContact(Contact contact){
        // Unlike the room and call-log setters, this always builds a new model and always runs the
        // directory refresh and a full rebind, even when the same contact is passed again.
        contactInfo = new ContactViewModel(contact);
        loadContactData();
        refreshRemoteContact();
        refreshMenu();
        scrollToTop();
    }

    public final void setContact(ConferenceRoom conferenceRoom){
        // Comparison is by identity: passing the room already on show keeps the model and
        // lastNumber and only refreshes the menu and scroll position. A different room clears
        // lastNumber before binding, so the BridgeIdLookupTask started during that bind sets it
        // afresh.
        if (contactInfo == null || contactInfo.getContact() != conferenceRoom) {
            lastNumber = "";
            contactInfo = new ContactViewModel(conferenceRoom);
            loadContactData();
        }
        refreshMenu();
        scrollToTop();
    }

    /**
     * The scroll is posted to the scroll view with a 200 ms delay, so it runs after the caller's
     * rebind has returned; before onCreateView has set scrollView nothing happens.
     */
    private void scrollToTop() {
        if (scrollView != null) {
            scrollView.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_UP);
                        }
                    },
                    200L
            );

        }
    }

    /**
     * The listener is replaced even when the same entry is passed again; the model is rebuilt and
     * rebound only for a different entry, compared by identity.
     */
    public final void setCallHistory(CallLogEntry callLogEntry,
                               ContactRemoveListener contactRemoveListener) {
        this.contactRemoveListener = contactRemoveListener;
        if (contactInfo == null || contactInfo.getContact() != callLogEntry) {
            contactInfo = new ContactViewModel(callLogEntry);
            loadContactData();
        }
        refreshMenu();
        scrollToTop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in appContext, which the toasts, colour lookups and email adapter below use instead
        // of getActivity().
        appContext = getActivity().getApplicationContext();

        roomAvatarLoader = ClientCommonApplication.getInstance().getRoomAvatarLoader();
        avatarLoader = ClientCommonApplication.getInstance().getAvatarLoader();

        // With no session and no login in progress the hosting activity is finished and the rest
        // of setup is skipped; onResume repeats this check.
        if (!ClientCommonApplication.getInstance().isLoggedIn()
            && !LoginState.isLoginPending()) {
            getActivity().finish();
            return;
        }

        // With an action bar the activity's options menu is used; otherwise onCreateView inflates
        // the same menu resource into the fragment's own toolbar.
        if (ClientCommonApplication.getInstance().hasActionBar()) {
            //Initiate menu
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.xmppbuddy_contact_fragment, container, false);

        scrollView = (ScrollView) root.findViewById(R.id.contactcard);
        focusPool = (LinearLayout)root.findViewById(R.id.focusPool);

        // Toolbar path: menu clicks are forwarded to onOptionsItemSelected so both menu paths
        // share one handler, and the navigation icon acts as back. On the action-bar path toolbar
        // stays null, which the title, refreshMenu and onResume code check for.
        if (!(ClientCommonApplication.getInstance().hasActionBar())) {
            toolbar = (Toolbar)root.findViewById(R.id.tool_bar);
            toolbar.inflateMenu(R.menu.contactcard);
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onOptionsItemSelected(item);
                }
            });

            toolbar.setNavigationIcon(com.google.android.material.R.drawable.abc_ic_ab_back_material);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });
        }

        Logger.methodStarted(logTag, "onInitControls()#started");

        {
            // Local Context
            contactActions = root.findViewById(R.id.contact_actions);
            contactActions.setBackgroundColor(ContextCompat.getColor(appContext, R.color.ControlBackground));
            callLogInfoLayout = root.findViewById(R.id.call_log_info_layout);
            callLogLabel = (TextView)callLogInfoLayout.findViewById(R.id.call_log_label);
            callLogTime = (TextView)callLogInfoLayout.findViewById(R.id.call_log_time);
            callLogHuntGroup = (TextView)callLogInfoLayout.findViewById(R.id.call_log_hunt_group);

            confLayout = root.findViewById(R.id.conf_layout);
            // The conference stub is inflated here, before confLayout is searched for its pin
            // labels and pin text views further down.
            ViewStub sep = (ViewStub)confLayout.findViewById(R.id.conference_stub);
            sep.inflate();

            homeLayout = root.findViewById(R.id.home_layout);
            workLayout = root.findViewById(R.id.work_layout);
            mobileLayout = root.findViewById(R.id.mobile_layout);
            emailListView = (ListView) root.findViewById(R.id.email_listview);
            myRoomCallLayout = root.findViewById(R.id.my_room_call_layout);
            extensionLayout = root.findViewById(R.id.extension_layout);
            webUrlLayout = root.findViewById(R.id.weburl_layout);
            chatLayout = root.findViewById(R.id.chat_layout);
            sendSmsMmsLayout = root.findViewById(R.id.send_sms_mms_layout);
            favoriteLayout = root.findViewById(R.id.favorite_layout);

            userDirectoryInfo = (UserDirectoryInfo)root.findViewById(R.id.user_directory_info_layout);
            userDirectoryInfo.setListener(this);

            // Every row reuses the same child ids (buttons_layout, phone_number_label,
            // phone_number_text, voice_call_button, video_call_button), so each lookup below is
            // scoped to its row rather than to the root.
            confLayout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
            homeLayout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
            workLayout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
            mobileLayout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
            extensionLayout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);

            // Kept so BridgeIdLookupTask can show or hide the room row's buttons depending on the
            // calling feature switch.
            myRoomButtonsLayout = (LinearLayout) myRoomCallLayout.findViewById(R.id.buttons_layout);

            chatLayout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);

            addToImBuddiesLayout = (LinearLayout)root.findViewById(R.id.add_to_im_buddies_layout);
            addToContactsLayout = (LinearLayout)root.findViewById(R.id.add_to_contacts_layout);

            avatarView = (ImageView)root.findViewById(R.id.avatar);
            {
                statusText = (TextView)root.findViewById(R.id.status_text);
                buddyTriangle = root.findViewById(R.id.buddy_triangle);
            }
            root.findViewById(R.id.own_message).setVisibility(View.GONE);

            workPhoneLabel = (TextView) workLayout.findViewById(R.id.phone_number_label);
            extensionLabel = (TextView) extensionLayout.findViewById(R.id.phone_number_label);
            myRoomLabel = (TextView) myRoomCallLayout.findViewById(R.id.phone_number_label);
            mobileLabel = (TextView) mobileLayout.findViewById(R.id.phone_number_label);
            homePhoneLabel = (TextView) homeLayout.findViewById(R.id.phone_number_label);
            confPhoneLabel = (TextView) confLayout.findViewById(R.id.phone_number_label);
            confPin1Label = (TextView) confLayout.findViewById(R.id.pin1_text);
            confPin2Label = (TextView) confLayout.findViewById(R.id.pin2_text);
            imAddressLabel = (TextView) chatLayout.findViewById(R.id.phone_number_label);

            addToImBuddiesLabel = (TextView) addToImBuddiesLayout.findViewById(R.id.action_text_view);
            addToContactsLabel = (TextView) addToContactsLayout.findViewById(R.id.action_text_view);
            sendSmsLabel = (TextView) sendSmsMmsLayout.findViewById(R.id.action_text_view);
            webUrlLabel = (TextView) webUrlLayout.findViewById(R.id.phone_number_label);
            favoriteLabel = (TextView) favoriteLayout.findViewById(R.id.action_text_view);

            chatPhoneNumberText = (TextView) chatLayout.findViewById(R.id.phone_number_text);
            chatPhoneNumberText.setOnLongClickListener(copyLongClickListener);
            localContextNameText = (TextView) root.findViewById(R.id.name_view);
            localContextNameText.setOnLongClickListener(copyLongClickListener);
            hgNameView = (TextView) root.findViewById(R.id.hg_name_view);
            hgNameView.setOnLongClickListener(copyLongClickListener);
            localizedNumberText = (TextView) root.findViewById(R.id.location_text);
            localizedNumberText.setOnLongClickListener(copyLongClickListener);
            statusMessage = (TextView) root.findViewById(R.id.free_text);
            statusMessage.setOnLongClickListener(copyLongClickListener);
            // The status text also opens the expanded status screen on tap; bindContactViews
            // switches its clickability off whenever it is empty.
            statusMessage.setOnClickListener(this);

            confPhoneText = (TextView) confLayout.findViewById(R.id.phone_number_text);
            confPhoneText.setOnLongClickListener(copyLongClickListener);
            confPin1Text = (TextView) confLayout.findViewById(R.id.conf_pin1);
            confPin1Text.setOnLongClickListener(copyLongClickListener);
            confPin2Text = (TextView) confLayout.findViewById(R.id.conf_pin2);
            confPin2Text.setOnLongClickListener(copyLongClickListener);

            homePhoneText = (TextView) homeLayout.findViewById(R.id.phone_number_text);
            homePhoneText.setOnLongClickListener(copyLongClickListener);

            workPhoneText = (TextView) workLayout.findViewById(R.id.phone_number_text);
            workPhoneText.setOnLongClickListener(copyLongClickListener);

            mobilePhoneText = (TextView) mobileLayout.findViewById(R.id.phone_number_text);
            mobilePhoneText.setOnLongClickListener(copyLongClickListener);

            extensionText = (TextView) extensionLayout.findViewById(R.id.phone_number_text);
            extensionText.setOnLongClickListener(copyLongClickListener);

            myRoomPhoneNumberText = (TextView) myRoomCallLayout.findViewById(R.id.phone_number_text);
            myRoomPhoneNumberText.setOnLongClickListener(copyLongClickListener);

            webUrlText = (TextView) webUrlLayout.findViewById(R.id.phone_number_text);
            webUrlText.setOnLongClickListener(copyLongClickListener);

            confVoiceCallButton = confLayout.findViewById(R.id.voice_call_button);
            confVoiceCallButton.setOnClickListener(callClickListener);

            confVideoCallButton = confLayout.findViewById(R.id.video_call_button);
            confVideoCallButton.setOnClickListener(callClickListener);

            homeVoiceCallButton = homeLayout.findViewById(R.id.voice_call_button);
            homeVoiceCallButton.setOnClickListener(callClickListener);

            homeVideoCallButton = homeLayout.findViewById(R.id.video_call_button);
            homeVideoCallButton.setOnClickListener(callClickListener);

            workVoiceCallButton = workLayout.findViewById(R.id.voice_call_button);
            workVoiceCallButton.setOnClickListener(callClickListener);

            workVideoCallButton = workLayout.findViewById(R.id.video_call_button);
            workVideoCallButton.setOnClickListener(callClickListener);

            mobileVoiceCallButton = mobileLayout.findViewById(R.id.voice_call_button);
            mobileVoiceCallButton.setOnClickListener(callClickListener);

            mobileVideoCallButton = mobileLayout.findViewById(R.id.video_call_button);
            mobileVideoCallButton.setOnClickListener(callClickListener);

            extensionVoiceCallButton = extensionLayout.findViewById(R.id.voice_call_button);
            extensionVoiceCallButton.setOnClickListener(callClickListener);

            // The room call button goes to this fragment's onClick rather than callClickListener,
            // because a room call is built as a bridge call request instead of dialling one
            // number.
            myRoomVoiceCallButton = myRoomCallLayout.findViewById(R.id.voice_call_button);
            myRoomVoiceCallButton.setOnClickListener(this);

            extensionVideoCallButton = extensionLayout.findViewById(R.id.video_call_button);
            extensionVideoCallButton.setOnClickListener(callClickListener);

            {
                // Set action bar buttons.

                callLabel = (TextView) contactActions.findViewById(R.id.callLabel);
                // The call label in the action strip uses the shared call listener, where rooms
                // dial getNumber() and other entries take that listener's fallback paths.
                callLabel.setCompoundDrawablesWithIntrinsicBounds(null, DrawableTinter.getButtonDrawable(R.drawable.contactcard_call, R.color.PrimaryButton), null, null);
                callLabel.setOnClickListener(callClickListener);

                favoriteButton = (ImageView) favoriteLayout.findViewById(R.id.action_button);
                // Starts with the 'on' look; bindContactViews sets the real favourite state of
                // each contact.
                favoriteButton.setImageResource(R.drawable.action_contactcard_favorite_on);
                favoriteButton.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.remove_from_favorites));
                favoriteButton.setOnClickListener(this);

                // The room label serves as 'join room' for contacts with a room address and as
                // 'call room' for rooms with a bridge address; onClick handles each case in its
                // own branch.
                roomLabel = (TextView)contactActions.findViewById(R.id.roomLabel);
                roomLabel.setOnClickListener(this);

                chatButton = (ImageView) chatLayout.findViewById(R.id.voice_call_button);
                chatButton.setImageResource(R.drawable.contactcard_chat);
                chatButton.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.btn_start_chat));
                chatButton.setOnClickListener(this);

                chatLabel = (TextView) contactActions.findViewById(R.id.chatLabel);
                chatLabel.setCompoundDrawablesWithIntrinsicBounds(null, DrawableTinter.getButtonDrawable(R.drawable.contactcard_chat, R.color.PrimaryButton), null, null);
                chatLabel.setOnClickListener(this);

                smsButton = (ImageView) sendSmsMmsLayout.findViewById(R.id.action_button);
                smsButton.setImageResource(R.drawable.contactcard_sms);
                smsButton.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.send_personal_sms));
                smsButton.setOnClickListener(this);

                addToImBuddiesButton = (ImageView) addToImBuddiesLayout.findViewById(R.id.action_button);
                addToImBuddiesButton.setImageResource(R.drawable.contactcard_add_contact);
                addToImBuddiesButton.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.btn_search_add_to_contacts));
                addToImBuddiesButton.setOnClickListener(this);

                addToContactsButton = (ImageView) addToContactsLayout.findViewById(R.id.action_button);
                addToContactsButton.setImageResource(R.drawable.contactcard_add_contact);
                addToContactsButton.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.btn_search_addcontact));
                addToContactsButton.setOnClickListener(this);
            }
        }

        // Registered here and removed in onDestroy; both callbacks end in refreshIfMatches, which
        // rebinds only when the update concerns the address on show.
        ClientCommonApplication.getInstance().getBuddyRepository().addPresenceListener((PresenceListener)this);
        ClientCommonApplication.getInstance().getBuddyRepository().addBuddyListListener((BuddyListListener)this);

        Logger.methodFinished(logTag, "onInitControls()#finished");
        Logger.methodStarted(logTag, "onInitData()#started");

        // First bind once all views exist: loadContactData fills the card, and
        // refreshRemoteContact may later replace the contact with a directory-merged copy.
        loadContactData();
        bindContact(contactInfo);
        refreshRemoteContact();

        Logger.methodFinished(logTag, "onInitData()#finished");

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scrollToTop();
    }

    private void bindContact(ContactViewModel contactInfo) {
        Object contact = null;
        if (contactInfo != null) {
            contact = contactInfo.getContact();
        }

        if (contact instanceof Contact) {
            isSameContact((Contact) contact);
        }
        else if (contact instanceof ConferenceRoom) {
            isSameContact((ConferenceRoom) contact);
        }
        else if (contact instanceof CallLogEntry) {
            isSameContact((CallLogEntry) contact);
        }
    }

    /**
     * Sets call button visibility from the calling and video switches, then builds the sections
     * that depend on the entry's kind: the work-row label, the room email list and bridge lookup,
     * or the call history summary. It refreshes the menu first and returns early without an
     * activity. Visibility of the number rows themselves is left to bindContactViews, which
     * loadContactData runs right after.
     */
    private void updateControlsForCall() {
        if (getActivity() == null) {
            return;
        }

        refreshMenu();

         Object contact = null;
         if (contactInfo != null) {
             contact = contactInfo.getContact();
         }

        //Contact Actions:
        if (FeatureSwitches.getInstance().isCallingEnabled()) {
            // With calling on, voice buttons always show, video buttons follow the video setting,
            // and the call label appears only when the entry's main number (primary number, buddy
            // phone, room number or call-log number) is non-empty.
            confVoiceCallButton.setVisibility(View.VISIBLE);
            homeVoiceCallButton.setVisibility(View.VISIBLE);
            workVoiceCallButton.setVisibility(View.VISIBLE);
            mobileVoiceCallButton.setVisibility(View.VISIBLE);
            extensionVoiceCallButton.setVisibility(View.VISIBLE);

            if (ClientCommonApplication.getInstance().getCallSettings().isVideoEnabled()) {
                confVideoCallButton.setVisibility(View.VISIBLE);
                homeVideoCallButton.setVisibility(View.VISIBLE);
                workVideoCallButton.setVisibility(View.VISIBLE);
                mobileVideoCallButton.setVisibility(View.VISIBLE);
                extensionVideoCallButton.setVisibility(View.VISIBLE);
            }
            else {
                hideVideoButtons();
            }

            String number = null;
            if (contact instanceof ExtendedContact) {
                number = ((ExtendedContact)contact).getPrimaryNumber();
            }
            else if(contact instanceof Buddy) {
                number = ((Buddy)contact).getPhoneNumber();
            }
            else if (contact instanceof ConferenceRoom) {
                number = ((ConferenceRoom)contact).getNumber();
            }
            else if (contact instanceof CallLogEntry) {
                number = ((CallLogEntry)contact).getNumber();
            }

            if (!TextUtils.isEmpty(number)) {
                callLabel.setVisibility(View.VISIBLE);
            }
            else {
                callLabel.setVisibility(View.GONE);
            }
        }
        else {
            //Hide everything
            confVoiceCallButton.setVisibility(View.INVISIBLE);
            // With calling off, voice buttons become INVISIBLE so the rows keep their layout,
            // while video buttons and the call label are removed with GONE.
            homeVoiceCallButton.setVisibility(View.INVISIBLE);
            workVoiceCallButton.setVisibility(View.INVISIBLE);
            mobileVoiceCallButton.setVisibility(View.INVISIBLE);
            extensionVoiceCallButton.setVisibility(View.INVISIBLE);
            hideVideoButtons();
            callLabel.setVisibility(View.GONE);
        }

        // The three kind-specific sections are reset first, so a card reused for another kind of
        // entry does not keep the previous entry's email list, room row or call details.
        emailListView.setVisibility(View.GONE);
        myRoomCallLayout.setVisibility(View.GONE);
        callLogInfoLayout.setVisibility(View.GONE);

        // Roster contacts and buddies always use the fixed work phone label.
        if (contact instanceof Contact) {
            workPhoneLabel.setText(R.string.work_phone);
        }
        else if (contact instanceof ConferenceRoom) {
            final ConferenceRoom conferenceRoom = (ConferenceRoom) contact;
            if (conferenceRoom.isDirectoryEntry()) {
                PhoneLabel number = conferenceRoom.getPhoneLabel();
                // LabelResources maps the directory phone label to a string resource; 0 means
                // there is none, so the label's own text is shown instead.
                int resId = LabelResources.getStringRes(number);
                if (resId == 0) {
                    workPhoneLabel.setText(number.getText());
                }
                else {
                    workPhoneLabel.setText(resId);
                }

                ArrayList<EmailEntry> emailAddresses = conferenceRoom.getEmailAddresses();
                if (emailAddresses != null && !emailAddresses.isEmpty()) {
                    emailListView.setVisibility(View.VISIBLE);
                    emailListView.setAdapter(new EmailAddressAdapter(appContext, emailAddresses, this));

                    // Size the list to the height of all its rows
                    ListView listView = emailListView;
                    ListAdapter adapter = listView.getAdapter();
                    if (adapter != null) {
                        // Each row is measured with an unspecified height and the list gets a
                        // fixed height of the sum plus the dividers between rows, so every email
                        // row is shown at once; e.g. three rows of 48 px with a 1 px divider give
                        // 144 + 1 × 2 = 146 px.
                        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
                        View itemView = null;
                        int totalHeight = 0;
                        for (int position = 0; position < adapter.getCount(); position++) {
                            // The previous row view is passed back as convertView, so the adapter
                            // can reuse one view while measuring every position.
                            itemView = adapter.getView(position, itemView, listView);
                            if (position == 0) {
                                itemView.setLayoutParams(new ViewGroup.LayoutParams(widthSpec, ViewGroup.LayoutParams.WRAP_CONTENT));
                            }
                            itemView.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
                            totalHeight += itemView.getMeasuredHeight();
                        }
                        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
                        layoutParams.height = totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1);
                        listView.setLayoutParams(layoutParams);
                    }
                }
                else {
                    emailListView.setVisibility(View.GONE);
                }
            }
            else {
                emailListView.setVisibility(View.GONE);
                workPhoneLabel.setText(R.string.work_phone);
            }

            if (contactInfo != null) {
                bindContact(contactInfo);
            }

            myRoomCallLayout.setVisibility(View.GONE);
            // The room's dial details come from an asynchronous lookup, so the room row hidden
            // above stays hidden until BridgeIdLookupTask has a result for this same room.
            if (!TextHelper.isEmpty(conferenceRoom.getBridgeAddress())) {
                new BridgeIdLookupTask(conferenceRoom).execute();
            }
        }
        else if (contact instanceof CallLogEntry) {
            CallLogEntry callLogEntry = (CallLogEntry)contact;

            emailListView.setVisibility(View.GONE);
            workPhoneLabel.setText(R.string.phone);

            callLogInfoLayout.setVisibility(View.VISIBLE);

            Drawable callLogDrawable = null;

            // Order matters: an incoming hunt group call is labelled incoming before the missed
            // check runs, so a missed hunt group call still shows as incoming, with the hunt group
            // number row below.
            if (callLogEntry.isHuntGroupCall() && callLogEntry.isHuntGroupIncoming()) {
                callLogDrawable = DrawableTinter.getTintedDrawable(R.drawable.incoming, R.color.SecondaryContentText);
                callLogLabel.setText(R.string.incoming_call_label);
                callLogLabel.setTextColor(ContextCompat.getColor(appContext, R.color.AccentText));
            }
            else if (callLogEntry.isMissed()) {
                callLogDrawable = DrawableTinter.getTintedDrawable(R.drawable.missed, R.color.AccentMissedCalls);
                callLogLabel.setText(R.string.missed_call_label);
                callLogLabel.setTextColor(ContextCompat.getColor(appContext, R.color.AccentMissedCalls));
            }
            else if (callLogEntry.isReceived()) {
                callLogDrawable = DrawableTinter.getTintedDrawable(R.drawable.incoming, R.color.SecondaryContentText);
                callLogLabel.setText(R.string.incoming_call_label);
                callLogLabel.setTextColor(ContextCompat.getColor(appContext, R.color.AccentText));
            }
            else if (callLogEntry.isOutgoing()) {
                callLogDrawable = DrawableTinter.getTintedDrawable(R.drawable.outgoing, R.color.SecondaryContentText);
                callLogLabel.setText(R.string.outgoing_call_label);
                callLogLabel.setTextColor(ContextCompat.getColor(appContext, R.color.AccentText));
            }

            String callTime = formatCallTime(callLogEntry.getDate());
            // If it's a hunt group call, append the name of it to the date string
            if (callLogEntry.isHuntGroupCall()) {
                String hgName = callLogEntry.getHuntGroupName();
                if (!TextHelper.isEmpty(hgName)) {
                    // e.g. a time string followed by hunt group name Sales becomes '<time> ·
                    // Sales', joined by a middle dot.
                    callTime += " \u00b7 " + hgName;
                }
            }
            callLogTime.setText(callTime);
            callLogTime.setCompoundDrawablesWithIntrinsicBounds(callLogDrawable, null, null, null);

            // The hunt group row is shown only for incoming hunt group calls, and its text is
            // cleared otherwise so a reused card does not keep an old number.
            if (callLogEntry.isHuntGroupCall() && callLogEntry.isHuntGroupIncoming()) {
                Drawable huntGroupDrawable = DrawableTinter.getTintedDrawable(R.drawable.hunt_group, R.color.SecondaryContentText);
                callLogHuntGroup.setCompoundDrawablesWithIntrinsicBounds(huntGroupDrawable, null, null, null);
                callLogHuntGroup.setText(callLogEntry.getHuntGroupNumber());
                callLogHuntGroup.setVisibility(View.VISIBLE);
            }
            else {
                callLogHuntGroup.setText("");
                callLogHuntGroup.setVisibility(View.GONE);
            }

            isSameContact(callLogEntry);
        }
    }

    /**
     * Main rebind path, used by the setters, onResume, syncContactInfo and onCreateView. It
     * returns without touching views when the fragment has no live activity or is detached, sets
     * the toolbar title by kind, replaces a Buddy with its first roster contact when one exists,
     * and then runs updateControlsForCall and bindContactViews.
     */
    private void loadContactData() {
        Logger.methodStarted(logTag, "initContactData#started");

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || isDetached())
            return;

        Object contact = null;
        if (contactInfo != null) {
            contact = contactInfo.getContact();
        }

        if (toolbar != null) {
            if (contact instanceof CallLogEntry) {
                toolbar.setTitle(R.string.contextmenu_call_details);
            }
            else {
                toolbar.setTitle(R.string.contact_profile);
            }
        }

        if (contact instanceof Buddy) {
            BuddyRepository localContactStore = ClientCommonApplication.getInstance().getBuddyRepository();

            ContactRoster roster = localContactStore.getRoster();
            final Buddy buddy = (Buddy)contact;
            ArrayList<ExtendedContact> contacts = roster.findContactsByImAddress(buddy.getImAddress());
            // When several roster contacts share the IM address, the first one in the returned
            // list wins.
            if (contacts != null && !contacts.isEmpty()) {
                if (contactInfo != null) {
                    contactInfo.setContact(contacts.get(0));
                }
            }
            else {
                activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    ProgressActivity.show(getActivity());
                    final Activity finalActivity = activity;
                    // A buddy with no roster entry is wrapped in a new ExtendedContact off the UI
                    // thread. Meanwhile, the bind at the end of this method shows the plain Buddy.
                    // The thread then sets it as the model and rebinds through runOnUiThread.
                    new Thread () {
                        @Override
                        public void run() {

                            final ExtendedContact extendedContact = BuddyRepository.createExtendedContact(buddy, buddy.getImAddress());
                            // This marker id sets the wrapper apart from real roster contacts:
                            // bindContactViews hides the favourite row for it,
                            // onPrepareOptionsMenu hides subscribe, edit and remove, and
                            // syncContactInfo turns it back into a buddy lookup.
                            extendedContact.setContactId(-10000000);

                            ProgressActivity.hide(finalActivity);
                            final Runnable runOnUiThread = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (contactInfo != null) {
                                        contactInfo.setContact(extendedContact);
                                    }
                                    updateControlsForCall();
                                    bindContactViews(contactInfo);
                                }
                            };
                            runOnUiThread(runOnUiThread);
                        }
                    }.start();
                }
            }
        }

        updateControlsForCall();
        bindContactViews(contactInfo);

        Logger.methodFinished(logTag, "initContactData#finished");
    }

    /**
     * Fills the per-field rows from the model. Each optional row (conference, home, work, chat,
     * mobile, extension, SMS) shows only when its value is present and is hidden otherwise, so
     * binding a new entry clears the previous entry's rows. It then sets the avatar and room label
     * by kind, the favourite row and the presence text, and finishes with the local-contact row
     * through refreshCardViews. A null model hides the optional rows and blanks the name and
     * status text.
     */
    private void bindContactViews(ContactViewModel contactInfo) {
        if (contactInfo != null && contactInfo.hasConference()) {
            confLayout.setVisibility(View.VISIBLE);
            confPhoneText.setText(contactInfo.getConferenceNumber());
            confPin1Text.setText(contactInfo.getConferenceId());
            confPin2Text.setText(contactInfo.getSecurityPin());
            // Content descriptions join the action, the row's label and the number, e.g. '<voice
            // call> <dial-in label> <number>'. onResume sets the row labels before its own
            // loadContactData, so binds from then on read those labels.
            confVoiceCallButton.setContentDescription(getString(R.string.contextmenu_voicecall) + " " + confPhoneLabel.getText() + " " + contactInfo.getConferenceNumber());
            confVideoCallButton.setContentDescription(getString(R.string.contextmenu_videocall) + " " + confPhoneLabel.getText() + " " + contactInfo.getConferenceNumber());
        }
        else {
            confLayout.setVisibility(View.GONE);
        }

        if (contactInfo != null && !TextUtils.isEmpty(contactInfo.getHomeNumber())) {
            homeLayout.setVisibility(View.VISIBLE);
            homePhoneText.setText(contactInfo.getHomeNumber());
            homeVoiceCallButton.setContentDescription(getString(R.string.contextmenu_voicecall) + " " + homePhoneLabel.getText() + " " + contactInfo.getHomeNumber());
            homeVideoCallButton.setContentDescription(getString(R.string.contextmenu_videocall) + " " + homePhoneLabel.getText() + " " + contactInfo.getHomeNumber());
        }
        else {
            homeLayout.setVisibility(View.GONE);
        }

        if (contactInfo != null && !TextUtils.isEmpty(contactInfo.getWorkNumber())) {
            workLayout.setVisibility(View.VISIBLE);
            workPhoneText.setText(contactInfo.getWorkNumber());
            workVoiceCallButton.setContentDescription(getString(R.string.contextmenu_voicecall) + " " + workPhoneLabel.getText() + " " + contactInfo.getWorkNumber());
            workVideoCallButton.setContentDescription(getString(R.string.contextmenu_videocall) + " " + workPhoneLabel.getText() + " " + contactInfo.getWorkNumber());
        }
        else {
            workLayout.setVisibility(View.GONE);
        }

        localContextNameText.setText(contactInfo != null ?
                ContactFormatter.getDisplayName(contactInfo) :
                "");
        statusMessage.setText(contactInfo != null ? contactInfo.getStatusMessage() : "");
        // The status text, its triangle and its click all follow whether the model gave any text;
        // the triangle uses INVISIBLE, so it keeps its space in the layout.
        if(TextUtils.isEmpty(statusMessage.getText())) {
            buddyTriangle.setVisibility(View.INVISIBLE);
            statusMessage.setVisibility(View.GONE);
            statusMessage.setClickable(false);
        }
        else {
            buddyTriangle.setVisibility(View.VISIBLE);
            statusMessage.setVisibility(View.VISIBLE);
            statusMessage.setClickable(true);
        }
        statusMessage.setContentDescription(getString(R.string.personal_message) + "\n" + statusMessage.getText());

        final ClientCommonApplication application = ClientCommonApplication.getInstance();

        // set chat addresses
        if (ClientCommonApplication.isChatEnabled() && contactInfo != null && !TextUtils.isEmpty(contactInfo.getImAddress())) {
            // The chat row and chat label need both the app-wide chat switch and a non-empty IM
            // address.
            chatLabel.setVisibility(View.VISIBLE);
            chatLayout.setVisibility(View.VISIBLE);
            chatPhoneNumberText.setText(contactInfo.getImAddress());
        }
        else {
            chatLabel.setVisibility(View.GONE);
            chatLayout.setVisibility(View.GONE);
        }

        userDirectoryInfo.bind(contactInfo);

        if (contactInfo != null && !TextUtils.isEmpty(contactInfo.getMobileNumber())) {
            mobileLayout.setVisibility(View.VISIBLE);
            mobilePhoneText.setText(contactInfo.getMobileNumber());
            mobileVoiceCallButton.setContentDescription(getString(R.string.contextmenu_voicecall) + " " + mobileLabel.getText() + " " + contactInfo.getMobileNumber());
            mobileVideoCallButton.setContentDescription(getString(R.string.contextmenu_videocall) + " " + mobileLabel.getText() + " " + contactInfo.getMobileNumber());
        }
        else {
            mobileLayout.setVisibility(View.GONE);
        }

        if (contactInfo != null && !TextUtils.isEmpty(contactInfo.getExtension())) {
            extensionLayout.setVisibility(View.VISIBLE);
            extensionText.setText(contactInfo.getExtension());
            extensionVoiceCallButton.setContentDescription(getString(R.string.contextmenu_voicecall)+ " " + extensionLabel.getText() + " " + contactInfo.getExtension());
            extensionVideoCallButton.setContentDescription(getString(R.string.contextmenu_videocall)+ " " + extensionLabel.getText() + " " + contactInfo.getExtension());
        }
        else {
            extensionLayout.setVisibility(View.GONE);
        }

        webUrlLayout.setVisibility(View.GONE);

        {
            String huntGroupName = (contactInfo != null) ? contactInfo.getHuntGroupName() : null;

            // The hunt group name shows only when the setting is on and the name is non-empty.
            if (application.getSettings().isHuntGroupNameEnabled() && !TextHelper.isEmpty(huntGroupName)) {
                hgNameView.setVisibility(View.VISIBLE);
                hgNameView.setText(huntGroupName);
            }
            else {
                hgNameView.setVisibility(View.GONE);
            }

            if (contactInfo != null && !TextHelper.isEmpty(contactInfo.getLocation())) {
                localizedNumberText.setVisibility(View.VISIBLE);
                localizedNumberText.setCompoundDrawablesWithIntrinsicBounds(DrawableTinter.getTintedDrawable(R.drawable.profile_location, R.color.SecondaryText), null, null, null);
                localizedNumberText.setText(contactInfo.getLocation());
            }
            else {
                localizedNumberText.setVisibility(View.GONE);
                // The drawable and text are cleared as well as hidden, so the next bind that has a
                // location starts from a blank view.
                localizedNumberText.setCompoundDrawables(null, null, null, null);
                localizedNumberText.setText("");
            }
        }

        if (contactInfo != null && contactInfo.canSendSms()) {
            sendSmsMmsLayout.setVisibility(View.VISIBLE);
        }
        else {
            sendSmsMmsLayout.setVisibility(View.GONE);
        }

        // Add-to-IM shows when chat is on and the entry is neither a known buddy (looked up by IM
        // address) nor a contact the roster already holds. Entries without an IM address qualify
        // too; for a room without one, onClick opens the add screen instead of adding directly.
        if (ClientCommonApplication.isChatEnabled() && contactInfo != null &&
                (TextUtils.isEmpty(contactInfo.getImAddress()) || application.getBuddyRepository().findBuddy(contactInfo.getImAddress()) == null) &&
                  !isBuddyContact(contactInfo)) {
            addToImBuddiesLayout.setVisibility(View.VISIBLE);
        }
        else {
            addToImBuddiesLayout.setVisibility(View.GONE);
        }

        Object contact = null;
        if (contactInfo != null) {
            contact = contactInfo.getContact();
        }
        if (contact instanceof Contact) {
            // The avatar URL goes into the view's tag before the load starts; a hidden or missing
            // avatar clears the tag and shows the initials placeholder instead.
            if (!contactInfo.isAvatarHidden() && contactInfo.getAvatarUrl() != null) {
                avatarView.setTag(contactInfo.getAvatarUrl());
                avatarLoader.loadAvatar(
                        contactInfo.getAvatarUrl(),
                        avatarView,
                        ContactFormatter.getInitials(contactInfo));
            }
            else {
                avatarView.setTag(null);
                AvatarPlaceholder.showDefault(
                        avatarView,
                        ContactFormatter.getInitials(contactInfo));
            }

            if (!TextUtils.isEmpty(contactInfo.getRoomAddress())) {
                roomLabel.setCompoundDrawablesWithIntrinsicBounds(null, DrawableTinter.getButtonDrawable(R.drawable.myroom_join, R.color.PrimaryButton), null, null);
                roomLabel.setText(R.string.join_room);
                roomLabel.setVisibility(View.VISIBLE);
            }
            else {
                roomLabel.setVisibility(View.GONE);
            }
        }
        else if (contact instanceof ConferenceRoom) {
            ConferenceRoom conferenceRoom = (ConferenceRoom) contact;
            String avatarLocalUri = conferenceRoom.getAvatarUri();
            avatarView.setTag(avatarLocalUri);

            // Directory rooms load through the room avatar loader and other rooms through the
            // app's normal avatar loader, both with room initials as the fallback; the local URI
            // goes into the tag either way.
            if (conferenceRoom.isDirectoryEntry()) {
                roomAvatarLoader.loadAvatar(
                        avatarLocalUri,
                        avatarView,
                        ContactFormatter.getRoomInitials(conferenceRoom));
            }
            else {
                AvatarLoader avatarLoader = ClientCommonApplication.getInstance().getAvatarLoader();
                avatarLoader.loadAvatar(
                        avatarLocalUri,
                        avatarView,
                        ContactFormatter.getRoomInitials(conferenceRoom));
            }

            // A room with a bridge address gets the 'call room' label only when calling is on;
            // BridgeIdLookupTask sets the same label again once its lookup arrives.
            if (!TextHelper.isEmpty(conferenceRoom.getBridgeAddress())) {
                if (FeatureSwitches.getInstance().isCallingEnabled()) {
                    roomLabel.setCompoundDrawablesWithIntrinsicBounds(null, DrawableTinter.getButtonDrawable(R.drawable.myroom_call, R.color.PrimaryButton), null, null);
                    roomLabel.setText(R.string.call_room);
                    roomLabel.setVisibility(View.VISIBLE);
                }
                else {
                    roomLabel.setVisibility(View.GONE);
                }
            }
            else {
                roomLabel.setVisibility(View.GONE);
            }
        }
        else if (contact instanceof CallLogEntry) {
            final CallLogEntry callLogEntry = (CallLogEntry)contact;

            // The buddy check by number runs off the UI thread and can only show the add-to-IM
            // row, never hide it; it comes after the general check above, so the row ends up shown
            // if either check says so.
            new Thread() {
                @Override
                public void run()
                {
                    String contactNumber = callLogEntry.getNumber();
                    if (ClientCommonApplication.isChatEnabled() && !TextUtils.isEmpty(contactNumber) && application.getBuddyRepository().findBuddyByNumber(contactNumber) == null) {
                        final Runnable runOnUiThread = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                addToImBuddiesLayout.setVisibility(View.VISIBLE);
                            }
                        };
                        runOnUiThread(runOnUiThread);
                    }
                }
            }.start();

            CallHistoryManager.populateAvatar((CallLogEntry) contact, avatarView);
            roomLabel.setVisibility(View.GONE);
        }

        // The favourite row mirrors the contact's flag, except for the marker-id wrapper built in
        // loadContactData, which never gets a favourite row.
        if (contact instanceof ExtendedContact) {
            ExtendedContact extendedContact = (ExtendedContact)contact;
            int contactId = extendedContact.getContactId();
            if (contactId != -10000000) {
                favoriteLayout.setVisibility(View.VISIBLE);
                if (extendedContact.isFavorite()) {
                    favoriteButton.setImageResource(R.drawable.action_contactcard_favorite_on);
                    favoriteButton.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.remove_from_favorites));
                    favoriteLabel.setText(R.string.remove_from_favorites);
                }
                else {
                    favoriteButton.setImageResource(R.drawable.action_contactcard_favorite_off);
                    favoriteButton.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.add_to_favorites));
                    favoriteLabel.setText(R.string.add_to_favorites);
                }
            }
            else {
                favoriteLayout.setVisibility(View.GONE);
            }
        }
        else {
            favoriteLayout.setVisibility(View.GONE);
        }

        if (contactInfo != null && contactInfo.getPresence() != null) {
            DrawableTinter.showPresenceStatus(contactInfo.getPresence(), statusText, 2, true);
        }
        else {
            statusText.setVisibility(View.GONE);
        }

        refreshCardViews(contactInfo);
    }

    /**
     * True only for an ExtendedContact that the roster already holds; buddies, rooms and call
     * entries give false. The model passed must not be null.
     */
    private static boolean isBuddyContact(ContactViewModel contactInfo) {
        if (contactInfo.getContact() instanceof ExtendedContact) {
            ExtendedContact contact = (ExtendedContact) contactInfo.getContact();
            return ClientCommonApplication.getInstance().getBuddyRepository().getRoster().containsContact(contact);
        }

        return false;
    }

    /**
     * Decides the add-or-view-local-contact row from one number per kind: a non-directory room's
     * number, a call entry's number or a contact's primary number. Directory rooms and buddies
     * give no number, so the row is hidden for them.
     */
    private void refreshCardViews(final ContactViewModel contactInfo) {
        Object contact = null;
        if (contactInfo != null) {
            contact = contactInfo.getContact();
        }

        String number = null;
        if (contact instanceof ConferenceRoom && !((ConferenceRoom) contact).isDirectoryEntry()) {
            number = ((ConferenceRoom) contact).getNumber();
        }
        else if (contact instanceof CallLogEntry) {
            number = ((CallLogEntry)contact).getNumber();
        }
        else if (contact instanceof ExtendedContact) {
            number = ((ExtendedContact) contact).getPrimaryNumber();
        }

        // The number must pass PhoneNumberUtils.isGlobalPhoneNumber, so a value with letters or
        // '@' hides the row; when a device contact already has the number, the button and label
        // switch to viewing that contact.
        if (!TextUtils.isEmpty(number) && PhoneNumberUtils.isGlobalPhoneNumber(number)) {
            addToContactsLayout.setVisibility(View.VISIBLE);
            if (ContactActions.findLocalContact(getActivity(), number) != null) {
                addToContactsButton.setImageResource(R.drawable.contactcard_view_in_local);
                addToContactsLabel.setText(R.string.btn_view_local_contact);
            }
            else {
                addToContactsButton.setImageResource(R.drawable.contactcard_add_android_contact);
                addToContactsLabel.setText(R.string.btn_search_addcontact);
            }
        }
        else {
            addToContactsLayout.setVisibility(View.GONE);
        }
    }

    private void hideVideoButtons() {
        confVideoCallButton.setVisibility(View.GONE);
        homeVideoCallButton.setVisibility(View.GONE);
        workVideoCallButton.setVisibility(View.GONE);
        mobileVideoCallButton.setVisibility(View.GONE);
        extensionVideoCallButton.setVisibility(View.GONE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            clearViewFocus();
            hideSoftInput();
        }
        else {
            if (contactInfo != null)
                bindContact(contactInfo);
        }
    }

    /**
     * Handles every button except the plain row call buttons, branching first on the entry's kind.
     * Rooms and call entries have their own branches that return early, and contacts and buddies
     * share the last branch. With no model the click is ignored.
     */
    @Override
    public void onClick(View view) {
        Logger.methodStarted(logTag, "onClick()#started   view=" + view);

        final ClientCommonApplication application = ClientCommonApplication.getInstance();

        if (contactInfo == null) {
            return;
        }

        Object contact = contactInfo.getContact();

        if (contact instanceof ConferenceRoom) {
            ConferenceRoom conferenceRoom = (ConferenceRoom) contact;
            // Collects each non-empty room number in the order work, extension, mobile, and for
            // directory entries also the getBestNumber result, then passes them with the room's
            // display name to ShareHelper.
            if (view == smsButton) {
                ArrayList<String> addresses = new ArrayList<String>();
                if (!TextUtils.isEmpty(conferenceRoom.getWorkNumber())) {
                    addresses.add(conferenceRoom.getWorkNumber());
                }
                if (!TextUtils.isEmpty(conferenceRoom.getExtension())) {
                    addresses.add(conferenceRoom.getExtension());
                }
                if (!TextUtils.isEmpty(conferenceRoom.getMobileNumber())) {
                    addresses.add(conferenceRoom.getMobileNumber());
                }

                if (conferenceRoom.isDirectoryEntry()) {
                    final String number = getBestNumber(conferenceRoom);
                    if (!TextUtils.isEmpty(number)) {
                        addresses.add(number);
                    }
                }

                ShareHelper.sendSms(getActivity(), addresses, ContactFormatter.getDisplayName(conferenceRoom));
            }
            else if (view == addToContactsButton) {
                ContactActions.addToLocalContacts(getActivity(), conferenceRoom.getNumber(), ContactFormatter.getDisplayName(conferenceRoom), conferenceRoom.getEmail());
            }
            else if (view == addToImBuddiesButton) {
                String address = conferenceRoom.getImAddress();
                if (!TextUtils.isEmpty(address)) {
                    // Already a buddy: shows the 'exists' toast. The format with the address is
                    // tried first, and if formatting throws the plain string is used.
                    if (application.getBuddyRepository().findBuddy(address) != null) {
                        String message;
                        try {
                            message = getString(R.string.search_exists, address);
                        } catch (Exception e) {
                            message = getString(R.string.search_exists);
                        }
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        if (ClientCommonApplication.isChatEnabled()) {
                            // Complete a bare user name with the domain and make sure they aren't adding themselves.
                            if (address.indexOf('@') <= 0) {
                                String uriFallback = application.getSettings().getImUri();
                                String accountFallback = application.getSettings().getImDomain();

                                // The domain is the part after '@' in the user's IM URI; if that
                                // URI is empty or has no '@', the configured IM domain is used
                                // instead. The indexOf('@') <= 0 test above also catches an
                                // address that starts with '@'.
                                if ((TextUtils.isEmpty(uriFallback)) || (uriFallback.indexOf('@') < 0)) {
                                    uriFallback = accountFallback;
                                }
                                else {
                                    uriFallback = uriFallback.substring(uriFallback.indexOf('@') + 1);
                                }

                                address = getString(R.string.uri, address, uriFallback);
                            }

                            String userName = application.getSettings().getImUri();
                            if (address.equalsIgnoreCase(userName)) {
                                Toast.makeText(appContext, getString(R.string.contactownerremind), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        else {
                            // With chat off, both the address and the user name go through
                            // AddressHelper.normalize before the case-insensitive self check.
                            address = AddressHelper.normalize(address);

                            String userName = application.getSettings().getUserName();
                            userName = AddressHelper.normalize(userName);
                            if (address.equalsIgnoreCase(userName)) {
                                Toast.makeText(appContext, getString(R.string.contactownerremind), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }

                        ContactRoster roster = ClientCommonApplication.getInstance().getBuddyRepository().getRoster();
                        // Adding goes through AddContactTask only when the roster's address book
                        // is available; otherwise an address-book error message is shown and
                        // nothing is added. The task gets this fragment as its listener.
                        if (roster.isAddressBookAvailable()) {
                            addContactTask = new AddContactTask(getActivity(), address, conferenceRoom.getDisplayName());
                            addContactTask.setListener(this);
                            addContactTask.execute();
                        }
                        else {
                            MessageHelper.showMessage(ClientCommonApplication.getInstance(), ClientCommonApplication.getInstance().getString(R.string.address_book_schema_error));
                        }
                    }
                }
                else {
                    // A room without an IM address opens the add-contact screen prefilled with its
                    // name and with the first non-empty of work, extension, mobile and directory
                    // number, or an empty number when it has none.
                    Intent intent = new Intent(getActivity(), ContactAddActivity.class);
                    intent.putExtra(ContactAddExtras.EXTRA_MODE, ContactAddExtras.MODE_ADD);
                    String number = "";
                    if (!TextUtils.isEmpty(conferenceRoom.getWorkNumber())) {
                        number = conferenceRoom.getWorkNumber();
                    }
                    else if (!TextUtils.isEmpty(conferenceRoom.getExtension())) {
                        number = conferenceRoom.getExtension();
                    }
                    else if (!TextUtils.isEmpty(conferenceRoom.getMobileNumber())) {
                        number = conferenceRoom.getMobileNumber();
                    }
                    else if (conferenceRoom.getDirectoryNumber() != null && !TextUtils.isEmpty(conferenceRoom.getDirectoryNumber().getValue())) {
                        number = conferenceRoom.getDirectoryNumber().getValue();
                    }

                    intent.putExtra("extra_number", number);
                    intent.putExtra("extra_name", conferenceRoom.getDisplayName());
                    startActivity(intent);
                }
            }
            else if (view == chatButton || view == chatLabel) {
                String address = conferenceRoom.getImAddress();

                // Same domain completion as the add path, with the test inverted: a usable IM URI
                // lends its domain, otherwise the account's IM domain is used.
                if (address.indexOf('@') <= 0) {
                    String uriFallback = application.getSettings().getImUri();
                    String accountFallback = application.getSettings().getImDomain();

                    if ((!TextUtils.isEmpty(uriFallback)) && (uriFallback.indexOf('@') >= 0)) {
                        uriFallback = uriFallback.substring(uriFallback.indexOf('@') + 1);
                        address = getString(R.string.uri, address, uriFallback);
                    }
                    else {
                        address = getString(R.string.uri, address, accountFallback);
                    }
                }

                Buddy buddy = application.getBuddyRepository().findBuddy(address);
                // A room address with no known buddy gets a fresh Buddy from createBuddy so a chat
                // can still start; the chat opens only when the activity is a ChatHost.
                if (buddy == null) {
                    buddy = BuddyRepository.createBuddy(address);
                }

                ChatTarget chatTarget = ChatManager.getInstance().getChatTarget(buddy);
                if (chatTarget != null) {
                    Activity activity = getActivity();
                    if (activity instanceof ChatHost) {
                        ChatHost chatHost = (ChatHost)activity;
                        chatHost.openChat(chatTarget);
                    }
                }
            }
            else if (view == myRoomVoiceCallButton || view == roomLabel) {
                // Builds a bridge call request. The number found by BridgeIdLookupTask
                // (lastNumber) is used only when it differs from the bridge address; otherwise a
                // SIP URI is built from the bridge address and room id.
                Activity activity = getActivity();
                CallRequest callRequest = new CallRequest();
                callRequest.setOrigin("UVS");
                callRequest.setBridgeAddress(conferenceRoom.getBridgeAddress());
                callRequest.setBridgeId(conferenceRoom.getBridgeId());
                if (conferenceRoom.getBridgeAddress() != null) {
                    if (!conferenceRoom.getBridgeAddress().equals(lastNumber)) {
                        callRequest.setNumber(lastNumber);
                    }
                }
                CallHelper callHelper = new CallHelper(activity);

                // SIP URI form: 'sip:', the user part of the bridge address, ';roomid=' and the
                // bridge id, then the '@domain' part if any; e.g. bridge name@domain with id 7
                // gives sip:name;roomid=7@domain, and a bridge with no '@' gives
                // sip:name;roomid=7.
                if (TextHelper.isEmpty(callRequest.getNumber())) {
                    String number = conferenceRoom.getBridgeAddress();
                    String bridgeId = conferenceRoom.getBridgeId();
                    StringBuffer sb = new StringBuffer();
                    sb.append("sip:");
                    if (!TextUtils.isEmpty(number)) {
                        if (number.contains("@")) {
                            sb.append(number.substring(0, number.indexOf("@")));
                        }
                        else {
                            sb.append(number);
                        }
                    }
                    sb.append(";").append("roomid").append("=");
                    sb.append(bridgeId);
                    if (!TextUtils.isEmpty(number) && number.contains("@")) {
                        sb.append(number.substring(number.indexOf("@")));
                    }

                    callHelper.makeVoiceCallToURL(sb.toString(), callRequest);
                }
                else {
                    // With a looked-up number the call goes through makeVoiceCall using the
                    // request's dial string.
                    callHelper.makeVoiceCall(callRequest.getDialString(), callRequest);
                }
            }
            return;
        }
        else if (contact instanceof CallLogEntry) {
            CallLogEntry callLogEntry = (CallLogEntry)contact;

            // Call history entries support SMS to their number, adding that number to device
            // contacts, and opening the add-contact screen prefilled with number and name; other
            // buttons do nothing for them.
            if (view == smsButton) {
                ShareHelper.sendSmsTo(getActivity(), callLogEntry.getNumber());
            }
            else if (view == addToContactsButton) {
                ContactActions.addToLocalContacts(getActivity(), callLogEntry.getNumber(), ContactFormatter.getDisplayName(contactInfo), null);
            }
            else if (view == addToImBuddiesButton) {
                Intent intent = new Intent(getActivity(), ContactAddActivity.class);
                intent.putExtra(ContactAddExtras.EXTRA_MODE, ContactAddExtras.MODE_ADD);

                intent.putExtra("extra_number", callLogEntry.getNumber());
                intent.putExtra("extra_name", callLogEntry.getName());
                startActivity(intent);
            }
            return;
        }
        else {
            // Contacts and buddies: 'number' holds an IM address here, either the contact's first
            // one or the buddy's own, and is null when there is none, which disables the chat,
            // add-to-IM and room-join branches.
            String number = null;
            boolean isContact = contact instanceof ExtendedContact;

            if (isContact) {
                List<String> addresses = ((ExtendedContact) contact).getImAddresses();
                if (!addresses.isEmpty()) {
                    number = addresses.get(0);
                }
            }
            else if (contact instanceof Buddy) {
                number = ((Buddy)contact).getImAddress();
            }

            if (number != null && (view == chatButton || view == chatLabel)) {
                Logger.debug(logTag, "onClick()#btnchat");
                Logger.info(logTag, "Here we start initializing the XMPP chat window");

                // For a roster contact, an existing buddy with that address is preferred;
                // otherwise one is built from the contact.
                if (isContact) {
                    Buddy buddy = application.getBuddyRepository().findBuddy(number);
                    if (buddy == null) {
                        buddy = BuddyRepository.createBuddyFromContact((ExtendedContact) contact);
                    }
                    openChat(buddy);
                }
                else {
                    openChat((Buddy)contact);
                }
                return;
            }
            else if (number != null && view == addToImBuddiesButton) {
                if (application.getBuddyRepository().findBuddy(number) != null) {
                    String message;
                    try {
                        message = getString(R.string.search_exists, number);
                    } catch (Exception e) {
                        message = getString(R.string.search_exists);
                    }
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    return;
                }
                else {
                    // The self check compares the IM address with the user's IM URI, ignoring
                    // case.
                    String userName = application.getSettings().getImUri();
                    if (number.equalsIgnoreCase(userName)) {
                        Toast.makeText(appContext, getString(R.string.contactownerremind), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // A plain buddy goes through AddContactTask when the address book is
                    // available. A roster contact becomes a buddy that is passed straight to the
                    // chat service. A buddy without an address book gets the error message.
                    if (contact instanceof Buddy && ClientCommonApplication.getInstance().getBuddyRepository().getRoster().isAddressBookAvailable()) {
                        addContactTask = new AddContactTask(getActivity(), number, null);
                        addContactTask.execute();
                    }
                    else if (isContact) {
                        Buddy buddy = BuddyRepository.createBuddyFromContact((ExtendedContact)contact);
                        ClientCommonApplication.getInstance().getChatService().addBuddy(buddy);
                    }
                    else {
                        MessageHelper.showMessage(ClientCommonApplication.getInstance(), ClientCommonApplication.getInstance().getString(R.string.address_book_schema_error));
                    }
                }
            }
            else if (view == addToContactsButton) {
                // Adds a roster contact's primary number, display name and email to the device
                // contacts; for buddies this button does nothing.
                if (isContact) {
                    ExtendedContact c = (ExtendedContact)contact;
                    ContactActions.addToLocalContacts(getActivity(), c.getPrimaryNumber(), ContactFormatter.getDisplayName(c), c.getEmail());
                }

            }
            else if (number != null && view == roomLabel) {
                // Joining needs a live connection; for a roster contact the room address comes
                // from the buddy found by its first IM address.
                if (ClientCommonApplication.getInstance().isConnected()) {
                    Buddy buddy;
                    if (isContact) {
                        buddy = application.getBuddyRepository().findBuddy(number);
                    }
                    else {
                        buddy = (Buddy)contact;
                    }
                    application.getChatService().joinRoom(buddy.getRoomAddress());
                }
                else {
                    Toast.makeText(appContext, R.string.connectionlost, Toast.LENGTH_SHORT).show();
                }
            } else if (view == smsButton) {
                // A roster contact sends to every one of its numbers; a buddy sends only to its
                // phone number, and only when AddressHelper.extractNumber finds something in it.
                final ArrayList<String> addresses = new ArrayList<String>();
                Contact c = (Contact)contact;
                final String name = ContactFormatter.getContactName(c);
                if (isContact) {
                    for(ExtendedContactNumber detail : ((ExtendedContact)contact).getAllNumbers()) {
                        addresses.add(detail.getNumber());
                    }
                }
                else {
                    if (!TextUtils.isEmpty(c.getPhoneNumber()) && !TextUtils.isEmpty(AddressHelper.extractNumber(c.getPhoneNumber()))) {
                        addresses.add(c.getPhoneNumber());
                    }
                }

                ShareHelper.sendSms(getActivity(), addresses, name);
            }
            else if (view == statusMessage) {
                // Opens the expanded status screen with the name and status text currently
                // displayed.
                if (!TextUtils.isEmpty(statusMessage.getText())) {
                    Intent intent = new Intent(getActivity(), ExpandedIMStatusActivity.class);
                    intent.putExtra("extra_contact_name", localContextNameText.getText());
                    intent.putExtra("extra_contact_status", statusMessage.getText());
                    startActivity(intent);
                }
            }
            else if (view == favoriteButton) {
                // The contact's favourite flag is flipped first and the favourite store updated to
                // match. Then the menu is refreshed, the store saved through the chat service,
                // listeners notified and the model re-resolved. Offline, only a toast appears, and
                // for buddies nothing happens.
                if (application.isConnected() && isContact) {
                    ExtendedContact target = (ExtendedContact)contact;
                    final ContactRoster roster = application.getBuddyRepository().getRoster();
                    FavoriteStore store = roster.getFavoriteStore();

                    final boolean favorite = target.isFavorite();
                    target.setFavorite(!favorite);

                    if (favorite) {
                        store.removeFavorite(target);
                    }
                    else {
                        store.addFavorite(target);
                    }
                    refreshMenu();
                    application.getChatService().saveFavorites(store, roster);
                    application.getBuddyRepository().notifyChanged();

                    syncContactInfo();
                }
                else if (!application.isConnected()) {
                    Toast.makeText(getActivity(), getString(R.string.connectionlost), Toast.LENGTH_SHORT).show();
                }
            }
        }

        Logger.methodFinished(logTag, "onClick()#finished");
    }

    /**
    * Shows a chat screen for the specified chat target
    *
    * @param chatTarget chat target object where the chat takes place <code>ChatTarget</code>
     */
    private void showChatScreen(ChatTarget chatTarget) {

        if (chatTarget != null) {
            // Navigate to chat screen
            Activity activity = getActivity();
            // The chat opens only when the hosting activity is a ChatHost; otherwise, or with a
            // null target, nothing happens.
            if (activity instanceof ChatHost) {
                ChatHost chatHost = (ChatHost)activity;
                chatHost.openChat(chatTarget);
            }
        }
    }

    private void openChat(Buddy buddy) {
        ChatManager chatManager = ChatManager.getInstance();
        ChatTarget chatTarget = chatManager.getChatTarget(buddy);
        showChatScreen(chatTarget);
    }

    /**
     * Invalidates the activity menu for the action-bar case, and also runs onPrepareOptionsMenu
     * directly on the toolbar's own menu, which the activity-level invalidate does not prepare.
     */
    @Override
    public final void refreshMenu() {
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }

        if (toolbar != null) {
            onPrepareOptionsMenu(toolbar.getMenu());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflated only with an action bar; on the toolbar path onCreateView already inflated the
        // same menu.
        if (ClientCommonApplication.getInstance().hasActionBar()) {
            inflater.inflate(R.menu.contactcard, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    /**
     * Items are looked up by id and null-checked, so the same method serves the activity menu and
     * the toolbar menu.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem editItem = menu.findItem(R.id.edit);
        final MenuItem subscribeItem = menu.findItem(R.id.subscribe);
        final MenuItem removeItem = menu.findItem(R.id.remove);

        Object contact = null;
        if (contactInfo != null) {
            contact = contactInfo.getContact();
        }

        // Rooms, call entries and no entry hide edit and subscribe. Remove is hidden for rooms and
        // for no entry, but stays as the menu has it for call entries, whose removal
        // onOptionsItemSelected hands to contactRemoveListener.
        if (contact == null || contact instanceof ConferenceRoom || contact instanceof CallLogEntry) {
            if (editItem != null)
                editItem.setVisible(false);
            if (subscribeItem != null)
                subscribeItem.setVisible(false);
            if (contact == null) {
                if (removeItem != null) {
                    removeItem.setVisible(false);
                }
            }
            else if (contact instanceof ConferenceRoom) {
                if (removeItem != null) {
                    removeItem.setVisible(false);
                }
            }
            return;
        }

        // The subscribe title follows the buddy's subscription state. For a roster contact it
        // follows the buddy found by the first IM address, and a missing buddy counts as
        // unsubscribed. Contacts with no IM address or with the marker id hide the item.
        if (FeatureSwitches.getInstance().isPresenceEnabled()) {
            if (contact instanceof Buddy) {
                if (subscribeItem != null) {
                    if (((Buddy)contact).isUnsubscribed()) {
                        subscribeItem.setTitle(R.string.contextmenu_subscribe);
                    }
                    else {
                        subscribeItem.setTitle(R.string.contextmenu_unsubscribe);
                    }
                }
            } else if (contact instanceof ExtendedContact && subscribeItem != null) {
                ExtendedContact extendedContact = (ExtendedContact)contact;
                List<String> contactNumbers = extendedContact.getImAddresses();
                if (contactNumbers.size() > 0 && extendedContact.getContactId() != -10000000) {
                    subscribeItem.setVisible(true);
                    Buddy buddy = ClientCommonApplication.getInstance().getBuddyRepository().findBuddy(contactNumbers.get(0));
                    if (buddy == null || buddy.isUnsubscribed()) {
                        subscribeItem.setTitle(R.string.contextmenu_subscribe);
                    }
                    else {
                        subscribeItem.setTitle(R.string.contextmenu_unsubscribe);
                    }
                }
                else {
                    subscribeItem.setVisible(false);
                }
            }

        }
        // Edit and remove need a roster contact with a positive id, which rules out buddies and
        // the marker-id wrapper.
        if ((contact instanceof ExtendedContact) && (((ExtendedContact) contact).getContactId() > 0)) {
            if (editItem != null) {
                editItem.setVisible(true);
                editItem.setTitle(R.string.edit);
            }

            if (removeItem != null) {
                removeItem.setVisible(true);
                removeItem.setTitle(R.string.remove);
            }
        }
        else {
            if (editItem != null)
                editItem.setVisible(false);

            if (removeItem != null) {
                removeItem.setVisible(false);
            }
        }
    }

    /**
     * Handles subscribe, remove and edit. Each needs a connection, except removing a call entry;
     * without one the method shows the 'connection lost' toast and returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.methodStarted(logTag, "onOptionsItemSelected()#started   item=" + item);

        super.onOptionsItemSelected(item);

        Object contact = null;
        if (contactInfo != null) {
            contact = contactInfo.getContact();
        }

        if (item.getItemId() == R.id.subscribe) {
            if (!ClientCommonApplication.getInstance().isConnected()) {
                Toast.makeText(getActivity(), getString(R.string.connectionlost), Toast.LENGTH_SHORT).show();
                return false;
            }

            // Subscribe toggles. An unsubscribed buddy is subscribed and any other buddy
            // unsubscribed. For a roster contact the first IM address decides, and a missing buddy
            // counts as unsubscribed.
            if (contact instanceof Buddy) {
                Buddy buddy = (Buddy)contact;
                if (buddy.isUnsubscribed()) {
                    ClientCommonApplication.getInstance().getChatService().subscribe(buddy.getImAddress());
                }
                else {
                    ClientCommonApplication.getInstance().getChatService().unsubscribe(buddy.getImAddress());
                }
            }
            else if (contact instanceof ExtendedContact) {
                List<String> contactNumbers = ((ExtendedContact)contact).getImAddresses();
                if (contactNumbers.size() > 0) {
                    String address = contactNumbers.get(0);
                    Buddy buddy = ClientCommonApplication.getInstance().getBuddyRepository().findBuddy(address);
                    if (buddy != null && !buddy.isUnsubscribed()) {
                        ClientCommonApplication.getInstance().getChatService().unsubscribe(address);
                    }
                    else {
                        ClientCommonApplication.getInstance().getChatService().subscribe(address);
                    }
                }
            }
        }


        // handle item selection
        if (item.getItemId() == R.id.remove) {
            // Call entries are removed through the listener and the screen goes back, with no
            // connection check and no confirmation.
            if (contact instanceof CallLogEntry) {
                if (contactRemoveListener != null) {
                    contactRemoveListener.onCallLogEntryRemoved((CallLogEntry)contact);
                }

                FragmentActivity activity = getActivity();
                if (!isDetached() && activity != null && !activity.isFinishing()) {
                    activity.onBackPressed();
                }
                return true;
            }

            // Other entries are removed only after the user confirms; RemoveContactTask then runs
            // with the entry cast to Contact.
            if (ClientCommonApplication.getInstance().isConnected()) {
                final Object target = contact;
                new ConfirmDialogBuilder(getActivity())
                        .setMessage(R.string.deletecontactremind)
                        .setTitle(R.string.contact_delete)
                        .setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                new RemoveContactTask((Contact) target).execute();
                            }
                        })
                        .setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            }
            else {
                Toast.makeText(getActivity(), getString(R.string.connectionlost), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        else if (item.getItemId() == R.id.edit) {
            if (!ClientCommonApplication.getInstance().isConnected()) {
                Toast.makeText(getActivity(), getString(R.string.connectionlost), Toast.LENGTH_SHORT).show();
                return false;
            }

            Intent intent = new Intent(appContext, ContactAddActivity.class);
            intent.putExtra(ContactAddExtras.EXTRA_MODE, ContactAddExtras.MODE_EDIT);
            // Opens the add-contact screen in edit mode for this contact id; the menu shows edit
            // only for roster contacts with a positive id.
            intent.putExtra("extra_contact_id", ((ExtendedContact)contact).getContactId());
            startActivity(intent);
        }
        else {
            return false;
        }

        return true;
    }

    /**
     * Both buddy callbacks go through refreshIfMatches, so only an update for the address on show
     * re-resolves the model.
     */
    @Override
    public final synchronized void onPresenceUpdated(Buddy buddy) {
        refreshIfMatches(buddy.getImAddress());
    }

    @Override
    public final void onBuddyUpdated(ExtendedContact contact) {
        if (!contact.getImAddresses().isEmpty()) {
            refreshIfMatches(contact.getImAddresses().get(0));
        }
    }

    /**
     * A roster contact matches on its first IM address and a buddy on its own IM address; rooms
     * and call entries never match.
     */
    private void refreshIfMatches(String number) {
        if (contactInfo == null) {
            return;
        }

        Object contact = contactInfo.getContact();
        boolean contactMatch = false, buddyMatch = false;
        if (contact instanceof ExtendedContact) {
            ExtendedContact extendedContact = (ExtendedContact)contact;
            if (!extendedContact.getImAddresses().isEmpty()) {
                contactMatch = extendedContact.getImAddresses().get(0).equals(number);
            }
        }
        if (contact instanceof Buddy) {
            buddyMatch = number.equals(((Buddy)contact).getImAddress());
        }
        if (contactMatch || buddyMatch) {
            syncContactInfo();
        }
    }

    /**
     * Swaps the model's object for the current one from the buddy repository, then posts
     * loadContactData to the handler, where it runs only while the fragment still has an activity
     * and is attached. Only Contact entries are handled; rooms and call entries return before any
     * rebind.
     */
    private void syncContactInfo() {
        Logger.methodStarted(logTag, "syncContactInfo()#started");

        if (contactInfo == null) {
            return;
        }

        Object contact = contactInfo.getContact();
        if (!(contact instanceof Contact)) {
            return;
        }

        Contact c = (Contact)contact;
        Contact newContact = null;
        BuddyRepository localContactStore = ClientCommonApplication.getInstance().getBuddyRepository();
        // The marker-id wrapper is looked up again as a buddy by its first IM address, so once the
        // roster holds a contact for that address the card switches to it.
        if (c.getContactId() == -10000000) {
            c = BuddyRepository.createBuddy(((ExtendedContact)c).getImAddresses().get(0));
        }

        // A buddy lookup prefers the first roster contact with that IM address and falls back to
        // the repository's buddy; a roster contact is looked up by id. When nothing is found the
        // model keeps its current object.
        if (c instanceof Buddy) {
            ArrayList<ExtendedContact> buddyContact = localContactStore.getRoster().findContactsByImAddress(((Buddy)c).getImAddress());
            if (buddyContact != null && !buddyContact.isEmpty()) {
                newContact = buddyContact.get(0);
            }
            else {
                newContact = localContactStore.findBuddy(((Buddy)c).getImAddress());
            }
        }
        else if (c instanceof ExtendedContact) {
            newContact = localContactStore.getRoster().findContactById(((ExtendedContact)c).getContactId());
        }

        if (newContact != null) {
            contactInfo.setContact(newContact);
        }

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Logger.methodStarted(logTag, "syncContactInfo()#run()#started");
                FragmentActivity activity = getActivity();
                if (activity != null && !isDetached()) {
                    loadContactData();
                    Logger.methodFinished(logTag, "syncContactInfo()#run()#finished");
                }
            }
        });

        Logger.methodFinished(logTag, "onContactDataChanged()#finished");
    }

    /**
     * Removes a buddy or roster contact in the background, with a progress dialog before and
     * either a failure toast or a host notification after. The dialog is kept in the fragment's
     * progressDialog field so onDestroy can dismiss it as well.
     */
    protected final class RemoveContactTask extends AsyncTask<Void, Void, Boolean> {
        private Contact removedContact;

        public RemoveContactTask(Contact contactToRemove)
        {
            removedContact = contactToRemove;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            FragmentActivity activity = getActivity();
            // The dialog is shown only while the fragment has an activity and is attached; without
            // them the task still runs, and removeContact returns false.
            if (activity != null && !isDetached()) {
                String message = getString(R.string.processing);
                progressDialog = ProgressDialog.show(getActivity(), "", message, true);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return removeContact();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dismissProgressDialog();
            if (!isDetached()) {
                // A false result, including the early return when the fragment lost its activity,
                // shows the failure toast. Success prepares for exit and tells the host, which closes
                // the card if it still shows the removed contact.
                if (!result) {
                    Toast.makeText(appContext, R.string.removecontactfailure, Toast.LENGTH_SHORT).show();
                }
                else {
                    prepareForExit();
                    FragmentActivity activity = getActivity();
                    // The host activity has to implement ContactDetailListener, since the cast
                    // here is unchecked.
                    if (activity != null)
                        ((ContactDetailListener) activity).onContactRemoved(removedContact);
                }
            }
        }

        /**
         * Returns false only when the fragment has no activity or is detached at the start; every
         * other path returns true, whatever the store calls did.
         */
        private Boolean removeContact()
        {
            if (getActivity() == null || isDetached()) {
                return Boolean.FALSE;
            }

            ClientCommonApplication application = ClientCommonApplication.getInstance();
            BuddyRepository contactStore = application.getBuddyRepository();
            // A buddy is removed from the repository and its chat closed; the roster is not
            // touched for it.
            if (removedContact instanceof Buddy) {
                getActivity();
                contactStore.removeBuddy(((Buddy)removedContact).getImAddress());

                ChatManager.getInstance().closeChat(((Buddy)removedContact).getImAddress());
            }
            else if (removedContact instanceof ExtendedContact) {
                ExtendedContact extendedContact = (ExtendedContact)removedContact;
                // For a roster contact with an IM address, the buddy is removed and its chat
                // closed first, and then the loop below polls for the buddy to vanish before the
                // roster entry is deleted.
                if (!extendedContact.getImAddresses().isEmpty()) {
                    String number = extendedContact.getImAddresses().get(0);
                    getActivity();
                    contactStore.removeBuddy(number);

                    ChatManager.getInstance().closeChat(number);

                    // Wait up to a minute for the buddy to disappear from the repository
                    for (int waited = 0; contactStore.findBuddy(number) != null && waited < 60000; waited += 5000) {
                        try {
                            // Polls every 5 s for at most 12 rounds: a buddy that never disappears
                            // holds this background thread for 60 s, after which the roster
                            // deletion goes ahead anyway. Interruptions are swallowed and the loop
                            // continues.
                            Thread.sleep(5000L);
                        }
                        catch (InterruptedException ex) {

                        }
                    }
                }
                // The entry is removed from the local roster, then deleted through the chat
                // service, and repository listeners are notified last.
                ContactRoster xmppContactsStore = contactStore.getRoster();
                xmppContactsStore.removeContact(extendedContact);
                application.getChatService().deleteContact(extendedContact, contactStore.getRoster());
                contactStore.notifyChanged();
            }

            return Boolean.TRUE;
        }
    }

    /**
     * Checks isShowing, so whichever of onPostExecute and onDestroy calls it second does nothing.
     */
    private void dismissProgressDialog()
    {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Undoes the listener registration from onCreateView, dismisses any progress dialog and
     * releases the last add task before the base teardown.
     */
    @Override
    public void onDestroy()
    {
        ClientCommonApplication.getInstance().getBuddyRepository().removePresenceListener((PresenceListener)this);
        ClientCommonApplication.getInstance().getBuddyRepository().removeBuddyListListener((BuddyListListener)this);
        dismissProgressDialog();
        if (addContactTask != null) {
            addContactTask.release();
        }

        super.onDestroy();
    }

    /**
     * Only the second data-changed callback re-resolves the model.
     */
    @Override
    public final void onContactDataChanged() { /* Does Nothing */ }

    @Override
    public final void onContactDataChanged2()
    {
        syncContactInfo();
    }

    /**
     * Repeats the login check from onCreate, sets every row and action label from resources, then
     * rebinds and requests fresh directory data. The labels come first so the content descriptions
     * built during the bind use them.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!ClientCommonApplication.getInstance().isLoggedIn()
            && !LoginState.isLoginPending()) {
            getActivity().finish();
            return;
        }

        callLabel.setText(R.string.text_call);
        chatLabel.setText(R.string.chat);
        workPhoneLabel.setText(R.string.work_phone);
        extensionLabel.setText(R.string.work_extension);
        mobileLabel.setText(R.string.mobile_phone);
        homePhoneLabel.setText(R.string.personal_phone);
        confPhoneLabel.setText(R.string.dial_in_number);
        confPin1Label.setText(R.string.pre_bridge_conf_id);
        confPin2Label.setText(R.string.pre_bridge_security_pin);
        imAddressLabel.setText(R.string.im_address);
        addToImBuddiesLabel.setText(R.string.btn_search_add_to_contacts);
        sendSmsLabel.setText(R.string.send_personal_sms);
        webUrlLabel.setText(R.string.web_url);
        myRoomLabel.setText(R.string.my_room);

        loadContactData();
        refreshRemoteContact();

        if (toolbar != null) {
            ToastHelper.show(getActivity(), getView(), toolbar.getTitle());
        }
    }

    /**
     * For roster contacts, with XSI and contact sync both on, a thread copies the contact, merges
     * in directory data looked up by its first IM address, and when the merge reports a change and
     * the address book is available, swaps the copy into the model and rebinds on the UI thread.
     * Other entries, or a failed or empty lookup, leave the card unchanged.
     */
    private void refreshRemoteContact() {
        Object contact = null;
        if (contactInfo != null) {
            contact = contactInfo.getContact();
        }

        if (contact instanceof ExtendedContact &&
                ClientCommonApplication.getInstance().getSettings().isXsiEnabled() &&
                ClientCommonApplication.getInstance().getSettings().isContactSyncEnabled()) {
            final Object finalContact = contact;
            new Thread () {
                @Override
                public void run() {
                    ExtendedContact c = (ExtendedContact)finalContact;
                    // The merge works on this copy, and the original contact is never passed to
                    // it; only the first IM address and the first number of each type are carried
                    // over.
                    final ExtendedContact newContact = new ExtendedContact();
                    newContact.setContactId(c.getContactId());
                    newContact.setNickname(c.getNickname());
                    newContact.setFavorite(c.isFavorite());
                    newContact.setGroupName(c.getGroupName());
                    newContact.setFirstName(c.getFirstName());
                    newContact.setLastName(c.getLastName());
                    newContact.setBirthday(c.getBirthday());
                    newContact.setEmail(c.getEmail());
                    newContact.setCompany(c.getCompany());
                    newContact.setDepartment(c.getDepartment());
                    newContact.setJobTitle(c.getJobTitle());
                    newContact.setStreet(c.getStreet());
                    newContact.setCity(c.getCity());
                    newContact.setRegion(c.getRegion());
                    newContact.setCountry(c.getCountry());
                    newContact.setPostalCode(c.getPostalCode());
                    newContact.setHomepage(c.getHomepage());
                    if (!c.getImAddresses().isEmpty()) {
                        newContact.addImAddress(c.getImAddresses().get(0));
                    }

                    // Copy the first number of each type into the new contact.
                    newContact.setFirstName(c.getFirstName());
                    newContact.setLastName(c.getLastName());

                    if (!c.getWorkNumbers().isEmpty()) {
                        newContact.setWorkNumber(c.getWorkNumbers().get(0));
                    }
                    if (!c.getMobileNumbers().isEmpty()) {
                        newContact.setMobileNumber(c.getMobileNumbers().get(0));
                    }
                    if (!c.getHomeNumbers().isEmpty()) {
                        newContact.setHomeNumber(c.getHomeNumbers().get(0));
                    }
                    if (!c.getExtensionNumbers().isEmpty()) {
                        newContact.setExtensionNumber(c.getExtensionNumbers().get(0));
                    }
                    if (!c.getOtherNumbers().isEmpty()) {
                        newContact.setOtherNumber(c.getOtherNumbers().get(0));
                    }
                    if (!c.getConferenceNumbers().isEmpty()) {
                        newContact.setConferenceNumber(c.getConferenceNumbers().get(0));
                    }

                    boolean updated = false;
                    ClientCommonApplication application = ClientCommonApplication.getInstance();
                    XsiClient xsiClient = application.getXsiClient();
                    if (!newContact.getImAddresses().isEmpty()) {
                        try {
                            // An XsiException leaves updated false, so a failed lookup changes
                            // nothing on the card.
                            updated = ContactFormatter.mergeDirectoryData(false, newContact, xsiClient.lookupContact(newContact.getImAddresses().get(0)));
                        }
                        catch (XsiException ex) {

                        }
                    }

                    if (updated && application.getBuddyRepository().getRoster().isAddressBookAvailable()) {
                        // The rebind is posted only while the fragment is attached and its
                        // activity is alive and not finishing.
                        if (!isDetached() && getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run() {

                                    if (contactInfo != null) {
                                        contactInfo.setContact(newContact);
                                    }
                                    updateControlsForCall();
                                    bindContactViews(contactInfo);
                                    if (toolbar != null) {
                                        ToastHelper.show(getActivity(), getView(), toolbar.getTitle());
                                    }
                                }
                            });
                        }

                    }
                }
            }.start();
        }
    }


    @Override
    protected final View getFocusPoolView() {
        return focusPool;
    }

    /**
     * Opens a mailto: intent for the address with empty body text; the room email list adapter
     * gets this fragment as its listener in updateControlsForCall.
     */
    @Override
    public final void sendEmail(String emailAddr) {
        Intent sendEmailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddr, null));
        sendEmailIntent.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(sendEmailIntent);
    }

    /**
     * Work number when present, else the directory number's value, else an empty string; a null
     * room also gives empty. Used for the room's work call button and for room SMS.
     */
    private static String getBestNumber(final ConferenceRoom conferenceRoom) {
        if (conferenceRoom == null) {
            return "";
        }
        else if (TextHelper.isEmpty(conferenceRoom.getWorkNumber())) {
            if (conferenceRoom.getDirectoryNumber() != null) {
                return conferenceRoom.getDirectoryNumber().getValue();
            }
            else {
                return "";
            }
        }
        return conferenceRoom.getWorkNumber();
    }

    /**
     * Helper function to format a call time for the call log tab.
     */
    private String formatCallTime(Date callLogDate) {
        StringBuilder dateString = new StringBuilder();
        // Calls from today use the 'today' string with only the time; older ones use the other
        // string with date and time. If formatting with arguments throws, the bare string is used,
        // and a null date gives an empty string.
        if (callLogDate != null) {
            String dateStr = null;
            // Display short date or time
            if (DateUtils.isToday(callLogDate.getTime())) {
                try {
                    dateStr = getActivity().getString(R.string.calllog_title_today, DateFormat.getTimeInstance().format(callLogDate));
                }
                catch (Exception ex) {
                    dateStr = getActivity().getString(R.string.calllog_title_today);
                }
            }
            else {
                try {
                    dateStr = getActivity().getString(R.string.calllog_title_not_today,
                            DateFormat.getDateInstance().format(callLogDate), DateFormat.getTimeInstance().format(callLogDate));
                }
                catch (Exception ex) {
                    dateStr = getActivity().getString(R.string.calllog_title_not_today);
                }
            }

            dateString.append(dateStr);
        }
        return dateString.toString();
    }

    /**
     * Hides the add-to-IM row, but only while the fragment has an activity, is attached and its
     * views exist.
     */
    @Override
    public final void hideAddToImBuddies() {
        FragmentActivity activity = getActivity();
        if (activity != null && !isDetached()) {
            if (addToImBuddiesLayout != null) {
                addToImBuddiesLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up a room by its bridge address through the XSI client off the UI thread, then fills
     * in and shows the room call row.
     */
    private final class BridgeIdLookupTask extends AsyncTask<Void, Void, ConferenceRoom> {
        private ConferenceRoom contact;

        public BridgeIdLookupTask(ConferenceRoom contact) {
            this.contact = contact;
        }

        @Override
        protected ConferenceRoom doInBackground(Void... args) {
            return lookupBridge();
        }

        @Override
        protected void onPostExecute(ConferenceRoom lookupContact) {
            super.onPostExecute(lookupContact);

            // Results apply only if the card still shows this exact room object, so a lookup that
            // finishes after the card moved to another entry is dropped.
            if (contactInfo != null && contact == contactInfo.getContact()) {
                String number = contact.getBridgeAddress();

                if (lookupContact != null) {

                    // Dial number choice: the lookup's work number, else its extension, else the
                    // bridge address, and lastNumber records it. E.g. a lookup with work number
                    // 200 and bridge id 9 shows '200;9', and the room call then dials 200.
                    if (!TextHelper.isEmpty(lookupContact.getWorkNumber())) {
                        number = lookupContact.getWorkNumber();
                    }
                    else if (!TextHelper.isEmpty(lookupContact.getExtension())) {
                        number = lookupContact.getExtension();
                    }

                    lastNumber = number;
                }
                else {
                    // With no lookup result lastNumber is cleared, so the room call falls back to
                    // the SIP URI, and the shown number drops its domain; e.g. bridge name@domain
                    // with id 9 shows 'name;9'.
                    lastNumber = "";

                    if (number.contains("@")) {
                        number = number.substring(0, number.indexOf('@'));
                    }
                }

                myRoomPhoneNumberText.setText(String.format("%s;%s", number, contact.getBridgeId()));

                myRoomCallLayout.setVisibility(View.VISIBLE);
                // The row is always shown here, but its buttons and the 'call room' label depend
                // on calling being enabled; INVISIBLE keeps the row's layout.
                if (FeatureSwitches.getInstance().isCallingEnabled()) {
                    myRoomButtonsLayout.setVisibility(View.VISIBLE);

                    roomLabel.setCompoundDrawablesWithIntrinsicBounds(null, DrawableTinter.getButtonDrawable(R.drawable.myroom_call, R.color.PrimaryButton), null, null);
                    roomLabel.setText(R.string.call_room);
                    roomLabel.setVisibility(View.VISIBLE);
                }
                else {
                    myRoomButtonsLayout.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Returns null when the XSI call throws, after logging the exception.
         */
        private ConferenceRoom lookupBridge() {
            ConferenceRoom lookupContact = null;

            try {
                lookupContact = ClientCommonApplication.getInstance().getXsiClient().lookupConferenceRoom(contact.getBridgeAddress());
            }
            catch (XsiException xsiException) {
                Logger.error(logTag, "XsiException in BridgeIdLookupTask", xsiException);
            }

            return lookupContact;
        }
    }

}
