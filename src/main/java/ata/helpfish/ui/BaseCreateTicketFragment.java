/*
 * Lets the user type a message and opens a new ticket with it through HelpfishService, reporting
 * the new ticket id to the host that implements CreateTicketHelper. While a request is in flight,
 * a headless retained NestedFragment holds the message and the Receiver. A fragment instance
 * re-created after a configuration change finds that holder in onCreate, points the receiver's
 * weak reference at itself and restores the sending state. The Receiver forwards results only
 * while its fragment is added; a failure removes the holder, resets the state and shows a toast.
 */
package ata.helpfish.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ata.helpfish.HelpfishService;
import ata.helpfish.R;
import ata.helpfish.data.model.Ticket;

import java.lang.ref.WeakReference;

/**
 * {@link Fragment} subclass in charge of creating a ticket from the user point of view. Once the
 * ticket is created, the parent fragment or activity is notified through
 * {@link CreateTicketHelper#onTicketCreated(long)}.
 */
abstract public class BaseCreateTicketFragment extends Fragment {

    private static final String TAG = BaseCreateTicketFragment.class.getSimpleName();

    /**
     * Tag used both to add and to look up the retained request holder in the child fragment
     * manager.
     */
    private static final String TAG_NESTED_FRAGMENT = "nested_fragment";

    public interface CreateTicketHelper {

        void onTicketCreated(long ticketId);
    }

    /**
     * Parent fragment if there is one, else the activity; a host that does not implement
     * CreateTicketHelper makes the cast in onAttach throw ClassCastException.
     */
    private CreateTicketHelper mHelper;

    // State.

    protected boolean mIsSending;

    /**
     * Trimmed text of the request in flight, null when nothing is being sent.
     */
    protected String mMessage;

    // Views.

    private EditText mMessageView;

    private View mSendButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Save helper.
        Fragment parent = getParentFragment();
        if (parent != null) {
            // Parent is a fragment.
            mHelper = (CreateTicketHelper) parent;
        } else {
            // Parent is an activity.
            mHelper = (CreateTicketHelper) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        FragmentManager fm = getChildFragmentManager();
        NestedFragment fragment = (NestedFragment) fm.findFragmentByTag(TAG_NESTED_FRAGMENT);
        // A NestedFragment rebuilt through its no-arg constructor has a null receiver, so only one
        // carrying a live receiver counts as a pending request.
        if (fragment != null && fragment.receiver != null) {
            fragment.receiver.fragment = new WeakReference<>(this);
            mIsSending = true;
            mMessage = fragment.message;
        } else {
            mIsSending = false;
            mMessage = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate.
        View v = inflater.inflate(R.layout.hf_fragment_create_ticket, container, false);

        // Message.
        mMessageView = (EditText) v.findViewById(R.id.text_message);
        mMessageView.setOnEditorActionListener((tv, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                // The keyboard send action is ignored while sending; the button path has no such
                // check and instead depends on updateUI disabling the button.
                if (!mIsSending) sendMessage();
                return true;
            }
            return false;
        });

        // Button.
        mSendButton = v.findViewById(R.id.button_send);
        mSendButton.setOnClickListener(view -> sendMessage());

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateUI();
    }

    @Override
    public void onResume() {
        super.onResume();

        Utils.showKeyboardTo(mMessageView);
    }

    private void sendMessage() {
        String message = mMessageView.getText().toString().trim();

        // Check for empty messages.
        if (message.isEmpty()) {
            Log.d(TAG, "Message is empty");
            return;
        }

        Log.d(TAG, "Send message: " + message);

        // Post request -> the result is delivered to the receiver
        Receiver receiver = new Receiver(new Handler());
        // new Handler() binds to the calling thread's looper, and sendMessage runs from UI
        // listeners, so results arrive on the main thread. The fragment is held only weakly, so a
        // pending request does not keep a destroyed instance alive.
        receiver.fragment = new WeakReference<>(this);

        HelpfishService.createTicket(getActivity(), message, receiver);

        // Post nested fragment so we know if is busy (after rotation)
        NestedFragment fragment = new NestedFragment(message, receiver);
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(fragment, TAG_NESTED_FRAGMENT);
        // Allowing state loss lets the holder be added even after state was saved, though it is
        // then missing from that saved state.
        transaction.commitAllowingStateLoss();

        // Update UI
        mIsSending = true;
        mMessage = message;
        updateUI();
    }

    private void onTicketCreated(Ticket ticket) {
        Log.d(TAG, "onTicketCreated, ticket=" + ticket);

        mHelper.onTicketCreated(ticket.id);
    }

    private void onFailed(String error) {
        Log.d(TAG, "onFailed");

        // Pop fragment
        FragmentManager fm = getChildFragmentManager();
        NestedFragment fragment = (NestedFragment) fm.findFragmentByTag(TAG_NESTED_FRAGMENT);
        // The holder may not be present, in which case removal is skipped.
        if (fragment != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fragment);
            transaction.commitAllowingStateLoss();
        }

        // Update UI
        mIsSending = false;
        mMessage = null;
        updateUI();

        // Show error
        if (error == null) {
            // A null error from the service falls back to the default error string.
            error = getString(R.string.default_error_message);
        }
        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
    }

    protected void updateUI() {
        // Send button.
        mSendButton.setEnabled(!mIsSending);
        // The button may be any View; only a TextView gets its label switched between sending and
        // send.
        if (mSendButton instanceof TextView) {
            ((TextView) mSendButton).setText(mIsSending ? R.string.sending : R.string.send);
        }
    }

    @SuppressLint("ValidFragment")
    public static class NestedFragment extends Fragment {

        private final String message;

        private final Receiver receiver;

        /**
         * The framework re-creates fragments through this constructor, leaving both fields null.
         */
        public NestedFragment() {
            this(null, null);
        }

        public NestedFragment(String message, Receiver receiver) {
            // Retained across configuration changes, so the same instance and its receiver outlive
            // the hosting fragment's re-creation.
            setRetainInstance(true);
            this.message = message;
            this.receiver = receiver;
        }
    }

    private static class Receiver extends HelpfishService.Receiver<Ticket> {

        /**
         * Set after construction and replaced by onCreate of each new fragment instance; every
         * callback reads it, so it must be assigned before the request can answer.
         */
        private WeakReference<BaseCreateTicketFragment> fragment;

        private Receiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onResult(Ticket ticket) {
            BaseCreateTicketFragment f = fragment.get();
            // When the fragment was collected or is not added, the result is dropped; onFailed
            // below follows the same rule.
            if (f != null && f.isAdded()) {
                f.onTicketCreated(ticket);
            }
        }

        @Override
        protected void onFailed(String message) {
            BaseCreateTicketFragment f = fragment.get();
            if (f != null && f.isAdded()) {
                f.onFailed(message);
            }
        }
    }
}
