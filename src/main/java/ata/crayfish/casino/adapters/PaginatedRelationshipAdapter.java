/*
 * A relationship list that loads friends page by page and hands row drawing to
 * RelationshipAdapter.getViewCommon. getView requests the next page when a row near the end is
 * drawn. reset and loadNextPage both go through loadPage, which turns the page counter into an
 * item offset.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ata.crayfish.models.Friend;

import itembox.crayfish.x.R;

import java.util.List;

public abstract class PaginatedRelationshipAdapter extends PaginatedAdapter<Friend> {
	private static final String TAG = PaginatedRelationshipAdapter.class.getCanonicalName();
	
	public PaginatedRelationshipAdapter(Context context, List<Friend> objects, Integer pageSize, PaginatedListDelegate paginatedListDelegate) {
		super(context, R.layout.cell_relationship, objects, pageSize, paginatedListDelegate);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (shouldLoadNextPage(position)) {
			loadNextPage();
		}
		
		Friend friend = getItem(position);
		return RelationshipAdapter.getViewCommon(context, position, convertView, parent, friend);
	}
	
	@Override
	public void reset() {
		if (objects != null) {
			clear();
		}
		page = initialPage;
		loadingNextPage = true;
		noMorePages = false;
		notifyDataSetChanged();
		loadPage(true);
	}
	
	@Override
	protected void loadNextPage() {
		page++;
		loadingNextPage = true;
		loadPage(false);
	}
	
	private void loadPage(boolean reload) {
		// Page 3 with a page size of 20 requests 20 items starting at index 60.
		int startIndex = page * pageSize;
		
		paginatedListDelegate.getPage(startIndex, pageSize, reload);
	}
}
