/*
 * Hosts the Helpfish screens in a child back stack inside R.id.content, starting from the ticket
 * list and switching to the create-ticket or ticket screen on the callbacks of those children.
 * Polling runs between onResume and onPause. A ticket created while child state is saved is kept
 * in pendingTicketId and opened on the next onResume.
 */
package ata.helpfish.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ata.helpfish.Helpfish;
import ata.helpfish.R;

public abstract class BaseHelpfishFragment
        extends Fragment
        implements TicketsListFragment.TicketsListHelper, BaseCreateTicketFragment.CreateTicketHelper {

    /**
     * Ticket id that arrived after state was saved; null when none is waiting.
     */
    private Long pendingTicketId;

    public BaseHelpfishFragment() {
        setRetainInstance(true);
    }

    @Nullable
    @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.hf_fragment_root, container, false);
        return v;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // A child already in the content container means the list was added before, so it is not
        // added twice; the transaction begun above is then left uncommitted.
        if (fm.findFragmentById(R.id.content) != null) {
            return;
        }
        transaction.add(R.id.content, TicketsListFragment.newInstance());

        transaction.commitAllowingStateLoss();
    }

    @Override public void onResume() {
        super.onResume();
        Helpfish.startPolling(this);
        if (pendingTicketId != null) {
            long id = pendingTicketId;
            pendingTicketId = null;
            onTicketCreated(id);
        }
    }

    @Override public void onPause() {
        Helpfish.endPolling(this);
        super.onPause();
    }

    // Tickets list fragment callback.

    @Override public void createTicket() {
        replaceFragment(CreateTicketFragment.newInstance());
    }

    @Override public void openTicket(long ticketId) {
        replaceFragment(TicketFragment.newInstance(ticketId));
    }

    // Create ticket fragment callback.

    @Override public void onTicketCreated(long ticketId) {
        FragmentManager fm = getChildFragmentManager();
        // Popping the back stack after state is saved would throw IllegalStateException, so the id
        // waits for onResume.
        if (fm.isStateSaved()) {
            pendingTicketId = ticketId;
            return;
        }
        // Removes the create-ticket screen first, so going back from the opened ticket returns to
        // the list.
        fm.popBackStackImmediate();
        openTicket(ticketId);
    }

    /**
     * Returns true when a child screen was popped and false when the back stack is empty.
     */
    public boolean moveBackward() {

        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {

            Utils.hideKeyboard(getActivity());
            fragmentManager.popBackStack();

            return true;
        } else {
            return false;
        }
    }

    private void replaceFragment(Fragment fragment) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.content, fragment);
        // Each switch becomes a back stack entry, so moveBackward can undo it.
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

}
