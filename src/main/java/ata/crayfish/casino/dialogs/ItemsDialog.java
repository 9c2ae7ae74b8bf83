/*
 * Shows a gift picker for one user. onCreate reads the active items from the application's tech
 * tree and splits them by sortType: items with sortType 1 go to the chip list and every other item
 * goes to the sticker list, each list with its own ItemAdapter. Two buttons call showChipGifts,
 * which shows one list, hides the other and disables the button for the list now shown. Tapping
 * any item opens a GiftDialog for it, and the picker cancels itself once that gift is sent.
 * showGiftDialog reads the parent and local activity users when it runs, so setParent and
 * setLocalActivityUsers must be called before an item is tapped.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ata.common.widget.CustomFontButton;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.adapters.ItemAdapter;
import ata.crayfish.casino.utility.Appirater;
import ata.crayfish.casino.utility.DeviceUtils;
import ata.crayfish.models.Item;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ItemsDialog extends Dialog {
    private static final String TAG = ItemsDialog.class.getCanonicalName();

    // Variables
    private int userId;
    private String username;
    /**
     * Stays null unless setLocalActivityUsers is called, and is handed unchanged to each
     * GiftDialog.
     */
    private List<Integer> localActivityUsers;
    /**
     * Passed on to each GiftDialog through its setParent; null if setParent was never called.
     */
    private Dialog parent;

    // Item Variables
    private ItemAdapter chipItemAdapter, stickerItemAdapter;

    // UI Variables
    private StickyListHeadersListView stickerItemsListView;
    private ListView chipItemsListView;

    private CustomFontButton chipButton;
    private CustomFontButton stickerButton;

    // Core
    private CasinoApplication core = CasinoApplication.sharedApplication;

    /**
     * username must not be null, because onCreate upper-cases it for the title.
     */
    public ItemsDialog(Context context, int userId, String username) {
        super(context, R.style.AppTheme_ProfileModal);
        this.userId = userId;
        this.username = username;
    }

    /**
     * Returns this so the call can be chained straight after the constructor.
     */
    public ItemsDialog setParent(Dialog parent) {
        this.parent = parent;
        return this;
    }

    public void setLocalActivityUsers(List<Integer> localActivityUsers) {
        this.localActivityUsers = localActivityUsers;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every time the dialog is created, it is reported to Appirater as a significant event.
        Appirater.significantEvent(getContext());

        // Window features must be requested before content is set; Android throws if this comes
        // after setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_items);

        // Exit
        findViewById(R.id.btn_exit).setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        // Tapping outside cancels the dialog, which is the same path the exit button takes.
        this.setCanceledOnTouchOutside(true);

        TextView titleLabel = ((TextView) findViewById(R.id.tv_title_label));
        // For example, the username "bob" gives the title "SEND GIFT TO BOB".
        titleLabel.setText("SEND GIFT TO " + username.toUpperCase());

        // Setup
        chipItemsListView = (ListView) findViewById(R.id.lv_chip_items);
        stickerItemsListView = (StickyListHeadersListView) findViewById(R.id.lv_sticker_items);

        // Both adapters start empty and are filled below, so a null item list leaves both lists
        // empty instead of failing.
        chipItemAdapter = new ItemAdapter(this.getContext(), new ArrayList<Item>());
        stickerItemAdapter = new ItemAdapter(this.getContext(), new ArrayList<Item>());

        List<Item> items = core.techTree.getActiveItems();
        List<Item> chipItems = new ArrayList<>();
        List<Item> stickerItems = new ArrayList<>();

        if(items != null) {
            for(Item item : items) {
                // Only sortType 1 counts as a chip item; any other value, including an unknown
                // one, goes to the sticker list.
                if(item.sortType == 1) {
                    chipItems.add(item);
                } else {
                    stickerItems.add(item);
                }
            }

            chipItemAdapter.addObjects(chipItems);
            stickerItemAdapter.addObjects(stickerItems);

        }

        // setImportantForAutofill exists only from API 26 (O), so older devices skip this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stickerItemsListView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        chipItemsListView.setAdapter(chipItemAdapter);
        chipItemsListView.setVerticalScrollBarEnabled(false);
        chipItemsListView.setDividerHeight(1);
        chipItemsListView.setDivider(new ColorDrawable(getContext().getResources().getColor(R.color.gift_notice_divider)));
        chipItemsListView.setSelector(new ColorDrawable(getContext().getResources().getColor(android.R.color.transparent)));

        // Only draw the list under the sticky headers on devices with more than 512 MB of memory
        boolean isHighRAM = DeviceUtils.getTotalMemory() > 536870912L;

        chipItemsListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The cast depends on the chip adapter holding only Item objects, which the split
                // above ensures.
                Item item = (Item) chipItemAdapter.getItem(i);
                showGiftDialog(item);
            }
        });

        stickerItemsListView.setAdapter(stickerItemAdapter);
        stickerItemsListView.setVerticalScrollBarEnabled(false);
        stickerItemsListView.setDividerHeight(1);
        stickerItemsListView.setDivider(new ColorDrawable(getContext().getResources().getColor(R.color.gift_notice_divider)));
        stickerItemsListView.setSelector(new ColorDrawable(getContext().getResources().getColor(android.R.color.transparent)));
        stickerItemsListView.setDrawingListUnderStickyHeader(isHighRAM);

        stickerItemsListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Item item = (Item) stickerItemAdapter.getItem(i);
                showGiftDialog(item);
            }
        });

        //Buttons that switch between chip and sticker gifts
        chipButton = (CustomFontButton) findViewById(R.id.btn_chip_gifts);
        stickerButton = (CustomFontButton) findViewById(R.id.btn_sticker_gifts);

        chipButton.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                showChipGifts(true);
            }
        });

        stickerButton.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                showChipGifts(false);
            }
        });
    }

    /**
     * onCreate never calls this, so the layout decides which list is visible before either button
     * is pressed.
     */
    void showChipGifts(boolean isShowingChip){
        if(isShowingChip){
            stickerItemsListView.setVisibility(View.GONE);
            stickerButton.setEnabled(true);
            chipItemsListView.setVisibility(View.VISIBLE);
            chipButton.setEnabled(false);
        }else{
            stickerItemsListView.setVisibility(View.VISIBLE);
            stickerButton.setEnabled(false);
            chipItemsListView.setVisibility(View.GONE);
            chipButton.setEnabled(true);
        }
    }

    /**
     * The new GiftDialog receives the user id, username and local activity users given to this
     * picker.
     */
    void showGiftDialog(Item item){
        GiftDialog giftDialog = new GiftDialog(getContext(), item, userId, username, localActivityUsers);
        giftDialog.setGiftDialogListener(new GiftDialog.GiftDialogListener() {
            @Override
            public void onGiftSent(int itemId, int quantity, String username) {
                // cancel here closes this picker, not the gift dialog, so both windows are gone
                // once the gift goes out.
                cancel();
            }
        }).setParent(parent);
        Utility.showDialog(giftDialog, getContext());
    }

}
