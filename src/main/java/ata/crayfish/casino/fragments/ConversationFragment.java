/*
 * Shows a private-message thread with one user, whose id comes from the fragment arguments, and
 * lets the user send new messages. onShow fetches the whole thread at once, and pollTask then asks
 * only for messages after the newest stored id. Each success or failure callback schedules the
 * next one-shot poll while the fragment is resumed, so polling runs as a chain of single tasks
 * rather than a fixed-rate timer. Fetched and sent messages are merged into the stored
 * conversation by id and then appended to the list adapter, while a flag blocks a second send
 * until the first request answers.
 */
package ata.crayfish.casino.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.adapters.ConversationMessageAdapter;
import ata.crayfish.casino.widgets.NavBar;
import ata.crayfish.listeners.PrivateMessageListener;
import ata.crayfish.models.private_message.Conversation;
import ata.crayfish.models.private_message.PrivateMessage;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ConversationFragment extends BaseFragment implements PrivateMessageListener {

    private static final String TAG = ConversationFragment.class.getCanonicalName();
    /**
     * Argument key for the other user's id; read in onCreateView and written back in
     * onSaveInstanceState.
     */
    public static String KEY_USER_ID = "user_id";

    /**
     * Null until the first successful fetch; its message list is what new messages are checked
     * against by id and where pollTask takes the last id from.
     */
    private Conversation conversation;

    private int userId;

    private ImageView background;
    private NavBar navBar;
    
    private int lastMessageId;
    private ListView list;
    private ProgressBar inputLoadingIndicator;
    private ProgressBar loadingIndicator;

    private EditText pmText;
    private ImageButton sendButton;

    /**
     * False while a send request is pending, so taps and Enter presses during that time are
     * ignored; both send callbacks set it back to true.
     */
    private boolean sendEnabled;

    private ConversationMessageAdapter messageAdapter;

    /**
     * Delay in seconds before each poll; every schedule call made with it is one-shot.
     */
    private int private_message_poll_rate = 5;
    /**
     * The pending poll, replaced each time resumePoll or a fetch callback schedules a new one.
     */
    private ScheduledFuture<?> pollFuture;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_conversation, container, false);

        background = (ImageView) rootView.findViewById(R.id.iv_background);
        navBar = (NavBar) rootView.findViewById(R.id.nav_bar);

        list = (ListView) rootView.findViewById(R.id.lv_messages);

        inputLoadingIndicator = (ProgressBar) rootView.findViewById(R.id.input_pb_loading_indicator);
        loadingIndicator = (ProgressBar) rootView.findViewById(R.id.pb_loading_indicator);

        pmText = (EditText) rootView.findViewById(R.id.et_pm_message);
        sendButton = (ImageButton) rootView.findViewById(R.id.btn_pm_send);

        // Resizes the window when the soft keyboard opens so the input row stays above it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Bundle arguments = getArguments();
        // A null arguments bundle throws here; a missing key yields 0, and pollTask skips its
        // request when userId is 0.
        userId = arguments.getInt(KEY_USER_ID);

        sendEnabled = true;

        // Decoding the full-screen background can run out of memory; in that case the image is
        // dropped and the view's background is cleared.
        try {
            Drawable background = getActivity().getResources().getDrawable(R.drawable.default_bg);
            this.background.setImageDrawable(background);
        } catch (OutOfMemoryError e) {
            this.background.setBackgroundResource(0);
        }

        // Starts empty; the first successful fetch swaps in a fresh adapter filled from the reply.
        ArrayList<PrivateMessage> messages = new ArrayList<PrivateMessage>();
        messageAdapter = new ConversationMessageAdapter(getActivity(), messages);
        list.setAdapter(messageAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();
            }
        });

        pmText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs on both gaining and losing focus, so the last message stays in view as the
                // keyboard opens or closes.
                list.setSelection(list.getCount() - 1);
            }
        });
        
        pmText.setImeActionLabel("Send", EditorInfo.IME_ACTION_SEND);
        pmText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Example: a hardware Enter key sends ACTION_DOWN and then ACTION_UP; only the
                // down event sends, but both are reported as handled so the editor takes no
                // default action for either.
                boolean handled = false;
                boolean wasSend = actionId == EditorInfo.IME_ACTION_SEND;
                boolean wasReturn = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;

                if (wasSend || (wasReturn && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    sendPrivateMessage();
                }

                if (wasSend || wasReturn) {
                    handled = true;
                }

                return handled;
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPrivateMessage();
            }
        });

        // A conversation still held from an earlier view is replayed into the new adapter.
        if (conversation != null && conversation.messages != null) {
            onPrivateMessageUpdate(conversation.messages);
        }

        return rootView;
    }

    @Override
    public void onPrivateMessageUpdate(List<PrivateMessage> privateMessages) {
        for (PrivateMessage ntrMessage : privateMessages) {
            messageAdapter.add(ntrMessage);
        }
    }

    @Override
    protected void onShow() {
        super.onShow();
        resumePoll();
        // Suppresses nav bar notices for this user while the thread is open, then asks for the
        // whole conversation with last id 0; the callback restarts the poll chain.
        navBar.disablePrivateMessageNoticesForUser(userId);
        core.privateMessageManager.getConversation(userId, 0, processConversationCallback);
    }

    @Override
    protected void onHide() {
        super.onHide();
        pausePoll();
        // Passes -1 in place of a user id when the fragment is hidden.
        navBar.disablePrivateMessageNoticesForUser(-1);
    }

    @Override
    public void pausePoll() {
        // Nothing happens when the worker pool is absent; cancel(true) may interrupt the poll task
        // if it is running at that moment.
        if (ATAApplication.WORKERS != null) {
            if (pollFuture != null && !pollFuture.isCancelled()) {
                pollFuture.cancel(true);
            }
        }
    }

    @Override
    public void resumePoll() {
        if (ATAApplication.WORKERS != null) {
            // Schedules only when no poll is pending, so repeated calls do not stack polls.
            if (pollFuture == null || pollFuture.isCancelled()) {
                pollFuture = ATAApplication.WORKERS.schedule(
                        pollTask,
                        private_message_poll_rate,
                        TimeUnit.SECONDS
                );
            }
        }
    }

    /**
     * Runs on a worker thread. Example: stored ids 10, 11, 12 make it pass 12; with no
     * conversation or an empty list it passes 0, the same value onShow uses for the full fetch. A
     * userId of 0 skips the request, and since no callback then follows, the chain stops.
     */
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            int lastMessageId = 0;
            if (conversation != null) {
                List<PrivateMessage> messages = conversation.messages;
                if (messages != null && !messages.isEmpty()) {
                    lastMessageId = messages.get(messages.size()-1).id;
                }
            }
            if (userId != 0) {
                core.privateMessageManager.getConversation(userId, lastMessageId, processConversationCallback);
            }
        }
    };

    /**
     * Shared by onShow and pollTask. Views are touched only while the fragment is resumed;
     * otherwise the reply is dropped and no next poll is scheduled.
     */
    private RemoteClient.Callback<Conversation> processConversationCallback = new RemoteClient.Callback<Conversation>() {
        @Override
        public void onSuccess(Conversation result) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully retrieved conversation: " + result.toString());
            if (isResumed()) {
                if (pollFuture != null) {
                    // cancel(false) drops a poll that has not started yet without interrupting one
                    // that is running, so at most one poll is left waiting.
                    pollFuture.cancel(false);
                }
                pollFuture = ATAApplication.WORKERS.schedule(pollTask, private_message_poll_rate, TimeUnit.SECONDS);

                // if list selection was at last message, keep it that way
                int previousMessagesCount = messageAdapter.getCount();

                // The first reply becomes the stored conversation. Later replies are merged by
                // message id. Each reply names the other user.
                messageAdapter.setUsername(result.otherUsername);
                // On the first reply the list is rebuilt from a new empty adapter, so it shows
                // exactly conversation.messages and rows in the old adapter are not carried over.
                if (conversation == null) {
                    conversation = result;
                    messageAdapter = new ConversationMessageAdapter(getActivity(), new ArrayList<PrivateMessage>());
                    messageAdapter.setUsername(result.otherUsername);
                    list.setAdapter(messageAdapter);
                    messageAdapter.addObjects(conversation.messages);
                } else {
                    // Later replies go through the id check, so messages already stored are not
                    // shown twice.
                    processConversationMessages(result.messages);
                }

                if (list.getSelectedItemPosition() == previousMessagesCount) {
                    // jump to end
                    list.setSelection(list.getCount() - 1);
                }

                inputLoadingIndicator.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            // A failure still schedules the next poll at the same rate and shows the friendly
            // message from the failure.
            DebugLog.e(TAG, "Failed to retrieve conversation: " + failure.friendlyMessage);
            if (isResumed()) {
                if (pollFuture != null) {
                    pollFuture.cancel(false);
                }
                pollFuture = ATAApplication.WORKERS.schedule(pollTask, private_message_poll_rate, TimeUnit.SECONDS);
                inputLoadingIndicator.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.GONE);
                Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Adds only messages whose id is not yet stored, to both the stored list and the adapter, in
     * reply order. Example: stored ids 1, 2, 3 and a reply holding 3 and 4 add only 4. Every
     * incoming message is compared with every stored one, so the cost grows with both sizes. With
     * no stored conversation nothing is added.
     */
    private void processConversationMessages(List<PrivateMessage> privateMessages) {
        List<PrivateMessage> newMessages = new ArrayList<PrivateMessage>();

        if (conversation == null) {
            return;
        }

        for (PrivateMessage newMessage : privateMessages) {
            boolean found = false;
            for (PrivateMessage oldMessage : conversation.messages) {
                if (newMessage.id == oldMessage.id) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                newMessages.add(newMessage);
            }
        }
        conversation.messages.addAll(newMessages);
        messageAdapter.addObjects(newMessages);
    }

    private void sendPrivateMessage() {
        // Trimmed first, so a message of only spaces is not sent, and the text that is sent has no
        // outer whitespace.
        String message = pmText.getText().toString().trim();
        if (sendEnabled && message.length() > 0) {
            inputLoadingIndicator.setVisibility(View.VISIBLE);
            // Cleared before the request starts, so a second tap during the request cannot send
            // again.
            sendEnabled = false;
            core.privateMessageManager.sendMessage(userId, message, sendPrivateMessageCallback);
        }
    }

    private RemoteClient.Callback<PrivateMessage> sendPrivateMessageCallback = new RemoteClient.Callback<PrivateMessage>() {
        @Override
        public void onSuccess(PrivateMessage result) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully sent private message: " + result.toString());
            // Re-enabled even when not resumed, so sending works again once the fragment comes
            // back.
            sendEnabled = true;
            if (isResumed()) {
                inputLoadingIndicator.setVisibility(View.GONE);
                pmText.setText("");
                List<PrivateMessage> messages = new ArrayList<PrivateMessage>();
                messages.add(result);
                // Passes through the id check, so a later poll that returns the same message does
                // not add it a second time.
                processConversationMessages(messages);
                list.setSelection(list.getCount() - 1);
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.e(TAG, "Failed to send private message: " + failure.friendlyMessage);
            sendEnabled = true;
            if (isResumed()) {
                inputLoadingIndicator.setVisibility(View.GONE);
                Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }
        // With the conversation cleared, the next poll passes last id 0 and the next successful
        // fetch takes the first-reply branch, rebuilding the adapter from the full reply.
        conversation = null;
        // Only the user id is saved; the messages are fetched again.
        outState.putInt(KEY_USER_ID, userId);
        super.onSaveInstanceState(outState);
    }
}
