/*
 * Parses an HTTP response body into a JSONObject for the remote-client delegate flow.
 * processResponse peeks at the first bytes, pushes them back, and uses the first character to pick
 * a parse path. Objects and arrays are streamed through Jackson tokens by readJsonObject and
 * readJsonArray, which call each other to build nested org.json values. Bodies that are not
 * objects are wrapped under keys such as array, boolean, string or int. A 200 status yields
 * JsonSuccessResult, which runs ResponseHooks before the callback. Other statuses, an exception
 * key and parse errors become failures.
 */
package ata.core.clients;

import android.content.Context;

import ata.core.util.DebugLog;
import ata.core.util.ErrorMessage;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonRemoteClientDelegate extends RemoteClientDelegate<JSONObject> {
	protected static final int DEBUG_LOG_MAX_LENGTH = 4000;

	public JsonRemoteClientDelegate(Context context,
			RemoteClient.Callback<JSONObject> callback, RemoteClient client) {
		super(context, callback, client);
	}

	/**
	 * Reads from just after START_ARRAY and consumes the matching END_ARRAY. Nested containers
	 * recurse, so the parser ends on each container's own closing token.
	 */
	private JSONArray readJsonArray(JsonParser parser) throws IOException, JSONException {
		JSONArray jsonArray = new JSONArray();
		JsonToken token;

		while(!parser.isClosed()) {
			token = parser.nextToken();

			if(token == JsonToken.END_ARRAY) {
				break;
			}

			// Tokens with no case here, such as an embedded object, add nothing to the array.
			switch (parser.currentToken()) {
			case START_OBJECT:
				jsonArray.put(readJsonObject(parser));
				break;
			case START_ARRAY:
				jsonArray.put(readJsonArray(parser));
				break;
			case VALUE_STRING:
				jsonArray.put(parser.getValueAsString());
				break;
			case VALUE_NUMBER_INT:
				// Whole numbers are read as long, so Jackson throws on a value outside the long
				// range.
				jsonArray.put(parser.getLongValue());
				break;
			case VALUE_NUMBER_FLOAT:
				try {
					jsonArray.put(parser.getDoubleValue());
				} catch (Exception e) {
					// Fall back to a long if the value cannot be stored as a double
					jsonArray.put(parser.getLongValue());
				}
				break;
			case VALUE_NULL:
				jsonArray.put(JSONObject.NULL);
				break;
			case VALUE_TRUE:
				jsonArray.put(true);
				break;
			case VALUE_FALSE:
				jsonArray.put(false);
				break;
			}
		}

		return jsonArray;
	}

	/**
	 * Reads from just after START_OBJECT. Each pass reads a field-name token and then that field's
	 * value token.
	 */
	private JSONObject readJsonObject(JsonParser parser) throws IOException, JSONException {
		JSONObject jsonObject = new JSONObject();
		String name;

		while(!parser.isClosed()) {
			
			// Any token other than END_OBJECT at this point is treated as the field name.
			if(parser.nextToken() == JsonToken.END_OBJECT) {
				break;
			}
			
			name = parser.getCurrentName();

			switch (parser.nextToken()) {
			case START_OBJECT:
				// JSONObject.put replaces the value for a repeated name, so the last duplicate
				// field wins.
				jsonObject.put(name, readJsonObject(parser));
				break;
			case START_ARRAY:
				jsonObject.put(name, readJsonArray(parser));
				break;
			case VALUE_STRING:
				jsonObject.put(name, parser.getValueAsString());
				break;
			case VALUE_NUMBER_INT:
				jsonObject.put(name, parser.getLongValue());
				break;
			case VALUE_NUMBER_FLOAT:
				try {
					jsonObject.put(name, parser.getDoubleValue());
				} catch (Exception e) {
					// Fall back to a long if the value cannot be stored as a double
					jsonObject.put(name, parser.getLongValue());
				}
				break;
			case VALUE_NULL:
				jsonObject.put(name, JSONObject.NULL);
				break;
			case VALUE_TRUE:
				jsonObject.put(name, true);
				break;
			case VALUE_FALSE:
				jsonObject.put(name, false);
				break;
			}
		}

		return jsonObject;
	}

	@Override
	protected Result processResponse(HttpResponse response) throws IOException {
		// The pushback buffer of 16 bytes is larger than the 4 bytes peeked, so unread cannot
		// overflow it.
		PushbackInputStream content = new PushbackInputStream(response.getEntity().getContent(), 16);
		// Defaults to "{" so that if reading the prefix throws, the body is still parsed as an
		// object.
		String prefix = "{";

		try {
			try {
				byte[] prefixBytes = new byte[4];
				// read may return fewer than 4 bytes. For a body of "7", chunk is 1, and copyOf
				// trims the array so only that byte is pushed back.
				int chunk = content.read(prefixBytes, 0, 4);
				if(chunk != -1) {
					prefixBytes = Arrays.copyOf(prefixBytes, chunk);
					prefix = new String(prefixBytes, Charset.forName("UTF-8"));
					content.unread(prefixBytes);
				} else {
					// A return of -1 means the body is empty, and the empty prefix makes the parse
					// below fail with "Got empty response".
					prefix = "";
				}
			} catch (IOException e) {
				FirebaseCrashlytics.getInstance().log("Reading prefix error: " + e.getMessage());
			}

			JSONObject object;
			JsonFactory factory = new JsonFactory();
			
			try {

				// The response may be a bare value instead of an object, so the first
				// character decides how the body is parsed.
				if(prefix.equals("")) {
					throw new Exception("Got empty response");
				}

				switch(prefix.charAt(0)) {
				case '{': { // being a json object
					JsonParser parser = factory.createParser(content);
					if (parser.nextToken() != JsonToken.START_OBJECT) {
						throw new Exception("parsing error! ");
					}
					object = readJsonObject(parser);
					// A top-level exception key turns the response into a ServerFailure, even when
					// the status is 200.
					if(object.has("exception")) {
						return new FailureResult(new RemoteClient.ServerFailure(object.getString("exception"), object, 
								response.getStatusLine().getStatusCode()));
					}
					break;
				}
				case '[': { // being a top json array
					JsonParser parser = factory.createParser(content);
					if (parser.nextToken() != JsonToken.START_ARRAY) {
						throw new Exception("parsing error! ");
					}
					JSONArray response_array = readJsonArray(parser);
					object = new JSONObject();
					object.put("array", response_array);
					break;
				}
				// Only the first character is checked, so any body starting with t is treated as
				// true without being read further.
				case 't': // being a boolean true
					object = new JSONObject();
					object.put("boolean", true);
					break;
				case 'f': // being a boolean false
					object = new JSONObject();
					object.put("boolean", false);
					break;
				// The whole raw body is stored, surrounding quotes included, without JSON
				// unescaping.
				case '"': { // being a string
					String string = CharStreams.toString(new InputStreamReader(content, Charsets.UTF_8));
					object = new JSONObject();
					object.put("string", string);
					break;
				}
				// A null body becomes an empty object.
				case 'n': // being a null value
					object = new JSONObject();
					break;
				default: {
					String string = CharStreams.toString(new InputStreamReader(content, Charsets.UTF_8));

					try {
						// Long.decode accepts decimal, 0x hex and leading-zero octal, so "42"
						// gives {"int":42}. "1.5" or a trailing newline throws
						// NumberFormatException and becomes an invalid-response failure.
						object = new JSONObject().put("int", Long.decode(string));
					} catch (NumberFormatException e) {
						DebugLog.e(RemoteClient.TAG, e.getLocalizedMessage(), e);
						return new FailureResult(ErrorMessage.INVALID_RESPONSE.getMessage(), e);
					}
				}
			}
			} catch (Exception e) {
				// Any parse error, including the explicit empty and parsing-error exceptions, is
				// recorded and reported as an invalid response.
				FirebaseCrashlytics.getInstance().recordException(e);
				DebugLog.e(RemoteClient.TAG, e.getLocalizedMessage(), e);
				return new FailureResult(ErrorMessage.INVALID_RESPONSE.getMessage(), e);
			}

			if (response.getStatusLine().getStatusCode() == 200) {			
				return new JsonSuccessResult(object);
			} else {
				// A body that parsed under a non-200 status becomes a ServerFailure whose message
				// is the object's JSON text.
				return new FailureResult(new RemoteClient.ServerFailure(object.toString(), object, 
						response.getStatusLine().getStatusCode()));
			}
		} finally {
			// Closes the stream on every return path, failures included, so streaming parsers must
			// finish before this point.
			content.close();
		}
	}

	private final class JsonSuccessResult extends SuccessResult {

		JsonSuccessResult(JSONObject result) {
			super(result);
		}

		@Override
		public void passToCallback() {
			try {
				// Hooks run before the callback. If a hook throws, the callback gets onFailure
				// instead of the success below.
				ResponseHooks.dispatch((JSONObject) result);
			} catch (RemoteClient.FriendlyException e) {
				// If the callback is null, a hook failure is dropped and no success is delivered
				// either.
				if (callback != null) 
					callback.onFailure(e.makeFailure());
				return;
			}

			super.passToCallback();
		}
	}
}
