/*
 * ModelLoader loads a single model by reusing AbstractModelLoader's start, reset and delivery
 * flow. Its only part is to choose BaseRemoteManager.ModelCallback, which turns the JSON reply
 * into one instance of modelClass. A success therefore delivers LoadingResult<M>, and any failure
 * delivers the shared failure result.
 */
package ata.core.loaders;

import android.content.Context;
import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;

import org.json.JSONObject;

/**
 * Loader that will retrieve a single model from the supplied path and using the provided Bundle.
 */
public class ModelLoader<M extends Model>
    extends AbstractModelLoader<M, M> {

  public ModelLoader(Context context,
                     Client remoteClient,
                     String path,
                     Class<M> modelClass) {
    // No Bundle is given, so the base class sends the request with null parameters.
    super(context, remoteClient, path, modelClass);
  }

  public ModelLoader(Context context,
                     Client remoteClient,
                     String path,
                     Bundle parameters,
                     Class<M> modelClass) {
    super(context, remoteClient, path, parameters, modelClass);
  }

  @Override
  protected RemoteClient.Callback<JSONObject> wrapIntoJSONCallback(
      RemoteClient.Callback<M> modelCallback, Class<M> modelClass) {
    // ModelCallback gets both the typed callback and the class, so it can build one M from the
    // JSON.
    return new BaseRemoteManager.ModelCallback<>(modelCallback, modelClass);
  }
}
