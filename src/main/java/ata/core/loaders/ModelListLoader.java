/*
 * ModelListLoader loads a list of models. Starting, resetting and delivering results all come from
 * AbstractModelLoader. This class only picks BaseRemoteManager.ModelListCallback, which turns the
 * JSON reply into an ImmutableList of modelClass items. A success therefore delivers
 * LoadingResult<ImmutableList<M>>.
 */
package ata.core.loaders;

import android.content.Context;
import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

import org.json.JSONObject;

public class ModelListLoader<M extends Model>
    extends AbstractModelLoader<M, ImmutableList<M>> {

  public ModelListLoader(Context context,
                         Client remoteClient,
                         String path,
                         Class<M> modelClass) {
    // With no parameters given, the request goes out with a null Bundle.
    super(context, remoteClient, path, modelClass);
  }

  public ModelListLoader(Context context,
                         Client remoteClient,
                         String path,
                         Bundle parameters,
                         Class<M> modelClass) {
    super(context, remoteClient, path, parameters, modelClass);
  }

  @Override
  protected RemoteClient.Callback<JSONObject> wrapIntoJSONCallback(
      RemoteClient.Callback<ImmutableList<M>> modelCallback, Class<M> modelClass) {
    // The JSON reply is passed to ModelListCallback, which is expected to build the list and call
    // modelCallback.
    return new BaseRemoteManager.ModelListCallback<>(modelCallback, modelClass);
  }
}
