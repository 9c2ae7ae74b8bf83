/*
 * Sends, lists and deletes user comments by issuing remote commands through the shared client.
 * Typed results come from wrapping the caller's callback in ModelCallback with the target model
 * class.
 */
package ata.crayfish.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.crayfish.models.Comment;
import ata.crayfish.models.packets.PacketComments;

import org.json.JSONObject;

public class CommentManager extends BaseRemoteManager {	
	public CommentManager(final Client client) {
		super(client);
	}	

	public void sendComment(Integer recipientId, String comment, RemoteClient.Callback<Comment> callback) {
		Bundle params = new Bundle();
		params.putInt("recipient_id", recipientId);
		params.putString("comment", comment);
		client.performRemoteCall("game/message/send_comment", params, new ModelCallback(callback, Comment.class));
	}
		
	/**
	 * Limit and offset are left out of the request when null, while commentUserId is unboxed and
	 * must be non-null.
	 */
	public void getComments(Integer commentUserId, Integer limit, Integer offset, RemoteClient.Callback<PacketComments> callback) {
		Bundle params = new Bundle();
		params.putInt("comment_user_id", commentUserId);
		if(limit != null) {
			params.putInt("limit", limit);
		}
		if(offset != null) {
			params.putInt("offset", offset);
		}
		client.performRemoteCall("game/message/get_comments", params, new ModelCallback(callback, PacketComments.class));
	}
	
	/**
	 * Hands the caller the raw JSON response with no model conversion.
	 */
	public void deleteComment(Integer commentId, RemoteClient.Callback<JSONObject> callback) {
		Bundle params = new Bundle();
		params.putInt("comment_id", commentId);
		client.performRemoteCall("game/message/delete_comment", params, callback);
	}
}
