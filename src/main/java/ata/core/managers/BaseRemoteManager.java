/*
 * Holds a shared Client for remote-call managers and a set of callback adapters that turn a raw
 * JSON response into a typed value before passing it on. ChainCallback drives the pattern: the
 * client calls onSuccess with the JSON object, the subclass's chain method extracts a boolean,
 * int, model, list or map, and the result is forwarded to the wrapped callback. JSON errors are
 * turned into an invalid-response FriendlyException, and failures pass straight through.
 * ByteArrayCallback instead reads a response stream in process and delivers the collected bytes in
 * onSuccess, so process must run before onSuccess.
 */
package ata.core.managers;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient.Callback;
import ata.core.clients.RemoteClient.Failure;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.clients.RemoteClient.ProcessingCallback;
import ata.core.meta.JSONObjects;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.ErrorMessage;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseRemoteManager {
	protected Client client;
	
	public BaseRemoteManager(Client client) {
		this.client = client;
	}
	
	/**
	 * Looks up the string resource by id in the shared application and fills its MessageFormat
	 * placeholders with args in order, so {0} takes the first argument, {1} the second, and so on.
	 */
	public String tr(int id, Object... args) {
		return MessageFormat.format(ATAApplication.sharedApplication.getString(id), args);
	}
	
	/**
	 * Subclasses only implement chain. A null wrapped callback is allowed and makes the adapter
	 * just parse and discard the result, which is how fire-and-forget calls use
	 * VoidCallback(null).
	 */
	public static abstract class ChainCallback<T> implements Callback<JSONObject> {
		final Callback<T> callback;
		
		public abstract T chain(JSONObject result) throws FriendlyException, JSONException;

		public ChainCallback(Callback<T> callback) {
			this.callback = callback;
		}
		
		@SuppressWarnings("unused")
		private ChainCallback() {
			this.callback = null;
		}
		
		@Override
		public void onSuccess(JSONObject result) throws FriendlyException {
			try {
				T value = chain(result);
				
				if(callback != null)
					callback.onSuccess(value);
			}
			catch(JSONException e) {
				throw new FriendlyException(ErrorMessage.INVALID_RESPONSE.getMessage(), e);
			}
		}

		@Override
		public void onFailure(Failure failure) {
			if(callback != null)
				callback.onFailure(failure);
		}
	}
	
	public static class BooleanCallback extends ChainCallback<Void> {
		final CharSequence falseReceivedMessage;
		
		public BooleanCallback(Callback<Void> callback, CharSequence falseReceivedMessage) {
			super(callback);
			
			this.falseReceivedMessage = falseReceivedMessage;
		}

		@Override
		public Void chain(JSONObject result) throws JSONException, FriendlyException {
			// Treats false as a failure: a response of {"boolean": false} throws a
			// FriendlyException with the supplied message, while true forwards null to the
			// callback.
			if(!result.getBoolean("boolean"))
				throw new FriendlyException(falseReceivedMessage);
			
			return null;
		}
	}
	
	public static class RealBooleanCallback extends ChainCallback<Boolean> {
		public RealBooleanCallback(Callback<Boolean> callback) {
			super(callback);
		}

		@Override
		public Boolean chain(JSONObject result) throws FriendlyException, JSONException {
			// Unlike BooleanCallback, this passes the boolean through as the result instead of
			// failing on false.
			return result.getBoolean("boolean");
		}
	}
	
	public static class IntegerCallback extends ChainCallback<Integer> {
		public IntegerCallback(Callback<Integer> callback) {
			super(callback);
		}

		@Override
		public Integer chain(JSONObject result) throws FriendlyException, JSONException {
			// getInt throws JSONException when the int key is absent or not numeric, which the
			// base class reports as an invalid response.
			return result.getInt("int");
		}
	}
	
	public static class VoidCallback extends ChainCallback<Void> {

		public VoidCallback(Callback<Void> callback) {
			super(callback);
		}

		@Override
		public Void chain(JSONObject result) {
			// Ignores the body entirely, so any successful response counts as success.
			return null;
		}	
	}
		
	public static class ModelCallback<T extends Model> extends ChainCallback<T> {
		final Class<T> modelClass;
		
		public ModelCallback(Callback<T> callback, Class<T> modelClass) {
			super(callback);
			
			this.modelClass = modelClass;
		}

		@Override
		public T chain(JSONObject result) throws ModelException {
			// Builds a single instance of modelClass from the whole response object.
			return Model.create(modelClass, result);
		}
		
		@SuppressWarnings("unused")
		private ModelCallback(Callback<T> callback) {
			super(callback);
			
			this.modelClass = null;
		}
	}
	
	public static class ModelListCallback<T extends Model> extends ChainCallback<ImmutableList<T>> {
		final Class<T> modelClass;
		final String jsonKey;
		
		public ModelListCallback(Callback<ImmutableList<T>> callback, Class<T> modelClass) {
			// Defaults the list key to array, so a response shaped like {"array": [...]} is read.
			this(callback, "array", modelClass);
		}
		
		public ModelListCallback(Callback<ImmutableList<T>> callback, String jsonKey, Class<T> modelClass) {
			super(callback);
			this.modelClass = modelClass;
			this.jsonKey = jsonKey;
		}
		
		@Override
		public ImmutableList<T> chain(JSONObject result) throws JSONException, ModelException {
			// A missing or non-array key throws JSONException, reported by the base class as an
			// invalid response.
			JSONArray array = result.getJSONArray(this.jsonKey);
			return JSONObjects.buildImmutableList(array, null, modelClass);
		}
		
		@SuppressWarnings("unused")
		private ModelListCallback(Callback<ImmutableList<T>> callback) {
			super(callback);
			
			this.modelClass = null;
			this.jsonKey = null;
		}
	}
	
	public static class ModelMapCallback<K, T extends Model> extends ChainCallback<ImmutableMap<K, T>> {
		final Class<K> keyClass;
		final Class<T> modelClass;
		
		public ModelMapCallback(Callback<ImmutableMap<K, T>> callback, Class<K> keyClass, Class<T> modelClass) {
			super(callback);
			this.keyClass = keyClass;
			this.modelClass = modelClass;
		}
		
		@Override
		public ImmutableMap<K, T> chain(JSONObject result) throws FriendlyException, JSONException {
			// Builds the map from the whole response object, with keyClass for keys and modelClass
			// for values.
			return JSONObjects.buildImmutableMap(result, null, keyClass, modelClass);
		}
	}
	
	/**
	 * Keeps the bytes and any read error in fields between process and onSuccess, so each instance
	 * handles one response.
	 */
	public static class ByteArrayCallback implements ProcessingCallback<InputStream> {
		private final Callback<byte[]> callback;
		private byte[] result;
		private Exception failure;
		
		public ByteArrayCallback(Callback<byte[]> callback) {
			this.callback = callback;
		}

		@Override
		public void process(InputStream stream) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
			
			try {
				byte[] chunk = new byte[1024];
				
				// Reads in 1024-byte chunks until read returns -1; a 2500-byte body takes reads of
				// 1024, 1024 and 452 bytes.
				for(int read = stream.read(chunk); read != -1; read = stream.read(chunk))
					buffer.write(chunk, 0, read);
			} 
			catch (IOException e) {
				failure = e;
			}
			
			// Runs even after an IOException, so result keeps the bytes read before the error;
			// onSuccess checks failure first, so partial data is not delivered.
			this.result = buffer.toByteArray();
		}

		@Override
		public void onSuccess(InputStream content) throws FriendlyException {
			// The stream argument is not read here; the bytes come from the earlier process call.
			if(this.failure != null)
				throw new FriendlyException(ErrorMessage.INVALID_RESPONSE.getMessage(), failure);
			
			callback.onSuccess(result);
		}

		@Override
		public void onFailure(Failure failure) {
			callback.onFailure(failure);
		}
		
	}
}
