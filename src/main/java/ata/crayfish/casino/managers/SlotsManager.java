/*
 * Wraps the slot-machine and bonus-game server calls: each request method packs its arguments into
 * a Bundle and hands it to the inherited client, with a callback that turns the reply into a
 * model. Joining a room first passes a gate (an app version check, then a machine asset download
 * behind a progress dialog) before doJoinRoom records the machine, notifies join listeners, loads
 * its sound banks and sends the join request. Bonus verification with room details and lost-bonus
 * payout clear two stored bonus-restore flags before contacting the server. Join and jackpot
 * listeners are kept here and notified on each join or when signalJackpotChanged is called.
 */
package ata.crayfish.casino.managers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.crayfish.CrayfishApplication;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.dialogs.SlotUpgradingDialog;
import ata.crayfish.casino.interfaces.BonusGameResult;
import ata.crayfish.casino.listeners.SlotJoinListener;
import ata.crayfish.casino.models.PurchaseMachinePacket;
import ata.crayfish.casino.models.slots.BonusGameData;
import ata.crayfish.casino.models.slots.BonusGameVerifyResult;
import ata.crayfish.casino.models.slots.Jackpot;
import ata.crayfish.casino.models.slots.LostBonusGamePayout;
import ata.crayfish.casino.models.slots.SlotGameUpdate;
import ata.crayfish.casino.models.slots.SlotResult;
import ata.crayfish.casino.models.slots.SlotRoomView;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.casino.utility.ViewUtils;
import ata.crayfish.casino.widgets.CrayfishMessageDialog;

import itembox.crayfish.x.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SlotsManager extends BaseRemoteManager {

    /**
     * Notified only by signalJackpotChanged, which nothing in this class calls, so callers trigger
     * it after refreshing jackpot data.
     */
    public interface JackpotListener {
        public void onJackpotUpdated();
    }

    // required to get access to asset/media manager...
    private CasinoApplication core;

    /**
     * A set, so adding the same listener twice registers it once, and the order of notification is
     * not defined.
     */
    private HashSet<SlotJoinListener> joinListeners = new HashSet<SlotJoinListener>();

    /**
     * Created lazily on the first add and null until then; being a list, a listener added twice is
     * notified twice and each remove drops one occurrence.
     */
    private ArrayList<JackpotListener> jackpotListeners;

    /**
     * app supplies the asset and media managers that joinRoom and doJoinRoom use for downloads,
     * machine folders and sound banks.
     */
    public SlotsManager(Client client, CasinoApplication app) {
        super(client);
        this.core = app;
    }

    /**
     * Sends one spin request with previous as last_action_id. pandora_mode is included only when
     * nonzero, so 0 means the parameter is left out rather than sent as 0.
     */
    public void play(int slotId, long bet, int lines, int roomId, int previous, int freeSpin, int pandoraMode,
            RemoteClient.Callback<SlotResult> callback) {
        Bundle params = new Bundle();
        params.putInt("slot_machine_id", slotId);
        params.putLong("bet_amount", bet);
        params.putInt("num_lines", lines);
        params.putInt("slot_room_id", roomId);
        params.putInt("last_action_id", previous);
        params.putInt("free_spin", freeSpin);
        if (pandoraMode != 0) {
            params.putInt("pandora_mode", pandoraMode);
        }
        client.performRemoteCall("game/slots/play/", params, new ModelCallback(callback, SlotResult.class));
    }

    public void purchaseSlotMachine(int slotMachineId, RemoteClient.Callback<PurchaseMachinePacket> callback) {
        Bundle params = new Bundle();
        params.putInt("slot_machine_id", slotMachineId);
        client.performRemoteCall("game/slots/purchase_slot_machine/", params, new ModelCallback(callback,PurchaseMachinePacket.class));
    }

    public void replayBonus(int bonusGameId, int slotRoomId, int freeSpin, RemoteClient.Callback<BonusGameData> callback) {
        Bundle params = new Bundle();
        params.putInt("bonus_game_id", bonusGameId);
        params.putInt("slot_room_id", slotRoomId);
        params.putInt("free_spin", freeSpin);
        client.performRemoteCall("game/bonus_game/replay/", params, new ModelCallback(callback, BonusGameData.class));
    }

    /**
     * Checks the machine's required version and whether its assets are on disk; doJoinRoom runs
     * only when both pass, either at once or after a download. The loading indicator may be null
     * and is hidden on every route that ends the attempt.
     */
    public void joinRoom(final Activity activity, final SlotRuleSet slotMachine, final Integer roomId,
            final View loadingIndicator, final SlotsCallback callback) {
        // Hides the indicator before forwarding the server result, so the direct join and the
        // post-download join share the same cleanup.
        final RemoteClient.Callback<SlotRoomView> indicatorCallback = new RemoteClient.Callback<SlotRoomView>() {

            @Override
            public void onSuccess(SlotRoomView object) throws RemoteClient.FriendlyException {
                if (loadingIndicator != null) {
                    loadingIndicator.setVisibility(View.GONE);
                }
                callback.onSuccess(object);
            }

            @Override
            public void onFailure(RemoteClient.Failure f) {
                if (loadingIndicator != null) {
                    loadingIndicator.setVisibility(View.GONE);
                }
                callback.onFailure(f);
            }
        };

        // machines requiring a newer app version than this build (253) are not playable yet
        if (slotMachine.getRequiredAndroidVersion() > 253) {
            if (loadingIndicator != null) {
                loadingIndicator.setVisibility(View.GONE);
            }
            CrayfishMessageDialog dialog = new CrayfishMessageDialog(activity, true, ViewUtils.getUpdateAppListener(activity), "Update Needed!",
                    "This machine will be available soon! Check the Play Store for an update!", "Okay", "View");
            dialog.show();
            // onCancel tells the caller that no join request was sent.
            callback.onCancel();
        } else if (!core.assetManager.isMachineDownloaded(slotMachine)) {
            final SlotUpgradingDialog dialog = new SlotUpgradingDialog(activity);
            // A user dismissing the progress dialog ends the attempt as cancelled; this listener
            // does not stop the download.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (loadingIndicator != null) {
                        loadingIndicator.setVisibility(View.GONE);
                    }
                    callback.onCancel();
                }
            });
            dialog.show();
            core.assetManager.downloadMachine(slotMachine, new AssetManager.AssetListener() {

                @Override
                public void onUpgradeProgress(final float progress) {
                    // Progress is posted through runOnUiThread so the dialog is updated on the UI
                    // thread, whichever thread reports it.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            dialog.updateProgress(progress);
                        }
                    });
                }

                @Override
                public void onUpgradeSuccess() {
                    // If the dialog was already dismissed, its dismiss listener has already sent
                    // onCancel, so the join is skipped.
                    if (dialog.isShowing()) {
                        // The listener is cleared first because cancel() dismisses the dialog and
                        // would otherwise hide the indicator and send onCancel just as the join
                        // starts.
                        dialog.setOnDismissListener(null);
                        dialog.cancel();

                        if (loadingIndicator != null) {
                            loadingIndicator.setVisibility(View.VISIBLE);
                        }
                        // The requested roomId is forwarded here, so doJoinRoom sends
                        // slot_room_id when one was given.
                        doJoinRoom(activity, slotMachine.getId(), roomId, indicatorCallback);
                    }
                }

                @Override
                public void onUpgradeFailure() {
                    if (dialog.isShowing()) {
                        // The dismiss listener is still set here, so cancelling also hides the
                        // indicator and sends onCancel, alongside the failure toast.
                        dialog.cancel();
                        Toast.makeText(activity, activity.getString(R.string.wall_post_failure), Toast.LENGTH_LONG)
                                .show();
                    }
                }
            });
        } else {
            if (loadingIndicator != null) {
                loadingIndicator.setVisibility(View.VISIBLE);
            }
            doJoinRoom(activity, slotMachine.getId(), roomId, indicatorCallback);
        }
    }

    private void doJoinRoom(Activity activity, final int id, Integer roomId, RemoteClient.Callback<SlotRoomView> callback) {
        // Stores the machine id under last_machine with a synchronous commit and notifies join
        // listeners, both before the server has confirmed the join.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("last_machine", id);
        prefsEditor.commit();

        Iterator<SlotJoinListener> iter = joinListeners.iterator();
        while (iter.hasNext()) {
            iter.next().slotRoomJoined(id);
        }

        // load the sound banks found in the machine's folder
        final File parentDirectory = new File(core.assetManager.getMachineFolder(id));

        // Nothing is loaded when the machine folder is missing or is not a directory.
        if (parentDirectory.isDirectory()) {
            for (File file : parentDirectory.listFiles()) {

                // Matches any name ending in "bank", for example "reels.bank"; other files in the
                // folder are left alone.
                if (file.getName().endsWith("bank")) {
                    core.mediaManager.loadBank(file.getAbsolutePath(), file.getName(), false);
                }
            }
        }

        // then actually join the room
        Bundle params = new Bundle();
        params.putInt("slot_machine_id", id);
        // A null roomId leaves slot_room_id out of the request.
        if (roomId != null) {
            params.putInt("slot_room_id", roomId);
        }
        client.performRemoteCall("game/slots/join_room/", params, new ModelCallback(callback, SlotRoomView.class));
    }

    /**
     * The reply is passed on as raw JSON, without model conversion.
     */
    public void leaveRoom(int id, RemoteClient.Callback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putInt("slot_room_id", id);
        client.performRemoteCall("game/slots/leave_room/", params, callback);
    }

    public void getUpdates(int id, int lastActionId, RemoteClient.Callback<SlotGameUpdate> callback) {
        Bundle params = new Bundle();
        params.putInt("slot_room_id", id);
        params.putInt("last_action_id", lastActionId);
        client.performRemoteCall("game/slots/get_updates/", params, new ModelCallback(callback, SlotGameUpdate.class));
    }

    /**
     * Sends the same verify request as the overload below, minus slot_room_id and free_spin, and
     * leaves the stored bonus-restore flags untouched. choiceId is copied into a new ArrayList
     * because the bundle stores an ArrayList of Integer.
     */
    public void verifyBonusGame(BonusGameResult bonusGameData, String debugContent,
            RemoteClient.Callback<BonusGameVerifyResult> callback) {
        Bundle params = new Bundle();
        params.putLong("win_amount", bonusGameData.totalWinAmount);
        params.putInt("bonus_game_id", bonusGameData.bonusGameId);
        params.putIntegerArrayList("choice_id[]", new ArrayList<Integer>(bonusGameData.choiceId));
        params.putString("bonus_game_config", debugContent);
        client.performRemoteCall("game/bonus_game/verify", params, new ModelCallback(callback,
                BonusGameVerifyResult.class));
    }

    public void verifyBonusGame(BonusGameResult bonusGameData, String debugContent, int slotRoomid, int freeSpin,
            final RemoteClient.Callback<BonusGameVerifyResult> callback) {
        Bundle params = new Bundle();
        params.putLong("win_amount", bonusGameData.totalWinAmount);
        params.putInt("bonus_game_id", bonusGameData.bonusGameId);
        params.putIntegerArrayList("choice_id[]", new ArrayList<Integer>(bonusGameData.choiceId));
        params.putString("bonus_game_config", debugContent);
        params.putInt("slot_room_id",slotRoomid);
        params.putInt("free_spin",freeSpin);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CrayfishApplication
                .sharedApplication);
        final SharedPreferences.Editor editor = pref.edit();

        // The flags are reset before the request is sent, so they stay cleared even if
        // verification then fails.
        editor.putInt("ata.crayfish.casino.fragments.SlotsFragment.bonus_game_restore_attempts", 0);
        editor.putBoolean("ata.crayfish.casino.fragments.SlotsFragment.bonus_game_available",false);
        editor.commit();

        client.performRemoteCall(
                "game/bonus_game/verify",
                params,
                new ModelCallback(new RemoteClient.Callback<BonusGameVerifyResult>(){
                    @Override
                    public void onSuccess(BonusGameVerifyResult object) throws RemoteClient.FriendlyException {
                        callback.onSuccess(object);
                    }

                    @Override
                    public void onFailure(RemoteClient.Failure f) {
                        callback.onFailure(f);
                    }
                }, BonusGameVerifyResult.class));
    }

    public void payoutLostBonus(int bonusGameId, final RemoteClient.Callback<LostBonusGamePayout> callback) {
        Bundle params = new Bundle();
        params.putInt("bonus_game_id", bonusGameId);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CrayfishApplication
                .sharedApplication);
        final SharedPreferences.Editor editor = pref.edit();

        // The same reset as in verifyBonusGame, done before the payout request whatever its
        // result.
        editor.putInt("ata.crayfish.casino.fragments.SlotsFragment.bonus_game_restore_attempts", 0);
        editor.putBoolean("ata.crayfish.casino.fragments.SlotsFragment.bonus_game_available",false);
        editor.commit();

        client.performRemoteCall("game/bonus_game/payout_lost_bonus", params, new ModelCallback(callback,
                LostBonusGamePayout.class));
    }

    /**
     * Builds a map from machine id to jackpot out of the reply's top-level keys, each parsed as an
     * int.
     */
    public void getSlotDetails(RemoteClient.Callback<Map<Integer, Jackpot>> callback) {

        client.performRemoteCall("game/slots/get_slot_machine_details",
                new ChainCallback<Map<Integer, Jackpot>>(callback) {
                    @Override
                    public Map<Integer, Jackpot> chain(JSONObject result) throws RemoteClient.FriendlyException, JSONException {
                        HashMap<Integer, Jackpot> machineDetails = new HashMap<Integer, Jackpot>();
                        Iterator<String> iter = result.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            // An entry whose value lacks a "jackpot" object, or fails model
                            // creation, is skipped rather than failing the whole map; for example
                            // {"12":{"jackpot":{...}},"13":{}} yields only key 12.
                            try {
                                Jackpot jackpot = Model.create(Jackpot.class,
                                        result.getJSONObject(key).getJSONObject("jackpot"));
                                machineDetails.put(Integer.parseInt(key), jackpot);
                            } catch (JSONException e) {
                                continue;
                            } catch (ModelException e) {
                                continue;
                            }
                        }
                        return machineDetails;
                    }
                });
    }

    public void addJackpotListener(JackpotListener jackpotListener) {
        if (jackpotListeners == null) {
            jackpotListeners = new ArrayList<SlotsManager.JackpotListener>();
        }

        jackpotListeners.add(jackpotListener);
    }

    public void removeJackpotListener(JackpotListener l) {
        if (jackpotListeners != null) {
            jackpotListeners.remove(l);
        }
    }

    /**
     * Calls each registered listener in the order it was added, and does nothing before the first
     * addJackpotListener.
     */
    public void signalJackpotChanged() {
        if (jackpotListeners != null) {
            for (JackpotListener l : jackpotListeners) {
                l.onJackpotUpdated();
            }
        }
    }

    /**
     * Adds onCancel for join attempts that end without a server request, such as the version block
     * or a dismissed download dialog.
     */
    public interface SlotsCallback extends RemoteClient.Callback<SlotRoomView> {
        public void onCancel();
    }

    public void addJoinListener(SlotJoinListener listener) {
        joinListeners.add(listener);
    }

    public void removeJoinListener(SlotJoinListener slotJoinedListener) {
        joinListeners.remove(slotJoinedListener);
    }
}
