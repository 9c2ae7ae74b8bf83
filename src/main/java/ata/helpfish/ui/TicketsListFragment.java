package ata.helpfish.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.helpfish.R;
import ata.helpfish.data.TicketsLoader;
import ata.helpfish.data.model.Message;
import ata.helpfish.data.model.Ticket;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists tickets in two sections, active then closed, each with a title. An empty result opens
 * ticket creation straight away.
 */
public class TicketsListFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = TicketsListFragment.class.getSimpleName();

    private TicketsAdapter mAdapter;
    private TicketsListHelper mHelper;
    private View mLoadingIndicator;
    private View mEmptyListLabel;

    public static TicketsListFragment newInstance() {
        return new TicketsListFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is the parent fragment when nested, otherwise the activity. Either must
        // implement TicketsListHelper or this cast throws.
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            mHelper = (TicketsListHelper) parentFragment;
        } else {
            mHelper = (TicketsListHelper) context;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only one loader, so the id is not checked in the callbacks.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.hf_fragment_tickets_list, container, false);

        View btnCreateTicket = root.findViewById(R.id.button_create);
        btnCreateTicket.setOnClickListener(b -> mHelper.createTicket());

        mLoadingIndicator = root.findViewById(R.id.loadingIndicator);
        mEmptyListLabel = root.findViewById(R.id.emptyListLabel);

        RecyclerView recyclerView = root.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mAdapter = new TicketsAdapter());

        return root;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        TicketsLoader loader = new TicketsLoader(getActivity());
        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        List<Ticket> ticketList = TicketsLoader.cursorToTicketsList(data);

        Log.d(TAG, "onLoadFinished, tickets = \r\n\t" + TextUtils.join("\r\n\t", ticketList));

        // The loading indicator stays until the first result and is never shown again.
        mLoadingIndicator.setVisibility(View.GONE);
        mEmptyListLabel.setVisibility(ticketList.isEmpty() ? View.VISIBLE : View.GONE);
        mAdapter.setItems(ticketList);

        // Only while resumed, so a reload in the background does not start ticket creation.
        if (ticketList.isEmpty() && isResumed()) {
            mHelper.createTicket();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        Log.d(TAG, "onLoaderReset");
    }

    private void onTicketClicked(Ticket ticket) {
        Log.d(TAG, "on ticket clicked, ticket=" + ticket);
    }

    public interface TicketsListHelper {
        void createTicket();
        void openTicket(long ticketId);
    }

    /**
     * Row layout is: active title, active tickets, closed title, closed tickets. A title is
     * omitted when its section is empty. Example: 2 active and 3 closed give title 0, tickets 1-2,
     * title 3, tickets 4-6, and 7 rows.
     */
    private class TicketsAdapter extends RecyclerView.Adapter<TicketsAdapter.ViewHolder> {

        /**
         * View types are indexes into ITEM_LAYOUTS, so the two must stay aligned.
         */
        final int TYPE_TICKET = 0;
        final int TYPE_CATEGORY_TITLE = 1;

        final int[] ITEM_LAYOUTS = new int[] {
                R.layout.hf_list_item_ticket,
                R.layout.hf_list_item_tickets_section_title
        };

        List<Ticket> mActiveTickets = Collections.emptyList();
        List<Ticket> mClosedTickets = Collections.emptyList();

        TicketsAdapter() {
            setHasStableIds(true);
        }

        @Override
        public int getItemViewType(int position) {
            if (position == getActiveTicketsSectionTitlePosition()
                    || position == getClosedTicketSectionTitlePosition()
            ) {
                return TYPE_CATEGORY_TITLE;
            } else {
                return TYPE_TICKET;
            }
        }

        @Override
        public TicketsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(ITEM_LAYOUTS[viewType], parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TicketsAdapter.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            if (viewType == TYPE_TICKET) {
                Ticket ticket = getTicket(position);
                holder.title.setText(getString(R.string.ticket_title, ticket.id));

                Message msg = ticket.lastMessage;
                holder.lastMessage.setText(msg != null ? msg.content : "");
                holder.timestamp.setText(
                        msg != null ? DateUtils.formatSameDayTime(
                                        msg.timestamp, System.currentTimeMillis(),
                                        DateFormat.SHORT, DateFormat.SHORT
                        )
                        : "");

                // show number of unread messages
                if (ticket.unreadMessages > 0) {
                    holder.unreadNumber.setVisibility(View.VISIBLE);
                    // The unread view is a TextView in some layouts only. Elsewhere it just
                    // toggles visibility.
                    if (holder.unreadNumber instanceof TextView) {
                        ((TextView) holder.unreadNumber)
                                .setText(Integer.toString(ticket.unreadMessages));
                    }
                } else {
                    holder.unreadNumber.setVisibility(View.GONE);
                }

                // Skips the title rows so colors cycle over tickets alone. Example: 2 active, 3
                // closed, position 5 gives 5 - 1 - 1 = 3, and with 4 colors that picks colors[3].
                int colorIdx = position;

                if (!mActiveTickets.isEmpty()) {
                    colorIdx -= 1; // decrease after active tickets title
                }

                if (!mClosedTickets.isEmpty()
                        && position > getClosedTicketSectionTitlePosition() // decrease after closed tickets title
                ) {
                    colorIdx -= 1;
                }

                int[] circleBgColors = getResources().getIntArray(R.array.tickets_list_bg_colors);
                // Guards the modulo below against an empty color array.
                if (circleBgColors.length > 0) {
                    int circleBgColor = circleBgColors[colorIdx % circleBgColors.length];
                    holder.itemView.setBackgroundColor(circleBgColor);
                }

            } else if (position == getActiveTicketsSectionTitlePosition()) {
                holder.title.setText(R.string.active_tickets);

            } else if (position == getClosedTicketSectionTitlePosition()) {
                holder.title.setText(R.string.history);
            }
        }

        @Override
        public int getItemCount() {
            return mActiveTickets.size() + (mActiveTickets.isEmpty() ? 0 : 1) // +1 for section title
                    + mClosedTickets.size() + (mClosedTickets.isEmpty() ? 0 : 1); // +1 for section title
        }

        @Override
        public long getItemId(int position) {
            if (position == getActiveTicketsSectionTitlePosition()) {
                // Title ids sit at the top of the long range so they do not collide with ticket
                // ids.
                return Long.MAX_VALUE - 1;
            } else if (position == getClosedTicketSectionTitlePosition()) {
                return Long.MAX_VALUE;
            } else {
                return getTicket(position).id;
            }
        }

        void setItems(List<Ticket> tickets) {
            if (tickets == null) {
                tickets = Collections.emptyList();
            }

            // Fresh lists on every load. Each section keeps the input order.
            mActiveTickets = new ArrayList<>();
            mClosedTickets = new ArrayList<>();

            for (Ticket ticket : tickets) {
                if (ticket.isActive()) {
                    mActiveTickets.add(ticket);
                } else {
                    mClosedTickets.add(ticket);
                }
            }

            notifyDataSetChanged();
        }

        int getActiveTicketsSectionTitlePosition() {
            // NO_POSITION (-1) matches no row, so with no active tickets position 0 is a
            // closed-section row.
            return mActiveTickets.isEmpty() ? RecyclerView.NO_POSITION : 0;
        }

        int getClosedTicketSectionTitlePosition() {
            // With no closed tickets this equals getItemCount(), a position never bound, so no
            // closed title appears.
            return mActiveTickets.size() + (mActiveTickets.isEmpty() ? 0 : 1); // +1 for section title
        }

        Ticket getTicket(int position) {
            if (position == getActiveTicketsSectionTitlePosition()
                    || position == getClosedTicketSectionTitlePosition()
            ) {
                return null;
            } else if (position < getClosedTicketSectionTitlePosition()) {
                // Minus 1 for the active title at position 0.
                return mActiveTickets.get(position - 1); // section title
            } else {
                // Offset past the closed title, e.g. position 4 with the title at 3 gives
                // mClosedTickets[0].
                return mClosedTickets.get(position - getClosedTicketSectionTitlePosition() - 1); // section title
            }
        }

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final ImageView icon;
            final TextView title;
            final TextView lastMessage;
            final TextView timestamp;
            final View unreadNumber;

            ViewHolder(View view) {
                super(view);
                view.setOnClickListener(this);

                icon = view.findViewById(R.id.icon);
                title = view.findViewById(R.id.text_title);
                lastMessage = view.findViewById(R.id.text_message);
                timestamp = view.findViewById(R.id.text_timestamp);
                unreadNumber = view.findViewById(R.id.text_unread_number);

                view.setOnClickListener(v -> {
                    // Title rows return null from getTicket and are ignored.
                    Ticket ticket = TicketsAdapter.this.getTicket(getAdapterPosition());
                    if (ticket != null) {
                        mHelper.openTicket(ticket.id);
                    }
                });
            }

            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                Ticket ticket = TicketsAdapter.this.getTicket(position);
                onTicketClicked(ticket);
            }

        }
    }
}
