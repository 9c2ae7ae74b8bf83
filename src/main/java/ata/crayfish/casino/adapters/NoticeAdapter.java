/*
 * Lists notices newest first, using a gift layout for type 31 notices and a standard layout for
 * the rest. getView fills each row with the message, a fuzzy time since the notice, and either the
 * app icon or the sender's avatar. When the context is a MainActivity, it also wires a button
 * whose click opens the friends list, a user profile or the group lobby, depending on the notice
 * type. addObjects merges new notices without duplicates and re-sorts them with the timestamp
 * comparator.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ata.core.util.Utility;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.models.Notice;

import itembox.crayfish.x.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NoticeAdapter extends BaseAdapter<Notice> {

	/**
	 * Orders by descending timestamp: timestamps 200 and 100 compare as -1, so the notice at 200
	 * comes first.
	 */
	Comparator<Notice> comparator = new Comparator<Notice>() {
		@Override
		public int compare(Notice notice1, Notice notice2) {
			int time1 = notice1.timestamp;
			int time2 = notice2.timestamp;

			if (time1 > time2) {
				return -1;
			} else if (time1 == time2) {
				return 0;
			} else {
				return 1;
			}
		};
	};

	private static final int NORMAL_NOTICE_CELL = 0, GIFT_NOTICE_CELL = 1;

	private Context context;

	public NoticeAdapter(Context context, List<Notice> notices) {
		super(context, R.layout.cell_notification, notices);
		this.context = context;

	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		Notice notice = getItem(position);
		if (notice.type == 31) {
			return GIFT_NOTICE_CELL;
		}
		return NORMAL_NOTICE_CELL;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The layout is chosen only at inflation. A recycled view already matches the row's type
		// because getItemViewType keeps the two types apart.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (getItemViewType(position) == GIFT_NOTICE_CELL) {
				convertView = inflater.inflate(R.layout.cell_gift_notification, parent, false);
			} else {
				convertView = inflater.inflate(R.layout.cell_notification, parent, false);
			}
		}

		if (position % 2 == 0) {
			convertView.setBackgroundResource(R.color.clear);
		} else {
			convertView.setBackgroundResource(R.color.alternate_cell_bg);
		}

		View friendsView = convertView.findViewById(R.id.friends_view);

		friendsView.setVisibility(View.GONE);

		TextView messageLabel = (TextView) convertView.findViewById(R.id.tv_message);
		TextView timeAgoLabel = (TextView) convertView.findViewById(R.id.tv_time);

		ImageView userPicture = (ImageView) convertView.findViewById(R.id.iv_avatar);
		ImageView userPictureFrame = (ImageView) convertView.findViewById(R.id.iv_frame);

		final Button contextViewButton = (Button) convertView.findViewById(R.id.btn_context_view);

		final Notice notice = getItem(position);

		// Elapsed seconds are measured against server time: a server time of 1000 and a timestamp
		// of 940 give 60.
		int totalSecondsAgo = core.getCurrentServerTime() - notice.timestamp;
		timeAgoLabel.setText(Utility.formatFuzzyDuration(totalSecondsAgo));

		messageLabel.setText(notice.noticeData.message);

		// System notices show the app icon instead of a user avatar
		switch (notice.type) {
		case 30:
		case 32:
		case 16:
		case 10:
			userPicture.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_launcher));
			userPictureFrame.setVisibility(View.INVISIBLE);
			break;

		default:
			// The placeholder replaces any picture left on a recycled row before avatarManager is
			// asked for this sender's image.
			userPicture.setImageResource(R.drawable.avatar_0);
			core.avatarManager.getAvatarImage(context.getResources(), notice.noticeData.userId, false, false, false, userPicture);
			userPictureFrame.setVisibility(View.VISIBLE);
			break;
		}
		// Outside a MainActivity, the button keeps whatever visibility and listener the view
		// already had.
		if (context instanceof MainActivity) {
			final MainActivity mainActivity = (MainActivity) context;

			// Types 32 and 16 hide the button and drop its listener, so a recycled row cannot fire
			// an earlier row's action.
			if (notice.type == 32 || notice.type == 16) {
				contextViewButton.setVisibility(View.INVISIBLE);
				contextViewButton.setOnClickListener(null);

			} else {
				contextViewButton.setVisibility(View.VISIBLE);

				switch (notice.type) {
				case 28:
				case 30:
					contextViewButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							mainActivity.showFriendsList();
						}
					});
					break;

				case 7:
				// These types open the signed-in user's own profile, while types not listed here
				// open the sender's profile.
				case 31:
				case 8:
					contextViewButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							mainActivity.showUserProfile(core.currentUser.getUserId());
						}
					});
					break;

				case 10:
					contextViewButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							mainActivity.showGroupLobby();
						}
					});
					break;

				default:
					contextViewButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							mainActivity.showUserProfile(notice.noticeData.userId);
						}
					});
					break;
				}
			}
		}

		return convertView;
	}

	@Override
	public void addObjects(List<Notice> noticesToAdd) {
		// The list is reversed before appending. If nothing new is added, a second reverse
		// restores the original order; otherwise the sort rebuilds newest-first order. Because
		// Collections.sort is stable, notices with equal timestamps keep their order from after
		// the reverse and appends.
		Collections.reverse(objects);
		boolean shouldNotify = false;
		for (Notice noticeToAdd : noticesToAdd) {
			// Duplicates are found with contains, so Notice equality decides what counts as
			// already present.
			if (!objects.contains(noticeToAdd)) {
				objects.add(noticeToAdd);
				shouldNotify = true;
			}
		}
		if (shouldNotify) {
			sortNotices();
			notifyDataSetChanged();
		} else {
			Collections.reverse(objects);
		}
	}

	public void sortNotices() {
		Collections.sort(objects, comparator);
	}
}
