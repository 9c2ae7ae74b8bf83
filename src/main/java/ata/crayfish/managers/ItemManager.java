/*
 * Sends gifts to one or many users and keeps per-user listeners informed about gift changes. A
 * single-recipient send notifies the caller first and then every listener registered for the
 * recipient. newGiftUpdate lets other code push a gift change to the same listeners, and
 * listenersMap is read on each callback delivery and written by add and remove.
 */
package ata.crayfish.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.crayfish.CrayfishApplication;
import ata.crayfish.models.Comment;
import ata.crayfish.models.packets.Gift;
import ata.crayfish.models.packets.PacketSendGift;
import ata.crayfish.models.packets.PacketSendGifts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ItemManager extends BaseRemoteManager {
	private static final String TAG = "ata.crayfish.managers.ItemManager"; 
	private static final CrayfishApplication core = CrayfishApplication.sharedApplication;
	/**
	 * Listeners are keyed by profile user id, and each set holds a given listener once. A user's
	 * set stays in the map even after its last listener is removed.
	 */
	private Map<Integer, Set<GiftItemListener>> listenersMap = new HashMap<Integer, Set<GiftItemListener>>();
	
	public ItemManager(final Client client) {
		super(client);
	}
	
	/**
	 * Sends without the special comment, so include_comment is false.
	 */
	public void sendItem(final int itemId, final int recipientId, final RemoteClient.Callback<PacketSendGift> callback) {
		sendItem(itemId, recipientId, false, callback);
	}
	
	public void sendItem(final int itemId, final int recipientId, boolean saySpecial, final RemoteClient.Callback<PacketSendGift> callback) {
		Bundle params = new Bundle();
		params.putInt("item_id", itemId);
		params.putInt("to_user_id", recipientId);
		params.putBoolean("include_comment", saySpecial);
		RemoteClient.Callback<PacketSendGift> giftCallback = new RemoteClient.Callback<PacketSendGift>() {
			@Override
			public void onSuccess(PacketSendGift response) throws RemoteClient.FriendlyException {
				// If the caller's onSuccess throws a FriendlyException, the listeners below are
				// not notified.
				callback.onSuccess(response);

				if(listenersMap.containsKey(recipientId)){
					//update listeners list
					for(GiftItemListener l : listenersMap.get(recipientId)){
						l.onGiftUpdated(recipientId , response.gift);
						// Listeners hear about a comment only when the response carries one.
						if(response.comment != null){
							l.onGiftCommentCreated(response.comment);
						}
					}
				}
			}

			@Override
			public void onFailure(RemoteClient.Failure error) {
				callback.onFailure(error);
			}
			
		};
		
		//call server
		client.performRemoteCall("game/gift/send_gift", params, new ModelCallback(giftCallback, PacketSendGift.class));
	}
	
	public void sendItems(final int itemId, final List<Integer> recipientIds, final RemoteClient.Callback<PacketSendGifts> callback) {
		Bundle params = new Bundle();
		params.putInt("item_id", itemId);
		// Bundle.putIntegerArrayList needs an ArrayList, so the list is copied; an empty list
		// still sends the request.
		params.putIntegerArrayList("to_user_id[]", new ArrayList<Integer>(recipientIds));
		client.performRemoteCall("game/gift/send_gifts", params, new ModelCallback(callback, PacketSendGifts.class));
	}
	
	/**
	 * A null listener is ignored, and a listener added twice for one user is kept once.
	 */
	public void addItemListener(final int userId, final GiftItemListener l) {
		if(l == null) {
			return;
		}
		
		if(!listenersMap.containsKey(userId)){
			listenersMap.put(userId, new HashSet<GiftItemListener>());
		}
		
		listenersMap.get(userId).add(l);
	}
	
	public void removeItemListener(final int userId, final GiftItemListener l) {
		if(l == null || !listenersMap.containsKey(userId)){
			return;
		}
		
		listenersMap.get(userId).remove(l);
	}
	
	/**
	 * Calls only onGiftUpdated, and does nothing when no listener set exists for the user.
	 */
	public void newGiftUpdate(int userIdOfUpdatedProfile, Gift g) {
		if(listenersMap.containsKey(userIdOfUpdatedProfile)){
			for(GiftItemListener l : listenersMap.get(userIdOfUpdatedProfile)){
				l.onGiftUpdated(userIdOfUpdatedProfile , g);
			}
		}
	}
	
	public interface GiftItemListener {
		void onGiftUpdated(int userId, Gift gift);
		void onGiftCommentCreated(Comment comment);
	}

}
