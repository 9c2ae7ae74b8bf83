/*
 * Shows a full-screen reward for collecting every copy of an item on a slot machine: the item
 * image, the count collected, an animated win amount and a level-up sound. The values arrive
 * through the constructor and are kept across re-creation through the bundle keys below. The
 * continue button and the back key both pop the fragment back stack and then tell the modal
 * listener the modal has closed.
 */
package ata.crayfish.casino.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.common.widget.AnimatedTextView;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.fragments.BaseFragment;
import ata.crayfish.casino.listeners.ModalListener;

import itembox.crayfish.x.R;

public class ItemRewardModal extends BaseFragment implements MainActivity.BackPressable {
  private static final String TAG = ItemRewardModal.class.getCanonicalName();

  private ModalListener modalListener;
  private int numCollected;
  private long winAmount;
  private String itemName;
  private String imageName;
  private int slotMachineId;

  /**
   * Bundle keys shared by onSaveInstanceState and onCreate; each value is written and read under
   * the same key.
   */
  private static final String NUM_COLLECTED = "NUM_COLLECTED";
  private static final String WIN_AMOUNT = "WIN_AMOUNT";
  private static final String ITEM_NAME = "ITEM_NAME";
  private static final String IMAGE_NAME = "IMAGE_NAME";
  private static final String SLOT_MACHINE_ID = "SLOT_MACHINE_ID";

  /**
   * The listener is held only in memory; it is not put into the bundle.
   */
  public ItemRewardModal(int numCollected, long winAmount, String itemName, String imageName, int slotMachineId, ModalListener modalListener) {
    this.numCollected = numCollected;
    this.winAmount = winAmount;
    this.itemName = itemName;
    this.imageName = imageName;
    this.slotMachineId = slotMachineId;
    this.modalListener = modalListener;
  }

  /**
   * The constructor the framework calls when it makes the modal again. onCreate restores what it
   * shows; the listener stays null.
   */
  public ItemRewardModal() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Restores the saved values only when the fragment is being re-created; on a first creation
    // the constructor's values stay.
    if (savedInstanceState != null) {
      numCollected = savedInstanceState.getInt(NUM_COLLECTED);
      winAmount = savedInstanceState.getLong(WIN_AMOUNT);
      itemName = savedInstanceState.getString(ITEM_NAME);
      imageName = savedInstanceState.getString(IMAGE_NAME);
      slotMachineId = savedInstanceState.getInt(SLOT_MACHINE_ID);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    bundle.putInt(NUM_COLLECTED, numCollected);
    bundle.putLong(WIN_AMOUNT, winAmount);
    bundle.putString(ITEM_NAME, itemName);
    bundle.putString(IMAGE_NAME, imageName);
    bundle.putInt(SLOT_MACHINE_ID, slotMachineId);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    View view = inflater.inflate(R.layout.dialog_item_reward, container, false);
    RelativeLayout rootView = (RelativeLayout) view.findViewById(R.id.rl_bonus_win);
    ImageView top = (ImageView) view.findViewById(R.id.iv_top_decor);
    ImageView bottom = (ImageView) view.findViewById(R.id.iv_bottom_decor);

    // If decoding the decorative images runs out of memory, all three are cleared so the modal
    // still shows without decorations.
    try {
      rootView.setBackgroundResource(R.drawable.default_bg);
      top.setImageResource(R.drawable.achievement_decor);
      bottom.setImageResource(R.drawable.achievement_decor_flip);
    } catch(OutOfMemoryError e) {
      rootView.setBackgroundResource(0);
      top.setImageResource(0);
      bottom.setImageResource(0);
    }

    View continueButton = (View) view.findViewById(R.id.btn_continue);

    ImageView itemImage = (ImageView) view.findViewById(R.id.iv_item_image);
    TextView itemCountText = (TextView) view.findViewById(R.id.tv_item_count);
    AnimatedTextView rewardAmountText = (AnimatedTextView) view.findViewById(R.id.tv_item_reward_amount);
    TextView itemText = (TextView) view.findViewById(R.id.tv_item_text);

    // The image is looked up by name and slot machine id.
    itemImage.setImageDrawable(core.assetManager.getAssetDrawable(imageName, slotMachineId));
    // Adds an "S" to the upper-cased name; for example, "cherry" becomes "ALL CHERRYS COLLECTED!".
    itemText.setText(String.format("ALL %sS COLLECTED!", itemName.toUpperCase()));
    itemCountText.setText("X " + numCollected);

    rewardAmountText.setLabel(winAmount, 30, "", false);

    CasinoApplication.sharedApplication.mediaManager.startEventOneShot("GeneralLevelUp");

    continueButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Shares the back-key path, so both ways out close the modal the same way.
        onBackPressed();
      }
    });

    return view;
   }

  /**
   * Returns true so the back press counts as handled. The back stack is popped before the listener
   * hears of it, and after re-creation there is no listener, so only the pop happens.
   */
  @Override
  public boolean onBackPressed() {
    fm.popBackStack();
    if(modalListener != null) {
      modalListener.onModalClosed();
    }
    return true;
  }
}
