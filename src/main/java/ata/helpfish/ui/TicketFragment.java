/*
 * Shows one support ticket's conversation and lets the user type and send replies. Two loaders,
 * both keyed by the ticket id taken from the fragment arguments, feed the screen. The ticket
 * loader decides whether the input area and keyboard show. The messages loader fills a
 * RecyclerView adapter and advances the stored last-read timestamp through the service. Sending
 * and resending go through the service, and the list only changes when the messages loader
 * delivers a new cursor. The adapter may put a greeting row built from a string resource first,
 * which shifts every message position by one.
 */
package ata.helpfish.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.helpfish.HelpfishService;
import ata.helpfish.R;
import ata.helpfish.data.MessagesLoader;
import ata.helpfish.data.TicketLoader;
import ata.helpfish.data.model.Message;
import ata.helpfish.data.model.Ticket;

import com.annimon.stream.Stream;

import java.text.DateFormat;
import java.util.List;

public class TicketFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = TicketFragment.class.getSimpleName();

    /**
     * Key written by newInstance and read back in onCreate.
     */
    private static final String ARGS_TICKET_ID = "ticket_id";

    /**
     * Distinguishes the two loaders in onCreateLoader and onLoadFinished, so the two ids must
     * differ.
     */
    private static final int TICKET_LOADER_ID = 1;
    private static final int MESSAGES_LOADER_ID = 2;

    private long mTicketId;
    /**
     * Null until the ticket loader delivers, and updateKeyboardState treats null like an inactive
     * ticket.
     */
    private Ticket mTicket;
    private MessagesAdapter mAdapter;
    private RecyclerView mMessagesListView;
    private EditText mMessageView;
    private View mMessageViewContainer;

    /**
     * The ticket id travels in the arguments bundle, which the framework keeps when it recreates
     * the fragment.
     */
    public static TicketFragment newInstance(long ticketId) {
        TicketFragment fragment = new TicketFragment();
        Bundle args = new Bundle();
        args.putLong(ARGS_TICKET_ID, ticketId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes arguments exist, so the fragment must be created through newInstance.
        mTicketId = getArguments().getLong(ARGS_TICKET_ID);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loaders start after onCreateView, so mAdapter and the list view already exist when
        // onLoadFinished runs; initLoader reuses a running loader and redelivers its last result.
        LoaderManager lm = getLoaderManager();
        lm.initLoader(TICKET_LOADER_ID, null, this);
        lm.initLoader(MESSAGES_LOADER_ID, null, this);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.hf_fragment_ticket, container, false);

        mMessagesListView = root.findViewById(R.id.list_messages);
        mMessagesListView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Stacking from the end keeps the newest messages at the bottom, as in a chat.
        layoutManager.setStackFromEnd(true);
        mMessagesListView.setLayoutManager(layoutManager);
        mMessagesListView.setAdapter(mAdapter = new MessagesAdapter());

        mMessageViewContainer = root.findViewById(R.id.new_message_container);
        mMessageView = mMessageViewContainer.findViewById(R.id.text_message);
        // The keyboard's send action and the send button both go through sendTypedInMessage;
        // returning true marks the send action as handled.
        mMessageView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendTypedInMessage();
                return true;
            }
            return false;
        });
        root.findViewById(R.id.button_send).setOnClickListener(v -> sendTypedInMessage());

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplies the ticket state on every resume, so ticket data that arrived while paused
        // takes effect here.
        updateKeyboardState();
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        switch (id) {
            case TICKET_LOADER_ID:
                return new TicketLoader(getActivity(), mTicketId);

            case MESSAGES_LOADER_ID:
                return new MessagesLoader(getActivity(), mTicketId);
        }
        return null;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case TICKET_LOADER_ID:
                this.mTicket = TicketLoader.cursorToTicket(data);
                // The keyboard is only touched while resumed; otherwise onResume applies the new
                // state later.
                if (isResumed()) {
                    updateKeyboardState();
                }
                break;

            case MESSAGES_LOADER_ID:
                List<Message> messages = MessagesLoader.cursorToMessagesList(data);

                Log.d(TAG, "onLoadFinished, messages = \r\n\t" + TextUtils.join("\r\n\t", messages));

                // Takes the newest timestamp among agent, system and sent messages, so user
                // messages still sending or failed are ignored; with agent 100, sent user 150 and
                // failed user 200 it stores 150, and with no matching message nothing is stored.
                Stream.of(messages)
                        .filter(m -> m.isAgentMessage() || m.isSystemMessage() || m.isSent())
                        .map(m -> m.timestamp)
                        .max(Long::compareTo)
                        .executeIfPresent(maxTimestamp ->
                                HelpfishService.updateLastReadTimestamp(getActivity(), mTicketId, maxTimestamp)
                        );

                mAdapter.setItems(messages);
                // The adapter count includes the greeting row, so this scrolls to the last real
                // message.
                mMessagesListView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
                break;
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }

    private void sendTypedInMessage() {
        // Trimming keeps whitespace-only input from being sent, and the field is cleared only
        // after a send was requested.
        String content = mMessageView.getText().toString().trim();
        if (content.isEmpty()) {
            Log.d(TAG, "Message is empty");
            return;
        }
        sendMessage(content);
        mMessageView.setText("");
    }

    private void sendMessage(String content) {
        Log.d(TAG, "Send message: " + content);

        HelpfishService.sendMessage(getActivity(), mTicketId, content);
    }

    private void deleteMessage(long messageId) {
        Log.d(TAG, "delete message, message id=" + messageId);

        HelpfishService.deleteMessage(getActivity(), mTicketId, messageId);
    }

    /**
     * Input and keyboard appear only for a loaded, active ticket, and are hidden in every other
     * case, including before the ticket loads.
     */
    private void updateKeyboardState() {
        if (mTicket != null && mTicket.isActive()) {
            mMessageViewContainer.setVisibility(View.VISIBLE);
            Utils.showKeyboardTo(mMessageView);
        } else {
            mMessageViewContainer.setVisibility(View.GONE);
            Utils.hideKeyboard(getActivity());
        }
    }

    /**
     * Each row's view type is its layout resource id, so onCreateViewHolder can inflate viewType
     * directly.
     */
    private class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder> {

        final int TYPE_MESSAGE_USER = R.layout.hf_list_item_message_user;
        final int TYPE_MESSAGE_FAILED = R.layout.hf_list_item_message_failed;
        final int TYPE_MESSAGE_AGENT = R.layout.hf_list_item_message_agent;
        final int TYPE_MESSAGE_SYSTEM = R.layout.hf_list_item_message_system;

        /**
         * Null until the first setItems, and getItemCount returns 0 then even when a greeting
         * exists.
         */
        List<Message> mMessages;

        MessagesAdapter() {
            // Ids come from message ids, and the greeting row uses -1.
            setHasStableIds(true);
        }

        @NonNull
        @Override
        public MessagesAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(viewType, parent, false);

            MessagesAdapter.ViewHolder holder = new MessagesAdapter.ViewHolder(view);

            // Only some layouts contain a resend button; INVISIBLE hides it on non-failed rows but
            // keeps its space.
            if (holder.mResendButton != null && viewType != TYPE_MESSAGE_FAILED) {
                holder.mResendButton.setVisibility(View.INVISIBLE);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull MessagesAdapter.ViewHolder holder, int position) {
            // The greeting row shows the resource text and no timestamp.
            if (position == 0 && hasMockGreetingMessage()) {
                holder.mMessage.setText(getMockGreetingMessage());
                holder.mTimestamp.setVisibility(View.GONE);
                return;
            }

            Message message = getItem(position);

            holder.mMessage.setText(message.content);

            // Agent messages and sent user messages get a date or time from formatSameDayTime,
            // which shows only the time for today's messages; system messages get no timestamp
            // text here.
            if (message.isAgentMessage() || (message.isUserMessage() && message.isSent())) {
                holder.mTimestamp.setText(DateUtils.formatSameDayTime(
                        message.timestamp, System.currentTimeMillis(),
                        DateFormat.SHORT, DateFormat.SHORT));

            } else if (message.isUserMessage() && message.isSending()) {
                holder.mTimestamp.setText(R.string.sending);

            } else if (message.isUserMessage() && message.isFailed()) {
                holder.mTimestamp.setText(R.string.failed);
                holder.mResendButton.setVisibility(View.VISIBLE);
                // The tag hands the failed message to the resend click listener set up in
                // ViewHolder.
                holder.mResendButton.setTag(message);

            }
        }

        @Override
        public int getItemViewType(int position) {
            // The greeting row reuses the agent layout.
            if (position == 0 && hasMockGreetingMessage()) {
                return TYPE_MESSAGE_AGENT;
            }

            Message message = getItem(position);
            if (message.isUserMessage() && message.isFailed()) {
                return TYPE_MESSAGE_FAILED;
            }
            if (message.isUserMessage()) {
                return TYPE_MESSAGE_USER;
            }
            if (message.isAgentMessage()) {
                return TYPE_MESSAGE_AGENT;
            }
            if (message.isSystemMessage()) {
                return TYPE_MESSAGE_SYSTEM;
            }
            return -1;
        }

        @Override
        public int getItemCount() {
            // For example, three messages plus a greeting give four rows.
            return mMessages != null ? mMessages.size() + (hasMockGreetingMessage() ? 1 : 0) : 0;
        }

        @Override
        public long getItemId(int position) {
            if (position == 0 && hasMockGreetingMessage()) {
                return -1;
            }
            // With a greeting present, position 1 maps to message index 0.
            return mMessages.get(position - (hasMockGreetingMessage() ? 1 : 0)).id;
        }

        Message getItem(int position) {
            return mMessages.get(position - (hasMockGreetingMessage() ? 1 : 0));
        }

        void setItems(List<Message> items) {
            mMessages = items;
            notifyDataSetChanged();
        }

        boolean hasMockGreetingMessage() {
            return getMockGreetingMessage() != null;
        }

        /**
         * Read from resources on every call; a blank or whitespace-only string returns null, which
         * means no greeting row.
         */
        String getMockGreetingMessage() {
            String message = getString(R.string.greeting_ca_message);
            if (message.trim().isEmpty()) {
                return null;
            }
            return message;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView mMessage;
            TextView mTimestamp;
            View mResendButton;

            ViewHolder(View root) {
                super(root);

                // Lookups run once per holder; the resend button is null in layouts without it.
                mMessage = root.findViewById(R.id.text_message);
                mTimestamp = root.findViewById(R.id.text_timestamp);
                mResendButton = root.findViewById(R.id.button_resend);

                // URLs and email addresses in message text become tappable links.
                mMessage.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                mMessage.setLinksClickable(true);

                if (mResendButton != null) {
                    // Resending deletes the failed message and then sends its content again as a
                    // new message through the service.
                    mResendButton.setOnClickListener(v -> {
                        Message message = (Message) v.getTag();

                        // delete first
                        deleteMessage(message.id);

                        // and then resend
                        sendMessage(message.content);
                    });
                }
            }
        }
    }
}
