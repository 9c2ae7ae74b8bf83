/*
 * Lobby bar that previews the two newest chat messages across the news, group and lobby channels,
 * each with a coloured channel label. When the bar is attached, and a user is logged in, it
 * registers as a chat listener and fills itself. Chat poll callbacks then refill it only when a
 * relevant channel brought new messages. Tapping the bar or its button opens the chat screen, and
 * both controls are disabled for a second so the screen cannot be opened twice.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.listeners.ChatListener;
import ata.crayfish.casino.models.ActivityChat;
import ata.crayfish.casino.models.packets.PacketPollChat;
import ata.crayfish.casino.models.packets.PacketPollGroupChat;
import ata.crayfish.casino.utility.Appirater;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatPreviewBar extends RelativeLayout implements ChatListener {
  private static final String TAG = ChatPreviewBar.class.getCanonicalName();

  private TextView chatPreviewType1;
  private TextView chatPreviewText1;
  private TextView chatPreviewType2;
  private TextView chatPreviewText2;
  private ImageButton chatButton;

  /**
   * Set when the view leaves the window, and never cleared in this class. It stops the delayed
   * re-enable from touching a view that is no longer shown.
   */
  private boolean detached = false;
  
  public ChatPreviewBar(final Context context, AttributeSet attrs) {
    super(context, attrs);
    
    if (isInEditMode()) {
      return;
    }
    
    LayoutInflater inflater = (LayoutInflater)context.getSystemService
        (Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.widget_chat_preview_bar, this, true);
    this.setBackgroundResource(R.drawable.chat_bar);
    chatPreviewType1 = (TextView)findViewById(R.id.tv_chat_preview_type_1);
    chatPreviewText1 = (TextView)findViewById(R.id.tv_chat_preview_text_1);
    chatPreviewType2 = (TextView)findViewById(R.id.tv_chat_preview_type_2);
    chatPreviewText2 = (TextView)findViewById(R.id.tv_chat_preview_text_2);
    chatButton = (ImageButton)findViewById(R.id.btn_chat);
    
    // The click handler is wired only when the view is hosted by MainActivity, because it needs
    // that activity to open the chat screen.
    if (getContext() instanceof MainActivity) {
      final MainActivity mainActivity = (MainActivity)getContext();
      
      OnClickListener ocl = new OnClickListener() {
        public void onClick(View v) {
          // The bar and the button share one listener, so both are disabled together to block a
          // second tap from either of them.
          chatButton.setEnabled(false);
          ChatPreviewBar.this.setEnabled(false);
          Appirater.significantEvent(context);
          // Re-enables both controls 1000 ms after the tap unless the view has been detached in
          // the meantime.
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              if (detached) {
                // Don't re-enable the controls once the view has been detached.
                return;
              }
              chatButton.setEnabled(true);
              ChatPreviewBar.this.setEnabled(true);
              
            }
          }, 1000);
          CasinoApplication.sharedApplication.mediaManager.playClick();
          mainActivity.showChatActivity();
        }
      };
      this.setOnClickListener(ocl);
      chatButton.setOnClickListener(ocl);
    }
  }
  
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    
    // The listener is registered only for a logged-in user, and update() runs right away so the
    // bar is filled on attach without waiting for the next poll.
    if (!isInEditMode() && CasinoApplication.sharedApplication.isLoggedIn()) {
      CasinoApplication.sharedApplication.chatManager.addChatListner(this);
      update();
    }
  }
  
  @Override
  protected void onDetachedFromWindow() {
    detached = true;
    // Checks login again before removing the listener, in the same way the add step was guarded.
    if (CasinoApplication.sharedApplication.isLoggedIn()) {
      CasinoApplication.sharedApplication.chatManager.removeChatListener(this);
    }
    super.onDetachedFromWindow();
  }

  public void update() {
    // The lobby list is passed only when the "lobby_show" preference is on, which defaults to
    // true. The group list is passed only for a non-pending group member; in every other case null
    // leaves that channel out.
    populateChatPreviews(CasinoApplication.sharedApplication.chatManager.getNewsChat(),
        PreferenceManager.getDefaultSharedPreferences(getContext())
            .getBoolean("lobby_show", true)
            ? CasinoApplication.sharedApplication.chatManager.getLobbyChat() : null,
        CasinoApplication.sharedApplication.currentUser.isNonPendingMemberOfUserGroup()
            ? CasinoApplication.sharedApplication.chatManager.getGroupChat() : null,
        true);
  }
  
  /**
   * Merges the non-null lists and sorts them by ascending timestamp. The second-to-last message
   * goes in row 1 and the last message in row 2, so the newest is always at the bottom. With only
   * one message it goes in row 1 and row 2 is blanked.
   */
  private void populateChatPreviews(List<ActivityChat> newsChat, List<ActivityChat> lobbyChat,
      List<ActivityChat> groupChat,
      boolean animate) {
    List<ActivityChat> chat = new ArrayList<ActivityChat>();
    
    if (newsChat != null) {
      chat.addAll(newsChat);
    }
    // Group membership is checked here too, so a non-null group list is still dropped for a user
    // who is not a non-pending member.
    if (groupChat != null && CasinoApplication.sharedApplication.currentUser
        .isNonPendingMemberOfUserGroup()) {
      chat.addAll(groupChat);
    }
    if (lobbyChat != null) {
      chat.addAll(lobbyChat);
    }
    
    // The sort is stable, so messages with equal timestamps keep the order news, group, lobby set
    // by the adds above.
    Collections.sort(chat, new Comparator<ActivityChat>() {
      public int compare(ActivityChat item1, ActivityChat item2) {
        return ((Integer)item1.timestamp).compareTo(item2.timestamp);
      }
    });
    
    ActivityChat lastMessage1 = null;
    ActivityChat lastMessage2 = null;
    SpannableStringBuilder last1;
    SpannableStringBuilder last2;
    
    // chatType: 2 = news, 0 = lobby, anything else = group
    if (chat.size() == 0) {
      chatPreviewType1.setText("");
      last1 = new SpannableStringBuilder("");
      chatPreviewType2.setText("");
      last2 = new SpannableStringBuilder("");
    }
    else if (chat.size() == 1) {
      lastMessage1 = chat.get(0);
      if (lastMessage1.chatType == 2) {
        chatPreviewType1.setText(getContext().getString(R.string.chat_type_news));
        chatPreviewType1.setTextColor(getResources().getColor(R.color.chat_news));
      }
      else if (lastMessage1.chatType == 0) {
        chatPreviewType1.setText(getContext().getString(R.string.chat_type_lobby));
        chatPreviewType1.setTextColor(getResources().getColor(R.color.chat_lobby));
      }
      else {
        chatPreviewType1.setText(getContext().getString(R.string.chat_type_group));
        chatPreviewType1.setTextColor(getResources().getColor(R.color.chat_group));
      }
      last1 = new SpannableStringBuilder(lastMessage1.username + ": " + lastMessage1.message);

      chatPreviewType2.setText("");
      last2 = new SpannableStringBuilder("");
    }
    else {
      // With three or more messages only the last two after sorting are shown; for example,
      // timestamps 5, 9 and 12 show 9 in row 1 and 12 in row 2.
      lastMessage1 = chat.get(chat.size() - 2);
      if (lastMessage1.chatType == 2) {
        chatPreviewType1.setText(getContext().getString(R.string.chat_type_news));
        chatPreviewType1.setTextColor(getResources().getColor(R.color.chat_news));
      }
      else if (lastMessage1.chatType == 0) {
        chatPreviewType1.setText(getContext().getString(R.string.chat_type_lobby));
        chatPreviewType1.setTextColor(getResources().getColor(R.color.chat_lobby));
      }
      else {
        chatPreviewType1.setText(getContext().getString(R.string.chat_type_group));
        chatPreviewType1.setTextColor(getResources().getColor(R.color.chat_group));
      }
      last1 = new SpannableStringBuilder(lastMessage1.username + ": " + lastMessage1.message);

      lastMessage2 = chat.get(chat.size() - 1);
      if (lastMessage2.chatType == 2) {
        chatPreviewType2.setText(getContext().getString(R.string.chat_type_news));
        chatPreviewType2.setTextColor(getResources().getColor(R.color.chat_news));
      }
      else if (lastMessage2.chatType == 0) {
        chatPreviewType2.setText(getContext().getString(R.string.chat_type_lobby));
        chatPreviewType2.setTextColor(getResources().getColor(R.color.chat_lobby));
      }
      else {
        chatPreviewType2.setText(getContext().getString(R.string.chat_type_group));
        chatPreviewType2.setTextColor(getResources().getColor(R.color.chat_group));
      }
      last2 = new SpannableStringBuilder(lastMessage2.username + ": " + lastMessage2.message);
    }

    // Colours the username and the colon after it; a username of "Ann" gets span 0 to 4, which
    // covers "Ann:". An rgb value of 0 leaves the default colour, and the OR sets full alpha, so
    // 0x3366CC becomes the opaque colour 0xFF3366CC.
    if (lastMessage1 != null && lastMessage1.username_rgb != 0) {
      last1.setSpan(new ForegroundColorSpan(0xFF000000 | lastMessage1.username_rgb),
          0, lastMessage1.username.length() + 1,
          Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    }
    if (lastMessage2 != null && lastMessage2.username_rgb != 0) {
      last2.setSpan(new ForegroundColorSpan(0xFF000000 | lastMessage2.username_rgb),
          0, lastMessage2.username.length() + 1,
          Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    }
    
    chatPreviewText1.setText(last1);
    chatPreviewText2.setText(last2);

    if (animate) {
      // Alpha runs from 1 to 0 over 100 ms, then repeats 4 times in reverse, which gives five
      // passes, so all four labels blink for about half a second.
      Animation animation = new AlphaAnimation(1, 0);
      animation.setDuration(100);
      animation.setRepeatCount(4);
      animation.setRepeatMode(Animation.REVERSE);

      chatPreviewType1.startAnimation(animation);
      chatPreviewText1.startAnimation(animation);
      chatPreviewType2.startAnimation(animation);
      chatPreviewText2.startAnimation(animation);
    }
  }

  @Override
  public void onChatUpdated(PacketPollChat packet) {
    // Refreshes when the poll brought any news, or brought lobby messages while the lobby
    // preference is on; lobby messages that are hidden by the preference trigger nothing.
    boolean update = (packet.newsChat != null && packet.newsChat.size() > 0);
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
    boolean shouldUpdateLobby = pref.getBoolean("lobby_show", true);
    if (packet.casinoChat != null && packet.casinoChat.size() > 0 && shouldUpdateLobby) {
      update = true;
    }
    if (update) {
      update();
    }
  }

  @Override
  public void onGroupChatUpdated(PacketPollGroupChat packet) {
    // A group poll with a null or empty list changes nothing shown, so the refresh and its blink
    // are skipped.
    if (packet.groupChat == null || packet.groupChat.size() <= 0) {
      return;
    }
    update();
  }
}
