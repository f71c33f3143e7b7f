/*
 * Lets the user pick the number for an in-call action: a new voice or video call, a transfer, or
 * adding a party to a conference. The number comes from one of four sources: a typed number, an
 * ExtendedContact, a call log entry or a conference room. Factories or setters fill one source and
 * selectedNumber. updateSelection then chooses which panel to show and enables the accept buttons
 * only when selectedNumber is non-empty, and setupButtons wires those buttons by request type to
 * listeners that leave the chooser and hand selectedNumber to the call manager. The static
 * dialContact and dialNumber helpers place calls without the fragment and share a static picker
 * dialog. A buddy list listener, registered in onViewCreated and removed in onDestroy, redraws the
 * contact card when the shown contact or its buddy changes.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.activity.ConfirmDialog;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.NumberListAdapter;
import com.belrito.android.common.activity.NumberListItem;
import com.belrito.android.common.fragments.BaseFragment;
import com.belrito.android.common.calls.controller.ICallRequestMode;
import com.belrito.android.common.calls.history.CallHistoryManager;
import com.belrito.android.common.imaging.avatar.AvatarPainter;
import com.belrito.android.common.listeners.BuddyListListener;
import com.belrito.android.common.settings.AppSettings;
import com.belrito.android.util.StringUtils;
import com.belrito.android.buddies.Buddy;
import com.belrito.android.buddies.BuddyRepository;
import com.belrito.android.logging.AppLog;
import com.belrito.android.logging.ErrorNotifier;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.directory.ConferenceRoom;
import com.belrito.xmpp.android.contacts.model.Contact;
import com.belrito.xmpp.android.extended.ExtendedContactNumber;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.megapathvoice.megapathone.android.R;
import com.movial.android.common.util.ContactFormatter;
import com.movial.android.common.util.DrawableTinter;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The source fields dialNumber, xmppContact, xsiContact and callLogEntry decide what is shown, and
 * a non-empty dialNumber outranks the other three in updateSelection.
 */
public class InCallContactChooserFragment extends BaseFragment implements
        BuddyListListener {

    private static final String logTag = AppLog
            .tagFor(InCallContactChooserFragment.class);

    /**
     * Read by setupButtons through getRequestType and getCallType, so it must be set before the
     * view is created whenever the contact chooser is enabled.
     */
    private ICallRequestMode requestMode;
    /**
     * resetSelection sets this to the empty string, not null, and TextUtils.isEmpty treats both
     * the same way.
     */
    private String dialNumber;
    /**
     * Replaced by onBuddyChanged and onContactChanged with the repository's newer copy, and a tap
     * on a phone row writes the chosen number back onto it as its default.
     */
    private ExtendedContact xmppContact;
    private CallLogEntry callLogEntry;
    private ConferenceRoom xsiContact;

    /**
     * The application singleton is fetched once per instance and used for the buddy repository,
     * settings and call manager.
     */
    private ClientCommonApplication app = ClientCommonApplication.getInstance();

    /**
     * Rebuilt in showContact from whichever source is set, and the select methods read their
     * numbers from it, so they only run after showContact has built it.
     */
    private ContactViewModel contactCard;
    /**
     * The number passed to the call manager, and an empty value disables and dims both accept
     * buttons.
     */
    private String selectedNumber;

    /**
     * No source is set, so once the view exists the chooser shows the selection prompt with
     * disabled buttons.
     */
    public static InCallContactChooserFragment newInstance(
            ICallRequestMode requestMode) {
        InCallContactChooserFragment fragment = new InCallContactChooserFragment();
        fragment.requestMode = requestMode;
        return fragment;
    }

    /**
     * callLogEntry must not be null, because its number is read here to preselect it.
     */
    public static InCallContactChooserFragment newInstance(
            ICallRequestMode requestMode, CallLogEntry callLogEntry) {
        InCallContactChooserFragment fragment = new InCallContactChooserFragment();
        fragment.requestMode = requestMode;
        fragment.callLogEntry = callLogEntry;
        fragment.selectedNumber = callLogEntry.getNumber();
        return fragment;
    }

    /**
     * Only ExtendedContact contacts are kept. Any other Contact yields a chooser with no source,
     * which shows the selection prompt.
     */
    public static InCallContactChooserFragment newInstance(
            ICallRequestMode requestMode, Contact contact) {
        InCallContactChooserFragment fragment = new InCallContactChooserFragment();
        fragment.requestMode = requestMode;
        if (contact instanceof ExtendedContact)
            fragment.xmppContact = (ExtendedContact) contact;
        return fragment;
    }

    /**
     * xsiContact must not be null, because its number becomes the preselected number.
     */
    public static InCallContactChooserFragment newInstance(
            ICallRequestMode requestMode, ConferenceRoom xsiContact) {
        InCallContactChooserFragment fragment = new InCallContactChooserFragment();
        fragment.requestMode = requestMode;
        fragment.xsiContact = xsiContact;
        fragment.selectedNumber = xsiContact.getNumber();
        return fragment;
    }

    /**
     * The same string is both the shown number and the selected one, so a non-empty value enables
     * the accept buttons right away.
     */
    public static InCallContactChooserFragment newInstance(
            ICallRequestMode requestMode, String dialNumber) {
        InCallContactChooserFragment fragment = new InCallContactChooserFragment();
        fragment.requestMode = requestMode;
        fragment.dialNumber = dialNumber;
        fragment.selectedNumber = dialNumber;
        return fragment;
    }

    /**
     * The selection is cleared before the buttons and title are rebuilt, so switching mode starts
     * from the prompt, and because updateMode writes to views this needs onViewCreated to have
     * run.
     */
    public final void setRequestMode(ICallRequestMode requestMode) {
        this.requestMode = requestMode;
        resetSelection();
        updateMode();
    }

    /**
     * A contact that is not an ExtendedContact leaves everything reset, so the selection prompt is
     * shown and the buttons stay disabled. Like the other setters, this writes to views, so it
     * needs onViewCreated to have run.
     */
    public final void setContact(Contact contact) {
        resetSelection();

        if (contact instanceof ExtendedContact) {
            xmppContact = (ExtendedContact) contact;
            selectedNumber = xmppContact.getPrimaryNumber();
        }
        updateSelection();
    }

    /**
     * resetSelection must come first, since it clears selectedNumber and callLogEntry, which are
     * then set for the new entry.
     */
    public final void setCallLog(CallLogEntry callLog) {
        resetSelection();
        selectedNumber = callLog.getNumber();
        callLogEntry = callLog;
        updateSelection();
    }

    /**
     * Same order as setCallLog: clear every source, set the room and its number, then redraw.
     */
    public final void setConferenceRoom(ConferenceRoom room) {
        resetSelection();
        selectedNumber = room.getNumber();
        xsiContact = room;
        updateSelection();
    }

    /**
     * Sets both fields so updateSelection shows the dialed number panel with this number selected.
     */
    public final void setNumber(String number) {
        resetSelection();
        selectedNumber = number;
        dialNumber = number;
        updateSelection();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.incall_contact_chooser_fragment,
                container, false);
    }

    /**
     * Every view lookup must finish before updateMode runs, because refreshUi and hideAll write to
     * these fields.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        titleText = (TextView) view.findViewById(R.id.title_mode);
        selectionText = (TextView) view.findViewById(R.id.selection_text);
        defaultView = (LinearLayout) view.findViewById(R.id.default_view);
        contactScroll = (ScrollView) view.findViewById(R.id.contact_card);
        dialedNumberText = (TextView) view.findViewById(R.id.dialed_number);

        firstAcceptButton = (TextView) view
                .findViewById(R.id.first_accept_button);
        secondAcceptButton = (TextView) view
                .findViewById(R.id.second_accept_button);
        cancelButton = (TextView) view.findViewById(R.id.cancel_button);

        // Only the cancel button is wired here, and the two accept buttons get their listeners in
        // setupButtons according to the request mode.
        cancelButton.setOnClickListener(cancelClickListener);

        avatarView = (ImageView) view.findViewById(R.id.avatar);
        nameView = (TextView) view
                .findViewById(R.id.name_view);
        statusText = (TextView) view.findViewById(R.id.status_text);

        // The work, home, mobile and extension rows share phoneClickListener, which tells them
        // apart by view identity, while the single phone row used for call log entries gets no
        // click listener.
        workPhoneLayout = view.findViewById(R.id.work_phone_layout);
        workPhoneLayout.setOnClickListener(phoneClickListener);

        homePhoneLayout = view.findViewById(R.id.home_phone_layout);
        homePhoneLayout.setOnClickListener(phoneClickListener);

        locationText = (TextView) view.findViewById(R.id.location_text);

        confLayout = view.findViewById(R.id.conf_layout);

        mobilePhoneLayout = view.findViewById(R.id.mobile_phone_layout);
        mobilePhoneLayout.setOnClickListener(phoneClickListener);

        extPhoneLayout = view.findViewById(R.id.ext_phone_layout);
        extPhoneLayout.setOnClickListener(phoneClickListener);

        phoneLayout = view.findViewById(R.id.phone_layout);


        // Each row is set up the same way: a label is set, and inside its buttons layout the voice
        // and video call buttons are hidden.
        setupPhoneRow(workPhoneLayout, R.string.work_phone);
        setupPhoneRow(homePhoneLayout, R.string.personal_phone);
        setupPhoneRow(mobilePhoneLayout, R.string.mobile_phone);
        setupPhoneRow(extPhoneLayout, R.string.work_extension);
        setupPhoneRow(phoneLayout, R.string.phone);

        // Every row uses the same child ids, so the check image and number text are looked up
        // inside each row, and the single phone row has no check image field.
        workCheckImage = workPhoneLayout
                .findViewById(R.id.check_image_view);
        homeCheckImage = homePhoneLayout
                .findViewById(R.id.check_image_view);
        mobileCheckImage = mobilePhoneLayout
                .findViewById(R.id.check_image_view);
        extCheckImage = extPhoneLayout
                .findViewById(R.id.check_image_view);

        workPhoneText = (TextView) workPhoneLayout
                .findViewById(R.id.phone_number_text);
        homePhoneText = (TextView) homePhoneLayout
                .findViewById(R.id.phone_number_text);
        mobilePhoneText = (TextView) mobilePhoneLayout
                .findViewById(R.id.phone_number_text);
        extPhoneText = (TextView) extPhoneLayout
                .findViewById(R.id.phone_number_text);
        singlePhoneText = (TextView) phoneLayout
                .findViewById(R.id.phone_number_text);

        view.findViewById(R.id.buddy_triangle).setVisibility(View.GONE);
        view.findViewById(R.id.own_message).setVisibility(View.GONE);

        confLayout.setVisibility(View.GONE);

        // Paired with the removal in onDestroy, so buddy and contact callbacks can arrive while
        // the view exists.
        app.getBuddyRepository().addBuddyListListener(this);
        updateMode();

        // The drawer stays disabled while the chooser is visible, and onHiddenChanged turns it
        // back on when the fragment is hidden.
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.disableDrawer();
        }
    }

    /**
     * Static and touches only the given row, so it can run for each row in any order.
     */
    private static void setupPhoneRow(View phoneRowView, int labelId) {
        TextView phoneLabel = (TextView) phoneRowView
                .findViewById(R.id.phone_number_label);
        phoneLabel.setText(labelId);
        phoneRowView.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
        phoneRowView.findViewById(R.id.voice_call_button).setVisibility(View.GONE);
        phoneRowView.findViewById(R.id.video_call_button).setVisibility(View.GONE);
    }

    /**
     * Clears all four check marks so that the select method called next leaves exactly one
     * visible, and the single phone row has none to clear.
     */
    private void hideCheckImages() {
        workCheckImage.setVisibility(View.GONE);
        homeCheckImage.setVisibility(View.GONE);
        mobileCheckImage.setVisibility(View.GONE);
        extCheckImage.setVisibility(View.GONE);
    }

    /**
     * Static so the static dialContact can replace or close it, which means at most one picker is
     * tracked across all instances and activities.
     */
    private static ConfirmDialog activeDialog;

    /**
     * One address is dialled at once. Several addresses open a picker dialog. No address, or a
     * non-ExtendedContact contact without a phone number, shows the no-number error.
     */
    public static void dialContact(final Activity activity, Contact contact) {
        String number = null;
        String dialedName = null;

        if (contact instanceof ExtendedContact) {
            ExtendedContact contactEntry = (ExtendedContact) contact;
            ArrayList<ExtendedContactNumber> addresses = contactEntry
                    .getAllNumbers();
            // The display name is computed before branching, so both the direct call and the
            // picker title use it.
            dialedName = ContactFormatter.getDisplayName(contactEntry);
            if (addresses.size() == 1)
                number = addresses.get(0).getNumber();
            else if (addresses.size() > 1) {
                // Several addresses: let the user pick one from a list
                ArrayList<NumberListItem> dialogList = new ArrayList<>();
                // Each address becomes one list row, in the order getAllNumbers returns them.
                for (ExtendedContactNumber address : addresses)
                    dialogList.add(new NumberListItem(address.getNumber()));

                final NumberListAdapter adapter = new NumberListAdapter(
                        activity, dialogList);

                ListView listView = new ListView(activity);
                listView.setDivider(ContextCompat.getDrawable(activity, R.color.Separators));
                listView.setDividerHeight(1);
                listView.setCacheColorHint(ContextCompat.getColor(activity, R.color.ContentBackground));
                listView.setAdapter(adapter);

                ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(
                        activity);
                builder.setTitle(dialedName).setView(listView)
                        .setCancelable(true).hideButtons();
                // Any earlier picker is closed before the new one is stored, so the static field
                // never loses track of a visible dialog.
                dismissDialog();
                activeDialog = builder.create();

                // Copied to a final local so the anonymous listener can capture it.
                final String finalDialedName = dialedName;
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        NumberListItem model = (NumberListItem) parent
                                .getItemAtPosition(position);
                        // The tapped row's check state is flipped and the adapter redrawn before
                        // the call is placed.
                        model.setChecked(!model.isChecked());
                        adapter.notifyDataSetChanged();
                        String number = model.getNumber();
                        // The call is placed before the dialog is closed, and dismissDialog also
                        // clears activeDialog so the next picker starts fresh.
                        placeCall(number, activity, finalDialedName);
                        dismissDialog();

                    }
                });

                activeDialog.show();
                // Returning here skips the empty-number check below, where number is still null on
                // this path. For example, two addresses open the picker, one address dials at
                // once, and zero addresses leave number null and show nophonenumber.
                return;
            }
        } else {
            number = contact.getPhoneNumber();
            dialedName = contact.getDisplayName();
        }

        if (TextUtils.isEmpty(number)) {
            ErrorNotifier.show(activity, activity
                    .getString(R.string.nophonenumber));
        } else {
            placeCall(number, activity, dialedName);
        }
    }

    /**
     * An empty call log number shows call_log_has_no_number, and otherwise the name from
     * ContactFormatter is passed along with the number.
     */
    public static void dialContact(Activity activity, CallLogEntry callLogEntry) {
        String number = callLogEntry.getNumber();
        if (TextUtils.isEmpty(number)) {
            ErrorNotifier.show(activity, activity
                    .getString(R.string.call_log_has_no_number));
        } else {
            String displayedName = ContactFormatter
                    .getCallLogName(callLogEntry);
            placeCall(number, activity, displayedName);
        }
    }

    /**
     * A conference room without a number reuses the call log's no-number message.
     */
    public static void dialContact(Activity activity, ConferenceRoom xsiContact) {
        String number = xsiContact.getNumber();
        if (TextUtils.isEmpty(number)) {
            ErrorNotifier.show(activity, activity
                    .getString(R.string.call_log_has_no_number));
        } else {
            String displayedName = ContactFormatter
                    .getDisplayName(xsiContact);
            placeCall(number, activity, displayedName);
        }
    }

    /**
     * The number doubles as the displayed name, since there is no contact to name it.
     */
    public static void dialNumber(Activity activity, String number) {
        if (TextUtils.isEmpty(number)) {
            ErrorNotifier.show(activity, activity
                    .getString(R.string.numberremind));
        } else {
            placeCall(number, activity, number);
        }
    }

    /**
     * The null check makes repeated calls harmless, and clearing the field lets the next dialog be
     * stored.
     */
    public static void dismissDialog() {
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * The chooser is left through onBackPressed first, and then the number and name go to the call
     * manager.
     */
    static void placeCall(String number, Activity activity, String dialedName) {
        activity.onBackPressed();
        ClientCommonApplication.getInstance().getCallManager()
                .onNumberChosen(activity, number, dialedName);
    }

    /**
     * View references filled in onViewCreated, and null before it runs.
     */
    private View mobilePhoneLayout;
    private View extPhoneLayout;
    private View workPhoneLayout;
    private View homePhoneLayout;
    private View phoneLayout;
    private View workCheckImage;
    private View homeCheckImage;
    private View mobileCheckImage;
    private View extCheckImage;
    private TextView workPhoneText;
    private TextView homePhoneText;
    private TextView mobilePhoneText;
    private TextView extPhoneText;
    private TextView singlePhoneText;
    private TextView selectionText;
    private TextView firstAcceptButton;
    private TextView secondAcceptButton;
    private TextView cancelButton;
    private TextView dialedNumberText;
    private LinearLayout defaultView;
    private ScrollView contactScroll;
    private ImageView avatarView;
    private TextView nameView;
    private TextView statusText;
    private TextView locationText;
    private View confLayout;
    private TextView titleText;

    @Override
    public void onDestroy() {

        // Removes the listener added in onViewCreated so the repository stops calling back into
        // this fragment.
        app.getBuddyRepository().removeBuddyListListener(this);
        super.onDestroy();
    }

    /**
     * When the chooser is disabled in the app, the buttons are not set up and every view is hidden
     * instead.
     */
    private void updateMode() {
        if (ClientCommonApplication.getInstance().isContactChooserEnabled()) {
            refreshUi();
        } else {
            hideAll();
        }
    }

    private void refreshUi() {
        setupButtons();
        updateSelection();
    }

    /**
     * getView must be non-null here, so this also needs onViewCreated to have run. The background
     * turns transparent and every chooser view is gone, leaving nothing to select.
     */
    private void hideAll() {
        getView().setBackgroundColor(
                ContextCompat.getColor(getActivity(), android.R.color.transparent));
        titleText.setVisibility(View.GONE);
        selectionText.setVisibility(View.GONE);
        defaultView.setVisibility(View.GONE);
        dialedNumberText.setVisibility(View.GONE);
        contactScroll.setVisibility(View.GONE);
        firstAcceptButton.setVisibility(View.GONE);
        secondAcceptButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
    }

    /**
     * All checks are hidden before one select method runs, so only the tapped row is marked and
     * selectedNumber holds its number.
     */
    View.OnClickListener phoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideCheckImages();
            if (v.equals(workPhoneLayout)) {
                selectWorkNumber();
            } else if (v.equals(homePhoneLayout)) {
                selectHomeNumber();
            } else if (v.equals(mobilePhoneLayout)) {
                selectMobileNumber();
            } else if (v.equals(extPhoneLayout)) {
                selectExtNumber();
            }

            // Stores the choice as the contact's default number, so selectDefaultNumber re-selects
            // this row when updateSelection shows the contact again below.
            if (!StringUtils.isEmpty(selectedNumber) && xmppContact != null)
                xmppContact.setDefaultNumber(selectedNumber);
            // For an xmpp contact this redraw runs selectDefaultNumber, which tests the home,
            // extension and mobile numbers in that order. If the tapped mobile number equals the
            // home number, the home row ends up marked. For a conference room card, bindXsiContact
            // leaves the check mark and selectedNumber as the tap set them.
            updateSelection();
        }
    };

    /**
     * The toast covers an empty selection, and otherwise the chooser is left before the call
     * manager starts a voice call to selectedNumber.
     */
    private View.OnClickListener newVoiceCallClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (TextUtils.isEmpty(selectedNumber)) {
                Toast.makeText(getActivity(),
                        R.string.selection_text, Toast.LENGTH_SHORT).show();
            } else {
                getActivity().onBackPressed();
                app.getCallManager()
                        .onNumberChosenNewVoiceCall(getActivity(), selectedNumber);
            }
        }

    };

    /**
     * Same flow as the voice listener, but it asks the call manager for a video call.
     */
    private View.OnClickListener newVideoCallClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (TextUtils.isEmpty(selectedNumber)) {
                Toast.makeText(getActivity(),
                        R.string.selection_text, Toast.LENGTH_SHORT).show();
            } else {
                getActivity().onBackPressed();
                app.getCallManager()
                        .onNumberChosenNewVideoCall(getActivity(), selectedNumber);
            }
        }

    };

    /**
     * The accept button is made visible first, so each branch only has to hide it where needed.
     * Request type 1 sets up a new call, 3 adds to a conference and 2 transfers.
     */
    private void setupButtons() {
        int title = -1;
        firstAcceptButton.setVisibility(View.VISIBLE);
        switch (requestMode.getRequestType()) {
        case 1:
            title = R.string.new_call;
            firstAcceptButton.setText(R.string.contextmenu_voicecall);
            firstAcceptButton
                    .setOnClickListener(newVoiceCallClickListener);
            // The video button is offered only when the call manager reports video as enabled.
            if (ClientCommonApplication.getInstance().getCallManager().isVideoEnabled()) {
                secondAcceptButton.setText(R.string.contextmenu_videocall);
                secondAcceptButton.setVisibility(View.VISIBLE);
                secondAcceptButton
                        .setOnClickListener(newVideoCallClickListener);
            } else {
                secondAcceptButton.setVisibility(View.GONE);
            }
            break;
        case 3:
            title = R.string.conference_mode;
            firstAcceptButton.setText(R.string.btn_call_add_to_conference);
            firstAcceptButton.setOnClickListener(conferenceClickListener);
            secondAcceptButton.setVisibility(View.GONE);
            break;
        case 2:
            title = R.string.transfer_mode;
            boolean hasBackgroundCalls = false;
            // Call type 2 asks hasBackgroundCalls and call type 1 asks hasBackgroundXsiCalls, and
            // any other call type leaves the flag false.
            if (requestMode.getCallType() == 2)
                hasBackgroundCalls = app.getCallManager().hasBackgroundCalls();
            else if (requestMode.getCallType() == 1)
                hasBackgroundCalls = app.getCallManager().hasBackgroundXsiCalls();

            AppSettings settings = app.getSettings();
            boolean tranferWithConsultationEnabled = settings.isConsultativeTransferEnabled();
            boolean transferDirectEnabled = settings.isDirectTransferEnabled();

            // && binds tighter than ||, so direct only is chosen when direct transfer is on and
            // either background calls exist or consultative transfer is off. With both transfer
            // modes on and no background calls, neither of the first two tests match, so the last
            // branch shows both buttons, and it also does so when both modes are off.
            if (hasBackgroundCalls && transferDirectEnabled || transferDirectEnabled && !tranferWithConsultationEnabled){
                firstAcceptButton.setText(R.string.transfer);
                firstAcceptButton.setOnClickListener(transferDirectClickListener);
                secondAcceptButton.setVisibility(View.GONE);
            } else if (!transferDirectEnabled && tranferWithConsultationEnabled){
                if (!hasBackgroundCalls) {
                    firstAcceptButton.setText(R.string.transfer_call_first);
                    firstAcceptButton
                            .setOnClickListener(transferFirstClickListener);
                    secondAcceptButton.setVisibility(View.GONE);
                } else {
                    // Call first is not offered beside background calls, so no accept button shows.
                    firstAcceptButton.setVisibility(View.GONE);
                    secondAcceptButton.setVisibility(View.GONE);
                }
            } else {
                firstAcceptButton.setText(R.string.transfer);
                firstAcceptButton
                        .setOnClickListener(transferDirectClickListener);

                secondAcceptButton.setVisibility(View.VISIBLE);
                secondAcceptButton.setText(R.string.transfer_call_first);
                secondAcceptButton.setOnClickListener(transferFirstClickListener);
            }
            break;
        }
        // The title is set once after the switch from whichever branch matched.
        titleText.setText(title);
    }

    /**
     * Unlike the call and conference listeners, an empty selection is reported through
     * ErrorNotifier rather than a toast.
     */
    private View.OnClickListener transferDirectClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (TextUtils.isEmpty(selectedNumber)) {
                ErrorNotifier
                        .show(getActivity(),
                                getString(R.string.selection_text));
            } else {
                getActivity().onBackPressed();
                app.getCallManager()
                        .onNumberChosenTransferDirect(getActivity(), selectedNumber);
            }
        }

    };

    /**
     * Same checks as the direct transfer, but it asks the call manager for a transfer that talks
     * to the target first.
     */
    private View.OnClickListener transferFirstClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (TextUtils.isEmpty(selectedNumber)) {
                ErrorNotifier
                        .show(getActivity(),
                                getString(R.string.selection_text));

            } else {
                getActivity().onBackPressed();
                app.getCallManager()
                        .onNumberChosenTransferTalkFirst(getActivity(),
                                selectedNumber);
            }
        }

    };

    /**
     * The toast covers an empty selection, and otherwise the chooser is left before selectedNumber
     * is added to the conference.
     */
    private View.OnClickListener conferenceClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (TextUtils.isEmpty(selectedNumber)) {
                Toast.makeText(getActivity(),
                        R.string.selection_text, Toast.LENGTH_SHORT).show();
            } else {
                getActivity().onBackPressed();
                app.getCallManager()
                        .onNumberChosenConference(getActivity(), selectedNumber);
            }
        }
    };

    /**
     * Leaves without choosing, and no call manager method is called.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            getActivity().onBackPressed();
        }

    };

    /**
     * This fragment gives BaseFragment no toolbar view.
     */
    @Override
    protected final View getToolbarView() {
        return null;
    }

    /**
     * The panel is chosen first because showContact may change selectedNumber through
     * selectDefaultNumber, and the enabled state must reflect that. For example, setContact with a
     * non-ExtendedContact leaves every source empty, so the prompt shows and both buttons are
     * disabled at half alpha.
     */
    private void updateSelection() {
        if (!TextUtils.isEmpty(dialNumber))
            showDialedNumber();
        else if (xmppContact == null && xsiContact == null
                && callLogEntry == null)
            showSelectionPrompt();
        else
            showContact();

        boolean enabled = true;
        float alpha = 1f;
        if (TextUtils.isEmpty(selectedNumber)) {
            enabled = false;
            alpha = .5f;
        }

        firstAcceptButton.setEnabled(enabled);
        firstAcceptButton.setAlpha(alpha);
        secondAcceptButton.setEnabled(enabled);
        secondAcceptButton.setAlpha(alpha);
    }

    /**
     * Shows only the default prompt panel and hides the dialed number and contact card.
     */
    private void showSelectionPrompt() {
        selectionText.setText(R.string.selection_text);
        dialedNumberText.setVisibility(View.GONE);
        contactScroll.setVisibility(View.GONE);
        defaultView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the dialed number panel with dialNumber and hides the other two panels.
     */
    private void showDialedNumber() {
        selectionText.setText(R.string.dial_number);
        dialedNumberText.setVisibility(View.VISIBLE);
        dialedNumberText.setText(dialNumber);
        contactScroll.setVisibility(View.GONE);
        defaultView.setVisibility(View.GONE);
    }

    /**
     * hideContactViews runs first so rows from a previous source do not linger. Then the first
     * non-null source in the order xmpp, xsi, call log is bound.
     */
    private void showContact() {
        selectionText.setText(R.string.selection_number);
        contactScroll.setVisibility(View.VISIBLE);
        dialedNumberText.setVisibility(View.GONE);
        defaultView.setVisibility(View.GONE);
        hideContactViews();

        if (xmppContact != null) {
            contactCard = new ContactViewModel(xmppContact);
            showXmppPhones();
            bindXmppContact();
        } else if (xsiContact != null){
            contactCard = new ContactViewModel(xsiContact);
            showXsiPhones();
            bindXsiContact();
        } else if (callLogEntry != null) {
            contactCard = new ContactViewModel(callLogEntry);
            showPhoneLayout();
            bindCallLog();
        }
    }

    /**
     * Hides the status, location and every phone row but not the check images, which the binding
     * code manages.
     */
    private void hideContactViews() {
        statusText.setVisibility(View.GONE);
        locationText.setVisibility(View.GONE);
        mobilePhoneLayout.setVisibility(View.GONE);
        homePhoneLayout.setVisibility(View.GONE);
        phoneLayout.setVisibility(View.GONE);
        workPhoneLayout.setVisibility(View.GONE);
        extPhoneLayout.setVisibility(View.GONE);
        confLayout.setVisibility(View.GONE);
    }

    /**
     * The work row is always shown for a conference room, and the extension row only when the room
     * has an extension.
     */
    private void showXsiPhones() {
        workPhoneLayout.setVisibility(View.VISIBLE);
        if (!StringUtils.isEmpty(xsiContact.getExtension()))
            extPhoneLayout.setVisibility(View.VISIBLE);
    }

    /**
     * No check marks are set and no default is chosen here, so selectedNumber keeps the room's
     * number from the factory or setter.
     */
    private void bindXsiContact() {

        nameView.setText(
                ContactFormatter.getDisplayName(contactCard));

        AvatarPainter.setXsiPlaceholder(avatarView,
                ContactFormatter.getInitials(contactCard));

        workPhoneText.setText(contactCard.getWorkNumber());
        extPhoneText.setText(contactCard.getExtension());
    }

    /**
     * The cast holds because showContact builds the card from callLogEntry on this path, and the
     * number goes to the single unlabelled-by-type phone row.
     */
    private void bindCallLog() {


        nameView.setText(
                ContactFormatter.getDisplayName(contactCard));

        CallHistoryManager.populateAvatar((CallLogEntry) contactCard.getContact(),
                avatarView);

        singlePhoneText.setText(contactCard.getWorkNumber());

        // Location is cleared because a call log entry has none to show.
        locationText.setCompoundDrawables(null, null, null, null);
        locationText.setText("");
        locationText.setVisibility(View.GONE);
    }

    private void showPhoneLayout() {
        phoneLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Only called when xmppContact is set, so the status line is shown only through
     * showAvailablePhones.
     */
    private void showXmppPhones() {
        if (xmppContact != null) {
            showAvailablePhones(xmppContact);
        } else {
            statusText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The buddy is found by the contact's first IM address, and if the repository has none a buddy
     * is built from the contact, while a contact without IM addresses gets no buddy and no status
     * line.
     */
    private void showAvailablePhones(ExtendedContact entry) {
        Buddy buddy = null;
        if (!entry.getImAddresses().isEmpty()) {
            buddy = ClientCommonApplication.getInstance().getBuddyRepository().findBuddy(entry.getImAddresses().get(0));
            if (buddy == null)
                buddy = BuddyRepository.createBuddyFromContact(entry);
        }
        // The status line is shown only when the buddy is online or away.
        if (buddy != null && (buddy.isOnline() || buddy.isAway()))
            statusText.setVisibility(View.VISIBLE);

        // Contacts of type conference keep all four number rows hidden, though bindXmppContact
        // still runs selectDefaultNumber for them.
        boolean conference = "conference".equals(entry.getType());
        if (!conference && !entry.getWorkNumbers().isEmpty()) {
            workPhoneLayout.setVisibility(View.VISIBLE);
        }
        if (!conference && !entry.getExtensionNumbers().isEmpty()) {
            extPhoneLayout.setVisibility(View.VISIBLE);
        }
        if (!conference && !entry.getMobileNumbers().isEmpty()) {
            mobilePhoneLayout.setVisibility(View.VISIBLE);
        }

        if (!conference && !entry.getHomeNumbers().isEmpty()) {
            homePhoneLayout.setVisibility(View.VISIBLE);
        }
    }

    private void bindXmppContact() {

        nameView.setText(
                ContactFormatter.getDisplayName(contactCard));

        // The location line is only updated while the fragment is attached to an activity.
        if (getActivity() != null && !isDetached()) {
            if (StringUtils.isEmpty(contactCard.getLocation())) {
                locationText.setCompoundDrawables(null, null, null, null);
                locationText.setText("");
                locationText.setVisibility(View.GONE);
            } else {
                Drawable locationIcon = DrawableTinter
                        .getTintedDrawable(R.drawable.profile_location,
                                R.color.SecondaryText);
                locationText.setCompoundDrawablesWithIntrinsicBounds(
                        locationIcon, null, null, null);
                locationText.setText(contactCard.getLocation());
                locationText.setVisibility(View.VISIBLE);
            }
        }

        // A hidden avatar or missing URL gives an initials placeholder with a null tag, and
        // otherwise the tag is set to the URL and the avatar loader draws it into the view.
        if (contactCard.isAvatarHidden()
                || contactCard.getAvatarUrl() == null) {
            avatarView.setTag(null);
            AvatarPainter.setPlaceholder(avatarView,
                    ContactFormatter.getInitials(contactCard));
        } else {
            avatarView.setTag(contactCard.getAvatarUrl());
            ClientCommonApplication
                    .getInstance().getAvatarLoader()
                    .loadAvatar(contactCard.getAvatarUrl(), avatarView,
                            ContactFormatter.getInitials(contactCard));
        }

        DrawableTinter.showPresenceStatus(contactCard.getPresence(),
                statusText, 2, true);
        workPhoneText.setText(contactCard.getWorkNumber());
        homePhoneText.setText(contactCard.getHomeNumber());
        extPhoneText.setText(contactCard.getExtension());
        mobilePhoneText.setText(contactCard.getMobileNumber());

        // Checks are cleared before selectDefaultNumber so only the default row ends up marked.
        hideCheckImages();
        selectDefaultNumber();
    }

    /**
     * An empty default selects work, and otherwise home, extension and mobile are tested in that
     * order. For example, a default equal to the extension selects the extension row, and a
     * default that matches none of the three, including the work number itself, falls back to
     * work.
     */
    private void selectDefaultNumber() {
        String number = xmppContact.getDefaultNumber();
        if (StringUtils.isEmpty(number)) {
            selectWorkNumber();
        } else if (number.equals(contactCard.getHomeNumber())) {
            selectHomeNumber();
        } else if (number.equals(contactCard.getExtension())) {
            selectExtNumber();
        } else if (number.equals(contactCard.getMobileNumber())) {
            selectMobileNumber();
        } else {
            selectWorkNumber();
        }
    }

    /**
     * Each select method shows one check and sets selectedNumber, so callers must hide the other
     * checks first.
     */
    private void selectMobileNumber() {
        mobileCheckImage.setVisibility(View.VISIBLE);
        selectedNumber = contactCard.getMobileNumber();
    }

    private void selectExtNumber() {
        extCheckImage.setVisibility(View.VISIBLE);
        selectedNumber = contactCard.getExtension();
    }

    private void selectHomeNumber() {
        homeCheckImage.setVisibility(View.VISIBLE);
        selectedNumber = contactCard.getHomeNumber();
    }

    private void selectWorkNumber() {
        workCheckImage.setVisibility(View.VISIBLE);
        selectedNumber = contactCard.getWorkNumber();
    }

    /**
     * Clears every source and the selection but no views, and contactCard is left as it was until
     * showContact rebuilds it.
     */
    private void resetSelection() {
        selectedNumber = "";
        dialNumber = "";
        xmppContact = null;
        xsiContact = null;
        callLogEntry = null;
    }

    /**
     * A buddy list change only invalidates the options menu and does not redraw the card.
     */
    @Override
    public final void onBuddyListChanged() {
        if (getActivity() != null)
            getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * The drawer is enabled while hidden and disabled again when shown, matching the disable done
     * in onViewCreated.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            if (hidden) {
                mainActivity.enableDrawer();
            } else {
                mainActivity.disableDrawer();

            }
        }
    }

    /**
     * Matches the buddy on the contact's first IM address, then replaces xmppContact with the
     * roster's copy by contact id. The field is swapped on the calling thread, and the redraw is
     * posted with runOnUiThread so it runs on the UI thread whichever thread delivers the
     * callback.
     */
    @Override
    public final void onBuddyChanged(final Buddy buddy) {
        if (xmppContact != null && !xmppContact.getImAddresses().isEmpty()
                && xmppContact.getImAddresses().get(0).equals(buddy.getImAddress())) {
            xmppContact = app.getBuddyRepository().getRoster()
                    .findContactById(xmppContact.getContactId());

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    updateSelection();
                }
            });
        }
    }

    /**
     * The field is read once into a local, and on an equal contact it is replaced by the new
     * object so updated fields appear when the posted redraw runs.
     */
    @Override
    public final void onContactChanged(final ExtendedContact contact) {
        ExtendedContact currentContact = xmppContact;
        if (currentContact != null && currentContact.equals(contact)) {
            xmppContact = contact;

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    updateSelection();
                }
            });

        }
    }
}
