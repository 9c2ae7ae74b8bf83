/*
 * Shows a paginated list of friends in one of two modes chosen at construction: a friends view
 * with message and join-game buttons, or a chip view where each row collects or sends chips.
 * getView fills the row from the superclass's holder, records in boundFriends which friend each
 * relation button now shows, and wires click handlers that call MainActivity or the relationship
 * manager. The send and collect callbacks run later and use boundFriends to act on a button only
 * if its row, which a list may recycle, still shows the same friend. Otherwise the shared Friend
 * flags carry the new state to the next bind.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.widget.CustomFontButton;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.utility.ActivityUtils;
import ata.crayfish.managers.RelationshipManager;
import ata.crayfish.models.Friend;
import ata.crayfish.models.GameActivity;
import ata.crayfish.models.packets.PacketCollectChips;

import itembox.crayfish.x.R;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

//Represents a long list of friends
public class FriendsListAdapter extends PaginatedRelationshipAdapter {
    private static final String TAG = FriendsListAdapter.class.getCanonicalName();

    /**
     * Values for friendListType. getView's switch handles only these two, and for any other value
     * this method leaves the function and relation buttons as the superclass's getView returned
     * them.
     */
    public static final int FRIENDS_LIST_TYPE_FRIENDS_VIEW = 0;
    public static final int FRIENDS_LIST_TYPE_CHIP_COLLECT_VIEW = 1;

    /**
     * Passed to the superclass as the page size, so items are paged 25 at a time.
     */
    private static final int PAGE_SIZE  = 25;

    private int friendListType;

    // The friend each relation button is currently bound to.
    private final Map<View, Friend> boundFriends = new WeakHashMap<View, Friend>();

    public FriendsListAdapter(Context context, List<Friend> objects, PaginatedAdapter.PaginatedListDelegate delegate, int friendListType) {
        super(context, objects, PAGE_SIZE, delegate);

        this.friendListType = friendListType;
    }


    /**
     * Empties the list and tells the list view to redraw, so no rows of the old data remain.
     */
    public void removeAllObjects() {
        clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View cellConvertView, ViewGroup parent) {
        View view = super.getView(position, cellConvertView, parent);
        final RelationshipAdapter.RelationshipCellViewHolder holder = (RelationshipAdapter.RelationshipCellViewHolder)view.getTag();
        final Friend friend = getItem(position);
        // Rebinding overwrites the entry for a recycled button, so the callbacks' check
        // boundFriends.get(button) == friend is false once the row shows someone else. The keys
        // are weak, so buttons no longer referenced drop out of the map.
        boundFriends.put(holder.relationButton, friend);

        // Profile, message and join clicks need MainActivity; under any other context those
        // listeners are not set here.
        if (context instanceof MainActivity) {
            holder.friendCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    core.mediaManager.playClick();
                    ((MainActivity)context).showUserProfile(friend.userId);
                }
            });
        }

        switch (friendListType) {
            case FRIENDS_LIST_TYPE_FRIENDS_VIEW:
                holder.functionButton.setVisibility(View.VISIBLE);
                holder.functionButton.setText("SEND\nMESSAGE");
                holder.functionButton.setBackgroundResource(R.drawable.button_alternate1);
                holder.functionButton.setEnabled(true);
                if (context instanceof MainActivity) {
                    holder.functionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            core.mediaManager.playClick();
                            ((MainActivity) context).showConversation(friend.userId);
                        }
                    });
                }
                holder.relationButton.setVisibility(View.VISIBLE);
                holder.relationButton.setText("JOIN\nGAME");

                //The friend must currently be in an activity
                boolean friendIsInActivity = friend.activityType != 0
                   && friend.activitySubType != 0
                   && friend.activityId != 0;

                //They must be in a different activity than you
                boolean differentActivity = true;
                // Join is turned off when the friend's activity matches the user's own on all
                // three fields; with no current activity, any friend activity with all fields
                // nonzero is joinable. For example, friend (1, 2, 5) against current (1, 2, 5)
                // gives a greyed button, and against (1, 2, 6) an active one.
                GameActivity currentActivity = CasinoApplication.sharedApplication.currentUser.currentActivity;
                if (currentActivity != null &&
                        friend.activityType == currentActivity.activityType &&
                        friend.activitySubType == currentActivity.activitySubType &&
                        friend.activityId == currentActivity.activityId) {
                    differentActivity = false;
                }

                // The two conditions choose the look as well as the state: enabled rows get full
                // alpha and the default background, others half alpha and the alternate
                // background.
                if (friendIsInActivity && differentActivity) {
                    holder.relationButton.setEnabled(true);
                    holder.relationButton.setBackgroundResource(ata.helpfish.R.drawable.button_default);
                    ActivityUtils.setAssetAlpha(holder.relationButton, 1.0f);
                } else {
                    holder.relationButton.setEnabled(false);
                    holder.relationButton.setBackgroundResource(R.drawable.button_alternate2);
                    ActivityUtils.setAssetAlpha(holder.relationButton, 0.5f);
                }
                // The listener is attached even when the button is disabled; a disabled button
                // does not deliver the click, so join runs only from an enabled row.
                if (context instanceof MainActivity) {
                    holder.relationButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GameActivity gameActivity = GameActivity.createActivity(friend.activityType, friend.activitySubType, friend.activityId);
                            ((MainActivity) context).joinGame(gameActivity);
                        }
                    });
                }

                break;
            case FRIENDS_LIST_TYPE_CHIP_COLLECT_VIEW:
                holder.functionButton.setVisibility(View.GONE);

                holder.relationButton.setVisibility(View.VISIBLE);
                // Three states, checked in order: a received gift comes first, so a friend with
                // chipGiftReceived set shows collect even if sending to them is disabled.
                if (friend.chipGiftReceived) {
                    //You can collect from this friend
                    holder.relationButton.setBackgroundResource(R.drawable.button_collect_chips);
                    holder.relationButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The loading indicator shows and the button is disabled until a
                            // callback responds, so repeated taps do not start a second request
                            // for the same gift.
                            holder.loadingIndicator.setVisibility(View.VISIBLE);
                            holder.relationButton.setEnabled(false);
                            RelationshipManager relationshipManager = CasinoApplication.sharedApplication.relationshipManager;
                            relationshipManager.collectChips(
                                        friend.userId,
                                        new CollectChipsCallback(friend, holder.relationButton, holder.coinPop, holder.collectAmount, holder.loadingIndicator)
                                         );

                            core.mediaManager.startEventOneShot("FreebieCollect");
                        }
                    });
                    holder.relationButton.setEnabled(true);
                } else if (friend.chipGiftSendingDisabled) {
                    //Sending chips to this friend is currently disabled
                    holder.relationButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_send_chips));
                    // Shown with the send background but disabled; no listener is set in this
                    // state.
                    holder.relationButton.setEnabled(false);
                } else {
                    //You can send chips to this user
                    holder.relationButton.setBackgroundResource(R.drawable.button_send_chips);
                    holder.relationButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            holder.loadingIndicator.setVisibility(View.VISIBLE);
                            holder.relationButton.setEnabled(false);
                            CasinoApplication.sharedApplication.relationshipManager.sendChips(
                                    friend.userId,
                                    new SendChipsCallback(
                                        friend,
                                        holder.relationButton,
                                        holder.loadingIndicator
                                    )
                            );
                            core.mediaManager.startEventOneShot("FreebieCollect");
                        }
                    });
                    holder.relationButton.setEnabled(true);
                }
                break;
        }

        return view;
    }

    //Moves and enlarges the collect amount label, then fades it out
    private void animateCollectAmountLabel(final TextView label) {
        // Density turns the 30 dp shift into pixels; at density 2.0 the label moves 60 px left.
        DisplayMetrics metrics = core.getResources().getDisplayMetrics();
        float scale = metrics.density;

        label.setVisibility(View.VISIBLE);

        // Passing false lets each child keep its own interpolator; setDuration on the set still
        // gives both children the same 700 ms.
        AnimationSet animationSet = new AnimationSet(false);

        TranslateAnimation translateAnimation = new TranslateAnimation(0, -30 * scale, 0, 0);
        // Scales from 1x to 2x around the label's own center, so it grows in place while it
        // slides.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(scaleAnimation);
        animationSet.setDuration(700);

        // The fade starts only when the move-and-grow ends, giving about 1000 ms in all: 700 ms,
        // then 300 ms.
        animationSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation animation2 = new AlphaAnimation(1.0f, 0.0f);
                animation2.setDuration(300);

                animation2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hiding the label and setting its text colour to white leave it ready for
                        // the next collect on this row.
                        label.setVisibility(View.GONE);
                        label.setTextColor(context.getResources().getColor(R.color.white));
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                    @Override
                    public void onAnimationStart(Animation animation) { }
                });
                label.startAnimation(animation2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationStart(Animation animation) { }

        });

        label.startAnimation(animationSet);
    }

    /**
     * Handles the result of a send. The view references may be null, and each is checked before
     * use. The button is touched only while its row still shows this friend.
     */
    private class SendChipsCallback implements RemoteClient.Callback<Void> {

        private Friend friend;
        private CustomFontButton button;
        private View loading;

        public SendChipsCallback(Friend friend, CustomFontButton button, View loading) {
            this.friend = friend;
            this.button = button;
            this.loading = loading;
        }

        @Override
        public void onSuccess(Void entity) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully sent chips");
            // The flag lives on the shared Friend, so even if this row was recycled, the next bind
            // of this friend shows sending as disabled.
            friend.chipGiftSendingDisabled = true;

            if (loading != null) {
                loading.setVisibility(View.GONE);
            }
            // The == test compares identity: the button changes only if its row is still bound to
            // this exact Friend object.
            if (button != null && boundFriends.get(button) == friend) {
                button.setEnabled(false);
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.e(TAG, "Failed to send chips: " + failure.friendlyMessage);
            Toast.makeText(getContext(), "Failed to send chips: " + failure.friendlyMessage, Toast.LENGTH_SHORT).show();

            if (loading != null) {
                loading.setVisibility(View.GONE);
            }
            if (button != null && boundFriends.get(button) == friend) {
                // Re-enabled so the user can try the send again.
                button.setEnabled(true);
            }
        }
    }

    /**
     * Handles a collect result. On success it animates the gain on the row and turns the button
     * into a send-chips button for the same friend. Like SendChipsCallback, it touches row views
     * only while the row still shows this friend.
     */
    private class CollectChipsCallback implements RemoteClient.Callback<PacketCollectChips> {

        private Friend friend;
        private CustomFontButton button;
        private ImageView coinPop;
        private TextView collectAmount;
        private View loading;

        public CollectChipsCallback(Friend friend, CustomFontButton button, ImageView coinPop, TextView collectAmount, View loading) {
            this.friend = friend;
            this.button = button;
            this.coinPop = coinPop;
            this.collectAmount = collectAmount;
            this.loading = loading;
        }

        @Override
        public void onSuccess(PacketCollectChips entity) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully collected chips " + entity.toString());
            // Cleared on the shared Friend so that later binds show the send state instead of
            // collect.
            friend.chipGiftReceived = false;

            core.noticeManager.chipCollected();

            if (loading != null) {
                loading.setVisibility(View.GONE);
            }
            // A null button skips both branches. When the row now shows another friend, refreshing
            // the whole list lets getView redraw it from the updated flags.
            if (button != null && boundFriends.get(button) != friend) {
                // The row now shows another friend; a rebind shows this friend's new state.
                notifyDataSetChanged();
            } else if (button != null && coinPop != null && collectAmount != null) {

                // Changing the resource id first makes the next setImageResource load the
                // animation again, since ImageView skips a call that repeats its current id; the
                // frame animation then restarts from its first frame.
                coinPop.setImageResource(-1);
                coinPop.setImageResource(R.drawable.animation_coin_pop);
                AnimationDrawable coinPopAnimation = (AnimationDrawable) coinPop.getDrawable();
                coinPopAnimation.start();

                String collectText = Utility.formatDecimal(entity.amount, true);
                collectAmount.setText(collectText);
                animateCollectAmountLabel(collectAmount);

                //The button now sends chips back to this friend
                button.setBackgroundResource(R.drawable.button_send_chips);
                // Replaces the collect listener. A tap disables the button and hands the same
                // loading view to SendChipsCallback, which hides it when the send finishes.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        button.setEnabled(false);

                        CasinoApplication.sharedApplication.relationshipManager.sendChips(
                                friend.userId,
                                new SendChipsCallback(friend,
                                        button,
                                        loading)
                        );
                    }
                });

                // Enabled unless a send to this friend has already succeeded, so a row cannot send
                // to the same friend twice.
                button.setEnabled(!friend.chipGiftSendingDisabled);
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.e(TAG, "Failed to collect chips: " + failure.friendlyMessage);
            Toast.makeText(getContext(), "Failed to collect chips: " + failure.friendlyMessage, Toast.LENGTH_SHORT).show();

            if (loading != null) {
                loading.setVisibility(View.GONE);
            }
            if (button != null && boundFriends.get(button) == friend) {
                // Restores the button so the collect can be retried; chipGiftReceived stays set on
                // failure.
                button.setEnabled(true);
            }
        }
    }
}
