/*
 * Shows PlayerInvite contacts as a selectable, name-filterable list. allInvites holds every
 * contact added through addObjects, deduplicated and sorted by name; the inherited objects list
 * holds what is displayed, either allInvites itself or a filter result; selected holds tapped
 * contacts independently of both, so selections survive filtering. Tapping a row toggles its
 * contact, plays a sound and reports the new count to the listener, while getSelected and reset
 * read and clear the selection.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import ata.crayfish.casino.listeners.InviteAdapterListener;
import ata.crayfish.casino.models.PlayerInvite;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InviteViewAdapter extends BaseAdapter<PlayerInvite> {
	@SuppressWarnings("unused")
	private static final String TAG = InviteViewAdapter.class.getCanonicalName();
	/**
	 * Master list that the filter searches; only addObjects fills it, so contacts passed to the
	 * constructor alone are not matched by filtering.
	 */
	protected ArrayList<PlayerInvite> allInvites = new ArrayList<PlayerInvite>();
	/**
	 * Lookups go through PlayerInvite's equals and hashCode, so a contact stays selected even when
	 * its row is recycled or filtered out.
	 */
	protected Set<PlayerInvite> selected = new HashSet<PlayerInvite>();
	protected InviteAdapterListener listener;
	
	Filter myFilter = new Filter() {
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Swaps the displayed list for the filtered copy while allInvites stays whole, so a
			// shorter prefix later brings hidden contacts back.
			objects = (ArrayList<PlayerInvite>) results.values;
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			ArrayList<PlayerInvite> newList = new ArrayList<PlayerInvite>();
			for (PlayerInvite item : allInvites) {
				// Case-insensitive prefix match: constraint "jo" keeps "John" and "joan" but drops
				// "Bojo".
				if (item.getName().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
					newList.add(item);
				}
			}
			results.values = newList;
			results.count = newList.size();
			return results;
		}
	};
	
	public InviteViewAdapter(Context context, List<PlayerInvite> objects, InviteAdapterListener listener) {
		super(context, R.layout.cell_phone_contact, objects);
		this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.cell_phone_contact, parent, false);
		}

		// fancy zebra striping
		if (position % 2 == 0) {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.alternative_background_1));
		} else {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.alternative_background_2));
		}
		
		final PlayerInvite contact = getItem(position);
		final ImageView thumbnail = (ImageView) convertView.findViewById(R.id.iv_thumbnail);

		TextView username = (TextView) convertView.findViewById(R.id.tv_username);
		username.setText(contact.getName());

		// Add a check mark to the list item if this contact is selected
		final ImageView checkMark = (ImageView) convertView.findViewById(R.id.iv_check_mark);
		final ImageView checkBox = (ImageView) convertView.findViewById(R.id.iv_checkbox);
		// Exactly one of check mark and empty box is visible, and both are set on each bind
		// because the row may be recycled.
		if (selected.contains(contact)) {
			checkMark.setVisibility(View.VISIBLE);
			checkBox.setVisibility(View.GONE);
		} else {
			checkMark.setVisibility(View.GONE);
			checkBox.setVisibility(View.VISIBLE);
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is replaced on each bind, so it always toggles the contact this row
				// now shows, flipping its two icons directly instead of redrawing the list.
				if (selected.contains(contact)) {
					checkMark.setVisibility(View.GONE);
					checkBox.setVisibility(View.VISIBLE);
					selected.remove(contact);
					core.mediaManager.playClick();
				} else {
					checkMark.setVisibility(View.VISIBLE);
					checkBox.setVisibility(View.GONE);
					selected.add(contact);
					core.mediaManager.startEventOneShot("FreebieCollect");
				}
				if (listener != null) {
					listener.updateSelectedCount(selected.size());
				}
			}
		});

		return convertView;
	}
	
	public List<PlayerInvite> getSelected() {
		// Returns a new list, so callers cannot change the selection; order follows set iteration,
		// not display order.
		return new ArrayList<PlayerInvite>(selected);
	}
	
	@Override
	public void addObjects(List<PlayerInvite> newInvites) {
		boolean contentChanged = false;
		for (PlayerInvite invite : newInvites) {
			// Only contacts not already present are added: adding [A, B] when A exists adds just
			// B.
			if (!allInvites.contains(invite)) {
				allInvites.add(invite);
				contentChanged = true;
			}
		}

		// Sorts and redraws only when something was added; pointing objects at allInvites also
		// replaces any active filter result with the full list.
		if (contentChanged) {
			Collections.sort(allInvites, new Comparator<PlayerInvite>() {
				@Override
				public int compare(final PlayerInvite lhs, final PlayerInvite rhs) {
					return lhs.getName().compareToIgnoreCase(rhs.getName());
				}
			});
			objects = allInvites;
			notifyDataSetChanged();
		}
	}

	@Override
	public Filter getFilter() {
		return myFilter;
	}

	/**
	 * Clears the selection and redraws so every row shows unchecked; the listener's count is not
	 * updated here.
	 */
	public void reset() {
		selected.clear();
		notifyDataSetChanged();
	}
}
