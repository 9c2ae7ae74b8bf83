package ata.core.meta;

import android.os.Parcel;

import ata.core.util.DebugLog;
import ata.core.util.ErrorMessage;

import org.json.JSONObject;

/**
 * Base for models built from JSON. Parcels carry the model as one JSON string.
 */
public abstract class Model extends JsonModel {
	/**
	 * @param cls The model class.
	 * @param json The JSON object.
	 * @param enclosed A model enclosing the model being created if the created model is an inner class.
	 */
	public static <E extends Model> E create(Class<E> cls, JSONObject json, Object enclosed) throws ModelException {
		E model;
		try {
			try {
				// Class.newInstance needs a no-arg constructor. A non-static inner class has none,
				// so this throws InstantiationException and we fall through to the
				// enclosing-object constructor.
				model = cls.newInstance();
				model.loadFromJSON(json);
			} catch (InstantiationException e) {
				// We're an inner model, so we need to have an enclosed object to be able to construct.
				if (cls.getEnclosingClass() != null && enclosed != null) {
					// Try using a constructor that takes the enclosing object.
					model = cls.getDeclaredConstructor(enclosed.getClass()).newInstance(enclosed);
					model.loadFromJSON(json);
				} else {
					throw e;
				}
			}
		} catch (Exception e) {
			DebugLog.e("Trying to create model out of JSON: " + json);
			DebugLog.e("Could not create " + cls, e);
			throw new ModelException(ErrorMessage.INVALID_RESPONSE.getMessage(), e);
		}
		
		return model;
	}

	public static <E extends Model> E create(Class<E> cls, JSONObject json) throws ModelException {
		return create(cls, json, null);
	}
	
	/**
	 * Returns null rather than throwing when the string is missing or does not parse, so
	 * createFromParcel can yield null.
	 */
	public static <E extends Model> E openParcel(Class<E> cls, Parcel parcel) {
		String json = parcel.readString();
		
		try {
			return create(cls, new JSONObject(json));
		} catch (Exception e) {
			DebugLog.e(cls.getCanonicalName() + "<CREATOR>", "Can't deserialize from parcel", e);
			return null;
		}
	}
}
