/*
 * Shows a user's avatar image with an optional frame and an optional gift item badge, and keeps
 * both current through listeners on the avatar and item managers. setUser registers this view for
 * one user id and drops the registrations of any previous id, and onDetachedFromWindow drops them
 * again. A gift badge stays visible until a CountDownTimer, set from the gift's expiry against
 * server time, hides it. Visibility changes are posted to the main looper, so they run on the main
 * thread whichever thread calls in.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.managers.AvatarManager;
import ata.crayfish.managers.ItemManager;
import ata.crayfish.models.Comment;
import ata.crayfish.models.GameUser;
import ata.crayfish.models.Item;
import ata.crayfish.models.packets.Gift;

import itembox.crayfish.x.R;

public class UserAvatar extends RelativeLayout implements ItemManager.GiftItemListener {

    private static final String TAG = UserAvatar.class.getCanonicalName();

    private CasinoApplication core;

    private ImageView avatar;
    private ImageView itemView;
    private ImageView frame;

    /**
     * Read once from XML; when false, item listeners are not registered and showItem and
     * removeItem return at once.
     */
    private boolean shouldShowItem;
    private boolean shouldUseLarge;
    private Integer userId = null;
    private CountDownTimer itemExpiryTimer;

    public UserAvatar(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (isInEditMode()) {
            return;
        }
        core = CasinoApplication.sharedApplication;

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.UserAvatar, 0, 0);
        try {
            // Attributes are read by index in the order of the UserAvatar styleable: 0 picks the
            // large layout, 1 the frame, 2 the item badge.
            shouldUseLarge = a.getBoolean(0, false);

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (shouldUseLarge) {
                inflater.inflate(R.layout.widget_user_avatar_large, this, true);
            } else {
                inflater.inflate(R.layout.widget_user_avatar, this, true);
            }
            frame = (ImageView) findViewById(R.id.iv_frame);
            avatar = (ImageView) findViewById(R.id.iv_avatar);
            itemView = (ImageView) findViewById(R.id.iv_item);

            boolean shouldShowFrame = a.getBoolean(1, true);
            shouldShowItem = a.getBoolean(2, true);
            setShowFrame(shouldShowFrame);
            if (shouldShowItem) {
                itemView.setVisibility(VISIBLE);
            } else {
                itemView.setVisibility(GONE);
            }
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Listeners are removed only while logged in; cancelling the timer here stops a pending
        // onFinish from running after the view is detached.
        if (this.userId != null && core.isLoggedIn()) {
            core.itemManager.removeItemListener(userId, this);

            core.avatarManager.removeOnAvatarChangeListener(userId, avatarChangeListener);
            if (itemExpiryTimer != null) {
                itemExpiryTimer.cancel();
                itemExpiryTimer = null;
            }
        }
        super.onDetachedFromWindow();
    }

    public UserAvatar setUser(int userId) {
        // Without both managers the call does nothing and the previous user stays bound.
        if (core.avatarManager == null || core.itemManager == null) {
            return this;
        }

        if (this.userId != null) {
            core.itemManager.removeItemListener(this.userId, this);

            core.avatarManager.removeOnAvatarChangeListener(this.userId, avatarChangeListener);
        }
        this.userId = userId;
        // The placeholder goes in first so the previous user's picture does not linger during the
        // fetch; the manager tags the ImageView with the new id so that late replies for an old id
        // are dropped.
        avatar.setImageResource(R.drawable.avatar_0);
        core.avatarManager.getAvatarImage(
                getContext().getResources(),
                this.userId,
                shouldUseLarge,
                false,
                false,
                avatar);
        core.avatarManager.addOnAvatarChangeListener(userId, avatarChangeListener);
        if (shouldShowItem) {
            core.itemManager.addItemListener(this.userId, this);
        }
        return this;
    }

    public UserAvatar setUser(GameUser user) {
        if (user == null) {
            return this;
        }

        setUser(user.userId);
        if (shouldShowItem) {
            if (user.gift == null) {
                itemView.setImageResource(0);
            } else {
                showItem(
                        core.techTree.getItem(user.gift.id),
                        user.gift.expireDate);
            }
        }

        return this;
    }

    private void showItem(final Item item, int expireDate) {
        if (!shouldShowItem || !core.isLoggedIn()) {
            return;
        }

        // previous item has not removed yet
        if (itemExpiryTimer != null) {
            removeItem();
        }

        // Remaining lifetime in seconds, floored at 0: expireDate 1000 with server time 940 gives
        // 60, and so a 60000 ms timer; an already expired gift gives 0, and the timer finishes at
        // once and hides the badge.
        final int expiry = Math.max(0, expireDate - core.getCurrentServerTime());
        new Handler(getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                itemView.setVisibility(VISIBLE);
                if (item == null) {
                    itemView.setImageResource(R.drawable.gift_box);
                } else {
                    core.assetManager.setDrawable(itemView, "item_" + item.id, R.drawable.gift_box);
                }

                // The timer is created inside the posted runnable, so itemExpiryTimer stays null
                // until the post runs; a removeItem call before then does nothing.
                itemExpiryTimer = new CountDownTimer(expiry * 1000, 1000) {
                    @Override
                    public void onTick(long l) {

                    }

                    @Override
                    public void onFinish() {
                        removeItem();
                    }
                }.start();
            }
        });
    }

    private void removeItem() {
        if (!shouldShowItem) {
            return;
        }
        if (itemExpiryTimer == null) {
            return;
        }
        itemExpiryTimer.cancel();
        itemExpiryTimer = null;
        new Handler(getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE keeps the badge's space in the layout, unlike the GONE used in the
                // constructor when badges are disabled.
                itemView.setVisibility(INVISIBLE);
            }
        });
    }

    @Override
    public void onGiftCommentCreated(Comment comment) {

    }

    @Override
    public void onGiftUpdated(int userId, Gift gift) {
        // Looks up the gift's item in the tech tree and restarts the badge with the gift's expiry.
        showItem(core.techTree.getItem(gift.id), gift.expireDate);
    }

    public void setShowFrame(final boolean showFrame) {
        new Handler(getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (showFrame) {
                    frame.setVisibility(VISIBLE);
                } else {
                    frame.setVisibility(INVISIBLE);
                }
            }
        });
    }

    /**
     * Puts the placeholder back and refetches the image for the current userId whenever the
     * manager signals a change for that id, as invalidateCache and writeAvatarToCache do.
     */
    private AvatarManager.AvatarListener avatarChangeListener = new AvatarManager.AvatarListener() {
        @Override
        public void onAvatarUpdated() {
            avatar.setImageResource(R.drawable.avatar_0);
            UserAvatar.this.core.avatarManager.getAvatarImage(
                    getContext().getResources(),
                    UserAvatar.this.userId,
                    shouldUseLarge,
                    false,
                    false,
                    avatar);
        }
    };
}
