/*
 * Loads a shared model from the server by its ID. loadFromServer first sets the state to
 * REFRESHING if the model already has presentable data, or to PLACEHOLDER if it does not. It then
 * sends getRemotePath with parameters from extraGetParameters plus the ID. Finally it loads the
 * JSON reply and marks success, or passes a failure to observers.
 */
package ata.core.meta;

import android.os.Bundle;

import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.util.ErrorMessage;

import org.json.JSONObject;

/**
 * A shared model that loads itself from the server using its ID.
 */
public abstract class RemoteSharedModel extends SharedModel {
	protected abstract String getRemotePath();
	
	protected abstract String getRemoteIdParameter();
	
	/**
	 * Returns a new Bundle on each call because loadFromServer writes the ID into it.
	 */
	protected Bundle extraGetParameters() {
		return new Bundle();
	}

	@Override
	public synchronized void loadFromServer() {
		if (isPresentable()) {
			setState(State.REFRESHING);
		} else {
			setState(State.PLACEHOLDER);
		}

		String path = getRemotePath();
		Bundle params = extraGetParameters();
		
		String remoteIdParameter = getRemoteIdParameter();
		// A null parameter name sends the request without the ID.
		if (remoteIdParameter != null) {
			params.putInt(remoteIdParameter, getId());
		}
		
		ATAApplication.sharedApplication.sessionClient.performRemoteCall(
			path, params, new RemoteClient.Callback<JSONObject>() {
				@Override
				public void onSuccess(JSONObject result) {
					// A null reply is reported as not found.
					if (result == null) {
						RemoteSharedModel.this.failedToLoad(new RemoteClient.Failure(ErrorMessage.NOT_FOUND.getMessage()));
					} else {
						try {
							RemoteSharedModel.this.loadFromJSON(result);
							RemoteSharedModel.this.loadedSuccessfully();
						} catch (ModelException e) {
							RemoteSharedModel.this.failedToLoad(new RemoteClient.Failure(ErrorMessage.COULDNT_LOAD.getMessage(e)));
						}
					}
				}
	
				@Override
				public void onFailure(RemoteClient.Failure failure) {
					RemoteSharedModel.this.failedToLoad(failure);
				}
			}
		);
	}
}
