package ata.crayfish.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.crayfish.models.private_message.Conversation;
import ata.crayfish.models.private_message.Inbox;
import ata.crayfish.models.private_message.PrivateMessage;

import org.json.JSONObject;

/**
 * Wraps the private message endpoints. Each response is mapped to its model class, or to Void when
 * only success matters.
 */
public class PrivateMessageManager extends BaseRemoteManager {
	private static final String TAG = "ata.crayfish.managers.PrivateMessageManager";
	
	public PrivateMessageManager(Client client){
		super(client);
	}
	
	/**
	 * Gets the user's inbox of private messages
	 * @param callback receives the inbox
	 */
	public void getInbox(RemoteClient.Callback<Inbox> callback){
		// Uses the overload without a Bundle, as this call sends no parameters.
		client.performRemoteCall("game/private_message/get_inbox", new ModelCallback(callback, Inbox.class));
	}
	
	//TODO a version of this with limit
	/**
	 * Gets a conversation between the user and @param otherUserId. 
	 * To page through older messages, pass the @param lastId of the 
	 * last message from the previous call.  
	 * @param otherUserId
	 * @param lastId id of last message, not timestamp.
	 * @param callback receives the conversation
	 */
	public void getConversation(Integer otherUserId, Integer lastId, RemoteClient.Callback<Conversation> callback){
		// Both ids are unboxed into the Bundle, so neither may be null.
		Bundle params = new Bundle();
		params.putInt("other_user_id", otherUserId);
		// Sent under the camelCase name "lastId", unlike the snake_case names of the other
		// parameters.
		params.putInt("lastId", lastId);
		client.performRemoteCall("game/private_message/get_conversation", params, new ModelCallback(callback, Conversation.class));
	}
	
	/** Sends a message to @param toUserId 
	 * @param callback receives the sent message
	 */
	public void sendMessage(Integer toUserId, String message, RemoteClient.Callback<PrivateMessage> callback){
		Bundle params = new Bundle();
		params.putInt("to_user_id", toUserId);
		params.putString("message", message);
		client.performRemoteCall("game/private_message/send_message", params, new ModelCallback(callback, PrivateMessage.class));
	}
	
	/**
	 * Clears a users private messages in a conversation 
	 * @param otherUserId who the conversation is with
	 * @param callback (no data)
	 */
	public void clearPrivateMessages(Integer otherUserId, RemoteClient.Callback<Void> callback){
		Bundle params = new Bundle();
		params.putInt("other_user_id", otherUserId);
		// Only success or failure reaches the callback; the response body is dropped.
		client.performRemoteCall("game/private_message/clear_private_messages", params, new VoidCallback(callback));
	}	
	
	//TODO - These are not implemented and do nothing; the callback is never called.
	/**
	 * Gets the total number of unread messages.
	 */
	public void getUnreadCount(RemoteClient.Callback<JSONObject> callback){
		//TODO - implement
	}
	
	/**
	 * Clears the unread message count.
	 */
	public void clearUnreadCount(RemoteClient.Callback<JSONObject> callback){
		//TODO implement
	}
}
