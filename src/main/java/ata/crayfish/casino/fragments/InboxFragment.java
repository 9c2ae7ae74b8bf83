/*
 * Shows the user's private-message conversations in a list and keeps that list in step with the
 * server. Each time the fragment is shown, it requests the inbox and registers itself for
 * notifications. A change in the unread-conversation count triggers another fetch through the same
 * shared callback, which replaces the adapter's rows only while the fragment is resumed. Tapping a
 * row marks it read and opens that conversation. A long press asks for confirmation, then clears
 * the messages remotely and removes the row once the server answers. onLoadView dereferences the
 * views bound in onCreateView, so it relies on that having run first.
 */
package ata.crayfish.casino.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.widget.CustomFontButton;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.adapters.InboxConversationAdapter;
import ata.crayfish.casino.widgets.NavBar;
import ata.crayfish.listeners.NotificationListener;
import ata.crayfish.models.Notice;
import ata.crayfish.models.TransientNotice;
import ata.crayfish.models.private_message.Conversation;
import ata.crayfish.models.private_message.Inbox;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.List;

public class InboxFragment extends BaseFragment implements NotificationListener
{
    private static final String TAG = InboxFragment.class.getCanonicalName();

    private ImageView background;
    private ListView list;
    private InboxConversationAdapter conversationAdapter;
    private ProgressBar loadingIndicator;
    private TextView noConvosText;
    private NavBar navBar;
    private CustomFontButton newMessageButton;

    public InboxFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_inbox, container, false);
        background = (ImageView) view.findViewById(R.id.iv_background);
        navBar = (NavBar) view.findViewById(R.id.nav_bar);
        list = (ListView) view.findViewById(R.id.lv_conversations);
        loadingIndicator = (ProgressBar) view.findViewById(R.id.pb_loading_indicator);
        noConvosText = (TextView) view.findViewById(R.id.tv_no_conversation_text);
        // ListView shows this empty view whenever the adapter holds no items, so an empty inbox
        // needs no manual visibility toggling.
        list.setEmptyView(view.findViewById(R.id.rl_no_conversation_item));
        newMessageButton = (CustomFontButton)view.findViewById(R.id.btn_new_message);

        // Init adapter
        conversationAdapter = new InboxConversationAdapter(getActivity(), new ArrayList<Conversation>());
        list.setAdapter(conversationAdapter);

        try
        {
            background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_bg));
        }
        catch(OutOfMemoryError oom)
        {
            background.setBackgroundResource(0);
        }
        return view;
    }

    @Override
    public void onShow()
    {
        super.onShow();
        // Load inbox
        core.privateMessageManager.getInbox(callback);
        // Registered here and removed in onHide, so count changes trigger inbox refetches only
        // between those two calls.
        core.noticeManager.addNotificationListener(this);
    }

    @Override
    public void onHide()
    {
        super.onHide();
        core.noticeManager.removeNotificationListener(this);
    }

    @Override
    public void onLoadView()
    {
        super.onLoadView();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id)
            {
                final Conversation c = (Conversation) list.getAdapter().getItem(position);
                // A null item or an other-user id of 0 or less gives no conversation to open, so
                // the tap does nothing.
                if (c == null || c.otherUserId <= 0)
                {
                    return;
                }
                core.noticeManager.markConversationRead(c);
                // Zeroing the count locally and notifying the adapter updates the row at once,
                // without waiting for another inbox fetch.
                c.unreadMessagesCount = 0;
                conversationAdapter.notifyDataSetChanged();
                core.mediaManager.playClick();

                // Navigation happens only while resumed, and the cast assumes the host activity is
                // MainActivity.
                if(isResumed())
                {
                    ((MainActivity) getActivity()).showConversation(c.otherUserId);
                }
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View view, final int position, long id) {

                final Conversation conversation = (Conversation) list.getAdapter().getItem(position);

                AlertDialog.Builder ad = new AlertDialog.Builder(getActivity())
                    .setTitle("Delete Conversation?")
                    .setMessage("Are you sure you want to delete this conversation?");
                // Only the positive button does work; the cancel button has a null listener and
                // just dismisses the dialog.
                ad.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The spinner is shown before the remote call and hidden again in both the
                        // success and the failure branch.
                        loadingIndicator.setVisibility(View.VISIBLE);
                        core.privateMessageManager.clearPrivateMessages(conversation.otherUserId, new RemoteClient.Callback<Void>() {
                            @Override
                            public void onSuccess(Void result) throws RemoteClient.FriendlyException {
                                // The result is posted to the UI thread through the activity; if
                                // the fragment is no longer attached, getActivity() is null and
                                // the update is skipped.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            core.noticeManager.markConversationRead(conversation);
                                            // The row is removed only after the server confirms
                                            // the deletion, so a failed request leaves the list
                                            // unchanged.
                                            conversationAdapter.remove(conversation);
                                            loadingIndicator.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(final RemoteClient.Failure failure) {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadingIndicator.setVisibility(View.GONE);
                                            // Checked again because the activity can go away
                                            // between posting the Runnable and its running.
                                            if (getActivity() != null) {
                                                Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
                ad.setNegativeButton(android.R.string.cancel, null);
                ad.show();
                // Returning true consumes the long press, so the ordinary item-click handler does
                // not also fire for it.
                return true;
            }
        });

        newMessageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Taps are ignored unless the fragment is resumed, which also keeps the click
                // sound from playing.
                if(isResumed())
                {
                    ((MainActivity)getActivity()).showNewPrivateMessageView();
                    core.mediaManager.playClick();
                }
            }
        });
    }



    private RemoteClient.Callback<Inbox> callback = new RemoteClient.Callback<Inbox>()
    {
        @Override
        public void onSuccess(Inbox result) throws RemoteClient.FriendlyException
        {
            DebugLog.d(TAG, "Successfully retrieved inbox");
            // A response that arrives after the fragment has left the resumed state changes
            // nothing, including the unread count in the notice manager.
            if(isResumed())
            {
                // Clearing before adding replaces the whole list, so repeated fetches do not
                // duplicate rows.
                conversationAdapter.clear();
                conversationAdapter.addObjects(result.conversations);
                core.noticeManager.updateUnreadConversationCount(result.totalUnreadConversationCount);
                loadingIndicator.setVisibility(View.GONE);
                // The empty-state text is set only after a response or failure arrives.
                noConvosText.setText(getActivity().getResources().getString(R.string.no_conversation));
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure)
        {
            DebugLog.e(TAG, "Failed to retrieve inbox: " + failure.friendlyMessage);
            if(isResumed())
            {
                loadingIndicator.setVisibility(View.GONE);
                Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
                noConvosText.setText(getActivity().getResources().getString(R.string.no_conversation));
            }
        }
    };

    //#region NotificationListener



    @Override
    public void onUnreadConversationCountChanged(int inbox)
    {
        // Refreshes by refetching the full inbox through the shared callback, which then
        // republishes the server's total unread count.
        core.privateMessageManager.getInbox(callback);
    }

    /**
     * The remaining notification events do not affect the inbox, so their handlers do nothing.
     */
    @Override
    public void onFollowersCountChanged(int count)
    {

    }

    @Override
    public void onFreeChipsCountChanged(int count)
    {

    }

    @Override
    public void onNoticeUnreadCountChanged(int count)
    {

    }

    @Override
    public void onNoticeReceived(Notice notice)
    {

    }

    @Override
    public void onTransientNoticeReceived(List<TransientNotice> notices) {

    }

    @Override
    public void onGroupJoinRequestCountChanged(int inbox) {

    }
    @Override
    public void onRewardInboxCountChanged(int inbox)
    {

    }



    //#endregion
}
