/*
 * Runs a chat screen with three tabbed feeds, lobby, news and group, each backed by its own
 * ChatAdapter that is swapped into one ListView. The tab whose button is disabled is the active
 * one, and sendChat reads that state to choose the lobby or group send call; the news tab disables
 * the text field. Rows are loaded from core.chatManager in onResume, and new ones arrive through
 * the ChatListener callbacks while the fragment is registered, between onResume and onPause.
 * Tapping a row opens its author's profile, and long-pressing one offers to report it along with
 * the rows around it. The sendEnabled flag allows one send at a time: it is cleared before a
 * request and set again in each send callback.
 */
package ata.crayfish.casino.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.adapters.ChatAdapter;
import ata.crayfish.casino.listeners.ChatListener;
import ata.crayfish.casino.models.ActivityChat;
import ata.crayfish.casino.models.packets.PacketPollChat;
import ata.crayfish.casino.models.packets.PacketPollGroupChat;
import ata.crayfish.casino.utility.Appirater;
import ata.crayfish.casino.widgets.TabButton;
import ata.crayfish.models.LoginUser;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ChatFragment extends BaseFragment implements ChatListener, LoginUser.GroupUpdateListener
{
    private static final String TAG = ChatFragment.class.getCanonicalName();

    /**
     * Number of rows taken on each side of a reported message as context, so a report carries at
     * most 11 rows.
     */
    private static final int CONTEXT_RANGE = 5;

    private ListView chatList;
    private ProgressBar loadingIndicator;
    private ImageButton sendButton, closeButton;
    private EditText chatText;
    private TabButton newsButton,lobbyButton,groupButton;

    /**
     * All three adapters live as long as the view, so switching tabs only rebinds chatList and
     * keeps each tab's rows.
     */
    private ChatAdapter lobbyChatAdapter, newsChatAdapter, groupChatAdapter;
    /**
     * sendEnabled starts true and is false only while a send request is pending.
     */
    private boolean groupChatEnabled, sendEnabled = true;

    @Override
    public void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Read once here, and onCreateView uses it to show or hide the group tab.
        // notifyUserGroupUpdated later refreshes only this field.
        groupChatEnabled = core.currentUser.isNonPendingMemberOfUserGroup();
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle savedInstance) {
        final View rootView = layoutInflater.inflate(R.layout.fragment_chat, viewGroup, false);
        lobbyChatAdapter = new ChatAdapter(getActivity(), new ArrayList<ActivityChat>());
        newsChatAdapter = new ChatAdapter(getActivity(), new ArrayList<ActivityChat>());
        groupChatAdapter = new ChatAdapter(getActivity(), new ArrayList<ActivityChat>());
        sendButton = (ImageButton) rootView.findViewById(R.id.btn_chat_send);
        closeButton = (ImageButton) rootView.findViewById(R.id.btn_x_btn);
        newsButton = (TabButton) rootView.findViewById(R.id.btn_chat_news);
        lobbyButton = (TabButton) rootView.findViewById(R.id.btn_chat_lobby);
        groupButton = (TabButton) rootView.findViewById(R.id.btn_chat_group);
        chatText = (EditText) rootView.findViewById(R.id.et_chat_message);
        chatList = (ListView) rootView.findViewById(R.id.lv_chat_list);

        loadingIndicator = (ProgressBar) rootView.findViewById(R.id.pb_loading_indicator);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // With no stored "lobby_show" value the default true opens the lobby tab; otherwise the
        // read-only news tab opens with input disabled.
        boolean showLobby = prefs.getBoolean("lobby_show", true);

        // The disabled button marks the selected tab, and sendChat depends on this, so every tab
        // change must leave exactly one of the three buttons disabled.
        if (showLobby){
            lobbyButton.setEnabled(false);
            newsButton.setEnabled(true);
            groupButton.setEnabled(true);
            chatList.setAdapter(lobbyChatAdapter);
            chatText.setEnabled(true);
        }else{
            lobbyButton.setEnabled(true);
            newsButton.setEnabled(false);
            groupButton.setEnabled(true);
            chatList.setAdapter(newsChatAdapter);
            chatText.setEnabled(false);
        }

        // Users who are not non-pending group members get no group tab: the button is removed from
        // layout and not clickable.
        if(groupChatEnabled)
        {
            groupButton.setVisibility(View.VISIBLE);
            groupButton.setClickable(true);
        }
        else
        {
            groupButton.setVisibility(View.GONE);
            groupButton.setClickable(false);
        }

        return rootView;
    }

    @Override
    public void onLoadView() {

        // Removed again in onDestroyView, so this registration lasts as long as the view.
        core.currentUser.addGroupUpdateListener(this);

        chatText.setImeActionLabel("Send", EditorInfo.IME_ACTION_SEND);
        chatText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles both the keyboard's send action and a hardware Enter key-down; returning
                // true consumes the event so the default editor action does not also run.
                if(actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
                    sendChat();
                    return true;
                }
                return false;
            }
        });
        chatText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                final String REMINDER_DATE_KEY = "last_reminder_date";
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                long prevDate = prefs.getLong(REMINDER_DATE_KEY, 0);
                long currDate = System.currentTimeMillis();

                // Runs on any focus change, gained or lost, and shows the reminder at most once
                // per five days. Example: last shown 3 days ago is 259,200,000 ms, below
                // 432,000,000, so it is skipped; a stored 0 means it was never shown. The new date
                // is saved before the dialog appears.
                if (prevDate == 0 || (currDate - prevDate > TimeUnit.MILLISECONDS.convert(5, TimeUnit.DAYS))) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong(REMINDER_DATE_KEY, currDate);
                    editor.commit();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setTitle("REMINDER")
                            .setMessage("Please keep lobby and room chat friendly for everyone!");
                    builder.setPositiveButton("OK", null);
                    builder.show();
                }
            }
        });

        chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, final int position, long l) {
                hideKeyboard();

                // Reads from the adapter currently bound, so position refers to the visible tab's
                // list.
                final ActivityChat chat = (ActivityChat) chatList.getAdapter().getItem(position);

                // Rows whose user_id is not positive have no profile to open and are ignored.
                if(chat != null && chat.user_id > 0)
                {
                    // Removes this fragment before opening the profile; an IllegalStateException
                    // from the back stack is swallowed so the tap can still open the profile.
                    try{
                        fm.popBackStack();
                    }
                    catch (IllegalStateException e){  }
                    // The profile opens only while this fragment is still resumed.
                    if(isResumed())
                    {
                        MainActivity ma = (MainActivity) getActivity();
                        ma.showUserProfile(chat.user_id);
                    }
                }
            }
        });

        chatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, final View view, final int position, long l) {

                hideKeyboard();

                final ActivityChat chat = (ActivityChat) chatList.getAdapter().getItem(position);

                final int chatUserId = chat.user_id;

                // Rows without a positive user id and the current user's own messages cannot be
                // reported; returning true still consumes the long press.
                if(chat == null || chatUserId <= 0 || chatUserId == CasinoApplication.sharedApplication.currentUser.userId)
                    return true;

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle("Report Message?")
                        .setMessage("Are you sure you want to report this message as inappropriate?");
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                        // The row view's tag holds its ChatCellViewHolder; its loading state is
                        // cleared in both report callbacks below.
                        final ChatAdapter.ChatCellViewHolder holder = (ChatAdapter.ChatCellViewHolder) view.getTag();
                        holder.setLoading(true);

                        // Send the surrounding messages along with the reported one
                        int startPosition = Math.max(0, position - CONTEXT_RANGE);
                        // Clamps the window to the list bounds. Example: position 2 in a 20-row
                        // list gives start max(0, -3) = 0 and end min(19, 7) = 7, so eight rows
                        // are sent.
                        int endPosition = Math.min(chatList.getAdapter().getCount() - 1, position + CONTEXT_RANGE);

                        List<ActivityChat> context = new ArrayList<ActivityChat>();
                        for (int index = startPosition; index <= endPosition; index++) {
                            context.add((ActivityChat) chatList.getAdapter().getItem(index));
                        }

                        // The second argument is the reported message's index inside context, 2 -
                        // 0 = 2 in the example above.
                        core.profileManager.reportMessage(chatUserId, position - startPosition, context, new RemoteClient.Callback<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) throws RemoteClient.FriendlyException {
                                holder.setLoading(false);
                                // Passes the result on to reportMessageCallback, which logs it and
                                // shows a toast.
                                reportMessageCallback.onSuccess(aVoid);
                            }

                            @Override
                            public void onFailure(RemoteClient.Failure failure) {
                                holder.setLoading(false);
                                reportMessageCallback.onFailure(failure);
                            }
                        });
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();

                return true;
            }
        });

        // News is read-only: the text field is disabled while this tab is bound.
        newsButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                newsButton.setEnabled(false);
                lobbyButton.setEnabled(true);
                groupButton.setEnabled(true);
                chatList.setAdapter(newsChatAdapter);
                chatText.setEnabled(false);
            }
        });

        // Each tab handler disables its own button and enables the other two, keeping the
        // one-disabled-button rule that sendChat relies on.
        lobbyButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                newsButton.setEnabled(true);
                lobbyButton.setEnabled(false);
                groupButton.setEnabled(true);
                chatList.setAdapter(lobbyChatAdapter);
                chatText.setEnabled(true);
            }
        });

        groupButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                newsButton.setEnabled(true);
                lobbyButton.setEnabled(true);
                groupButton.setEnabled(false);
                chatList.setAdapter(groupChatAdapter);
                chatText.setEnabled(true);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing pops this fragment off the back stack.
                fm.popBackStack();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                sendChat();
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Loads each adapter from the manager's stored lists before registering for updates, so
        // messages received while paused appear on return.
        lobbyChatAdapter.addObjects(core.chatManager.getLobbyChat());
        newsChatAdapter.addObjects(core.chatManager.getNewsChat());
        groupChatAdapter.addObjects(core.chatManager.getGroupChat());

        core.chatManager.addChatListner(this);
        // Pans the window for the soft keyboard while chat is showing; onPause restores
        // ADJUST_NOTHING.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Notification swipe stays off while chat is resumed and is turned back on in onPause.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).enableNotificationSwipe(false);
        }

    }

    @Override
    public void onPause()
    {
        // Unregisters first so no chat updates reach the adapters while the fragment is paused.
        core.chatManager.removeChatListener(this);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).enableNotificationSwipe(true);
        }
        super.onPause();
    }

    private void sendChat()
    {
        // Trimmed, so a message of only whitespace counts as empty and is not sent.
        String msg = chatText.getText().toString().trim();

        // A false sendEnabled means an earlier request is still waiting for its callback.
        if (!sendEnabled || msg.length() == 0) {
            return;
        }

        loadingIndicator.setVisibility(View.VISIBLE);
        // Re-enabled only by the send callbacks.
        sendEnabled = false;

        // The lobby tab sends through sendGlobalChat, and the group tab sends through
        // sendGroupChat with the current user's group id.
        if(!lobbyButton.isEnabled())
            CasinoApplication.sharedApplication.chatManager.sendGlobalChat(msg, sendGlobalChatCallback);

        else if(!groupButton.isEnabled()){
            CasinoApplication.sharedApplication.chatManager.sendGroupChat(core.currentUser.groupInfo.groupId,
                    msg, sendGroupChatCallback);
        }
        // Scrolls to the last row so the conversation's end is visible after sending.
        chatList.setSelection(chatList.getCount() - 1);

    }

    /**
     * Shared by every report request; the toast appears only while the fragment is resumed.
     */
    private RemoteClient.Callback<Void> reportMessageCallback = new RemoteClient.Callback<Void>() {

        @Override
        public void onSuccess(final Void response) throws RemoteClient.FriendlyException{
            DebugLog.d(TAG, "Successfully reported message");

            if (isResumed()) {
                Toast.makeText(getActivity(), "Message reported.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {

            DebugLog.e(TAG, "Failed to report message: " + failure.friendlyMessage);

            if (isResumed()) {
                Toast.makeText(getActivity(), "Failed to report message.", Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Hides the indicator and sets sendEnabled again whether or not the fragment is resumed, so a
     * later send is never blocked. Only on success is the sent message appended and the input
     * cleared.
     */
    private RemoteClient.Callback<ActivityChat> sendGlobalChatCallback = new RemoteClient.Callback<ActivityChat>() {

        @Override
        public void onSuccess(final ActivityChat chat) throws RemoteClient.FriendlyException{
            DebugLog.d(TAG, "Successfully sent global chat: " + chat.toString());
            core.metricsManager.pingEventOnce(R.string.metrics_progress_chat_send);
            Appirater.significantEvent(getActivity());

            loadingIndicator.setVisibility(View.GONE);
            sendEnabled = true;

            // Other views are touched only while resumed. After that the fragment may have no activity
            // or live views.
            if (isResumed()) {
                chatText.setText("");

                lobbyChatAdapter.add(chat);
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.e(TAG, "Failed to send global chat: " + failure.friendlyMessage);
            loadingIndicator.setVisibility(View.GONE);
            sendEnabled = true;

            if (isResumed()) {
                // Shows the server's friendly message so the user sees why the send failed.
                Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Same flow as the global callback, but the sent message is appended to the group adapter.
     */
    private RemoteClient.Callback<ActivityChat> sendGroupChatCallback = new RemoteClient.Callback<ActivityChat>() {

        @Override
        public void onSuccess(final ActivityChat chat) throws RemoteClient.FriendlyException{
            DebugLog.d(TAG, "Successfully sent group chat: " + chat.toString());
            core.metricsManager.pingEventOnce(R.string.metrics_progress_chat_send);
            Appirater.significantEvent(getActivity());
            loadingIndicator.setVisibility(View.GONE);
            sendEnabled = true;

            if (isResumed()) {
                chatText.setText("");

                groupChatAdapter.add(chat);
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.e(TAG, "Failed to send group chat: " + failure.friendlyMessage);
            loadingIndicator.setVisibility(View.GONE);
            // The gate is released on failure too, so the user can retry.
            sendEnabled = true;

            if (isResumed()) {
                Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onChatUpdated(PacketPollChat ppc) {

        // Null or empty lists are skipped. casinoChat feeds the lobby tab and newsChat feeds the
        // news tab.
        if (ppc.casinoChat != null && ppc.casinoChat.size() > 0) {
            lobbyChatAdapter.addObjects(ppc.casinoChat);
        }

        if (ppc.newsChat != null && ppc.newsChat.size() > 0) {
            newsChatAdapter.addObjects(ppc.newsChat);
        }

    }

    @Override
    public void onGroupChatUpdated(PacketPollGroupChat ppack){
        // Group messages come in a separate packet and go only to the group adapter.
        if(ppack.groupChat != null && ppack.groupChat.size() > 0) {
            groupChatAdapter.addObjects(ppack.groupChat);
        }
    }

    @Override
    public void notifyUserGroupUpdated() {
        // Only the flag is refreshed; the group tab's visibility was set in onCreateView.
        groupChatEnabled = core.currentUser.isNonPendingMemberOfUserGroup();
    }

    @Override
    public void notifyUserHappyPeriodUpdated() {
        // we don't care about this
    }

    @Override
    public void onDestroyView() {
        // Pairs with addGroupUpdateListener in onLoadView, so the user object keeps no listener
        // after the view is gone.
        core.currentUser.removeGroupUpdateListener(this);
        super.onDestroyView();
    }
}
