/*
 * Shows a horizontally scrolling strip of popular items for one target user, with left and right
 * arrows that appear only when more items lie off-screen. After construction, setTargetUser fills
 * the list from core.techTree and wires the taps: "see more" opens an ItemsDialog, and tapping an
 * item opens a GiftDialog, both parented to the given dialog. Both listeners read the
 * localActivityUsers field when tapped, so setLocalActivityUsers may be called before or after
 * setTargetUser. The arrows are recomputed once at the end of setTargetUser and again whenever
 * scrolling comes to rest.
 */
package ata.crayfish.casino.widgets;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ata.common.widget.CustomFontButton;
import ata.common.widget.HorizontalListView;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.adapters.PopularItemAdapter;
import ata.crayfish.casino.dialogs.GiftDialog;
import ata.crayfish.casino.dialogs.ItemsDialog;
import ata.crayfish.models.Item;

import itembox.crayfish.x.R;

import java.util.List;

public class PopularItemList extends RelativeLayout {

	@SuppressWarnings("unused")
    private static final String TAG = PopularItemList.class.getCanonicalName();

	/*----- UI Controls -----*/	
    private CustomFontButton seeMoreButton;
    private ImageView arrowLeft, arrowRight;
    private HorizontalListView itemListView;

    /*----- Local Variables -----*/
    private CasinoApplication core = CasinoApplication.sharedApplication;
    /**
     * Null until setTargetUser runs; scrolledToFirst and scrolledToLast read it, and they are only
     * reached through updateArrows after it is assigned.
     */
    private PopularItemAdapter itemAdapter;

    /*----- Parameters -----*/
    private int userId;
    private String username;
    /**
     * May stay null if never set; the value is passed as is to both dialogs.
     */
    private List<Integer> localActivityUsers;
    
    public PopularItemList(Context context, AttributeSet attrs) {
        super(context, attrs);

        // ignore if in edit mode
        if (isInEditMode()) return;

        LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this layout puts the inflated views under it, so the findViewById calls
        // below can find them.
        inflater.inflate(R.layout.widget_popular_item_list, this, true);

        // get UI Controls
        seeMoreButton = (CustomFontButton) findViewById(R.id.btn_see_more);
        arrowLeft = (ImageView) findViewById(R.id.iv_arrow_left);
        arrowRight = (ImageView) findViewById(R.id.iv_arrow_right);
        itemListView = (HorizontalListView) findViewById(R.id.lv_items);
    }

    public void setLocalActivityUsers(List<Integer> localActivityUsers) {
    	this.localActivityUsers = localActivityUsers;
    }

    /**
     * Each call replaces the adapter and all listeners; userId and username are captured by the
     * listeners, while the parent dialog is handed to each dialog it opens through setParent.
     */
    public void setTargetUser(final int userId, final String username, final Dialog parent) {
    	this.userId = userId;
    	this.username = username;
    	
    	// set on-click-listener for see more button
        seeMoreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ItemsDialog dialog = new ItemsDialog(getContext(), userId, username).setParent(parent);
				dialog.setLocalActivityUsers(localActivityUsers);
				dialog.show();
			}
        });
        
        // create, set adapter & on-click-listener for list view
    	itemAdapter = new PopularItemAdapter(getContext(), core.techTree.getPopularItems());
    	// The adapter is built before the arrow check at the end of this method, because that
    	// check reads the first and last adapter items.
    	itemListView.setAdapter(itemAdapter);
    	itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Item item = (Item) itemAdapter.getItem(position);
	            Utility.showDialog(new GiftDialog(getContext(), item, userId, username, localActivityUsers).setParent(parent), getContext());
			}
    	});
    	
    	// update arrows whenever scrolling stops
    	itemListView.setOnScrollStateChangedListener(new HorizontalListView.OnScrollStateChangedListener() {
			@Override
			public void onScrollStateChanged(ScrollState scrollState) {
				// Arrows are updated only when scrolling stops, not on every scroll step.
				if (scrollState == ScrollState.SCROLL_STATE_IDLE) {
					updateArrows();
				}
			}
		});
    	
    	// update arrows
    	updateArrows();
    }
    
    /**
     * If the list has no children yet, for example before its first layout, both arrows are hidden
     * until a scroll ends.
     */
    private void updateArrows() {
    	// check if scrolled to first item
    	if (scrolledToFirst()) {
    		arrowLeft.setVisibility(View.GONE);
    	} else {
    		arrowLeft.setVisibility(View.VISIBLE);
    	}
    	
    	// check if list scrolled to last item
    	if (scrolledToLast()) {
    		arrowRight.setVisibility(View.GONE);
    	} else {
    		arrowRight.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * The list is at its start when it has no children, or when the leftmost child's tag parses to
     * the id of adapter item 0 (or there is no leftmost child) and the child at index 0 starts at
     * x >= 0. For example, a first child with left = -12 is partly scrolled off, so the left arrow
     * stays visible.
     */
    private boolean scrolledToFirst() {
    	// check if there are no children
    	if (itemListView.getChildCount() == 0)
    		return true;
    	
    	View firstChild = itemListView.getLeftmostChild();
    	Item firstItem = itemAdapter.getItem(0);
    	boolean isFirstElement = (firstChild == null || Integer.valueOf(firstChild.getTag().toString()) == firstItem.id);
    	boolean firstChildVisible = itemListView.getChildAt(0).getLeft() >= 0;
		return isFirstElement && firstChildVisible;
    }
    
    /**
     * Mirrors scrolledToFirst for the right end, using the adapter's last index, getCount() - 1.
     * For example, with a list width of 720 and a last child whose right edge is 740, the right
     * arrow stays visible.
     */
    private boolean scrolledToLast() {
    	// check if there are no children
    	if (itemListView.getChildCount() == 0)
    		return true;
    	
    	View lastChild = itemListView.getRightmostChild();
    	Item lastItem = itemAdapter.getItem(itemAdapter.getCount() - 1);
    	boolean isLastElement = (lastChild == null || Integer.valueOf(lastChild.getTag().toString()) == lastItem.id);
    	boolean lastChildVisible = itemListView.getChildAt(itemListView.getChildCount() - 1).getRight() <= itemListView.getWidth();
    	return isLastElement && lastChildVisible;
    }
}
