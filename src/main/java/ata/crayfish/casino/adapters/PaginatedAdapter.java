/*
 * Base for list adapters that grow one page at a time by asking a PaginatedListDelegate for more
 * data. The noMorePages and loadingNextPage flags gate shouldLoadNextPage, so one request runs at
 * a time and none follow the last page. addObjects, setAreMorePages and onFailure clear the
 * loading flag, and reset restarts from initialPage.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;

import java.util.List;

public abstract class PaginatedAdapter<T> extends BaseAdapter<T> {
	private static final String TAG = PaginatedAdapter.class.getCanonicalName();
	
	protected int pageSize = 0;
	protected PaginatedListDelegate paginatedListDelegate = null;
	protected int initialPage = 0;
	
	public int page = 0;
	
	protected boolean noMorePages = false;
	protected boolean loadingNextPage = false;
	protected int sizeOfLastAddition = 0;
	
	public interface PaginatedListDelegate {
		void getPage(Integer startingIndex, Integer pageSize, boolean reload);
	}
	
	public PaginatedAdapter(Context context, int resource, List<T> objects, Integer pageSize, PaginatedListDelegate paginatedListDelegate) {
		super(context, resource, objects);
		this.pageSize = pageSize;
		this.paginatedListDelegate = paginatedListDelegate;
	}
	
	protected boolean shouldLoadNextPage(int position) {
		// Loading triggers once the position passes half of the last batch counted back from the
		// end. With 50 items and a last batch of 25, the threshold is 37.5, so position 38
		// qualifies.
		return  (position > getCount() - (sizeOfLastAddition / 2.0)) && !noMorePages && !loadingNextPage;
	}
	
	protected void loadNextPage() {
		page++;
		loadingNextPage = true;
		// The base version passes the page counter itself as the first argument.
		paginatedListDelegate.getPage(page, pageSize, false);
	}
	
	protected boolean isLoadingCell(int position) {
		return position == getCount() - 1 && loadingNextPage;
	}

	@Override
	public void addObjects(List<T> objects) {
		// sizeOfLastAddition counts only items that were actually new, and it feeds the threshold
		// in shouldLoadNextPage.
		sizeOfLastAddition = 0;
		boolean shouldNotify = false;
		for (T object : objects) {
			if (!this.objects.contains(object)) {
				this.objects.add(object);
				sizeOfLastAddition++;
				shouldNotify = true;
			}
		}
		
		loadingNextPage = false;
		if (shouldNotify) {
			notifyDataSetChanged();
		}
	}
	
	public int getPageSize() {
		return pageSize;
	}
	
	public void onFailure(RemoteClient.Failure failure) {
		DebugLog.e(TAG, "Failed to load page " + page);
		// A failure stops further paging, and the list is refreshed only when a page after the
		// first failed.
		setAreMorePages(false);
		if (page != 0) {
			notifyDataSetChanged();
		}
	}
	
	public void setAreMorePages(boolean value) {
		loadingNextPage = false;
		noMorePages = !value;
	}
	
	public void reset() {
		if (objects != null) {
			clear();
		}
		page = initialPage;
		loadingNextPage = true;
		noMorePages = false;
		notifyDataSetChanged();
		paginatedListDelegate.getPage(initialPage, pageSize, true);
	}
}
