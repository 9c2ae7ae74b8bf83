/*
 * A loader that sends one remote call through Client with the path and an optional Bundle of
 * parameters. Each subclass supplies wrapIntoJSONCallback, which turns the JSON reply into R and
 * hands it to the inner callback. That callback delivers either LoadingResult.success with the
 * data or the shared failure result. The loadingStarted flag stops repeated onStartLoading calls
 * from sending again until onReset clears it.
 */
package ata.core.loaders;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.Loader;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.meta.Model;

import org.json.JSONObject;

/**
 * A Loader that requests model data from the remote server asynchronously. Subclasses decide
 * how the JSON response is turned into the result.
 */
public abstract class AbstractModelLoader<M extends Model, R>
    extends Loader<LoadingResult<R>> {

  private final Bundle params;
  private final String path;
  private final Client remoteClient;
  private final Class<M> modelClass;

  /**
   * Set once the request has been issued, and cleared only by onReset.
   */
  private boolean loadingStarted = false;

  public AbstractModelLoader(Context context,
                             Client remoteClient,
                             String path,
                             Bundle parameters,
                             Class<M> modelClass) {
    super(context);
    this.remoteClient = remoteClient;
    this.path = path;
    this.params = parameters;
    this.modelClass = modelClass;
  }

  public AbstractModelLoader(Context context,
                             Client remoteClient,
                             String path,
                             Class<M> modelClass) {
    // A null Bundle is passed to performRemoteCall as the params.
    this(context, remoteClient, path, null, modelClass);
  }

  @Override
  protected void onStartLoading() {
    super.onStartLoading();
    // On a second start before any reset, no request is sent.
    if (!loadingStarted) {
      RemoteClient.Callback<R> callback = new RemoteClient.Callback<R>() {
        @Override
        public void onSuccess(R items) throws RemoteClient.FriendlyException {
          deliverResult(LoadingResult.success(items));
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
          // Failure details are dropped: every failure delivers the same shared LoadingResult with
          // null data.
          deliverResult(LoadingResult.<R>fail());
        }
      };
      remoteClient.performRemoteCall(path, params, wrapIntoJSONCallback(callback, modelClass));
      loadingStarted = true;
    }
  }

  @Override
  protected void onReset() {
    super.onReset();
    // Clearing the flag lets the next onStartLoading send a new request.
    loadingStarted = false;
  }

  /**
   * Adapts the typed callback to the raw JSON callback that performRemoteCall takes, using
   * modelClass to build the models.
   */
  protected abstract RemoteClient.Callback<JSONObject> wrapIntoJSONCallback(
      RemoteClient.Callback<R> modelCallback, Class<M> modelClass);
}
