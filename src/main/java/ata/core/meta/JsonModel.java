/*
 * Maps the instance fields of subclasses to and from JSON by reflection, and notifies Observable
 * observers after a load. determineJsonMapping walks the class chain and builds one FieldMapping
 * per field from its name and annotations. The result is cached per class name in the static
 * modelSchemas map, which loadFromJSON and convertToJSON share. Loading dispatches on each field's
 * declared type, using JSONObjects for collections and Model.create for nested models. Writing
 * reverses this and wraps any failure in ModelException, and both directions synchronize on the
 * instance.
 */
package ata.core.meta;

import ata.core.util.ErrorMessage;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Super class for data containers. Provides conversions to
 * and from a JSONObject format as well as observable (message updates).
 *
 */
public class JsonModel extends Observable {

  // --------------------------------------------------------------------------
  // -- Inner Classes used to get meta data from a model
  // --------------------------------------------------------------------------

  /**
   * Annotation used to indicate a variable should NOT be mapped to a key
   * regardless of the message's structure.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target({ ElementType.FIELD })
  public @interface NotJson {
  }

  /**
   * Optional annotation for including an element that may not always be added
   * to the message. Without this annotation, JsonModel will attempt to map
   * the field to the JSON and will possibly throw a NULL error later if it's
   * not present.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target({ ElementType.FIELD })
  public @interface Optional {
  }

  /**
   * Optional annotation for referencing a JSON element with a particular name.
   * Without this annotation, JsonModel will turn a names like "myField" to
   * "my_field". With it, you can store it with any key you'd like.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target({ ElementType.FIELD })
  public @interface JsonKey {
    // This value is used as the key exactly as given, in place of the camelCase to snake_case
    // conversion done by fieldNameToJsonKey.
    String value();
  }

  /**
   * Optional annotation for inlining a JSON object.
   *
   * JSON example:
   *   { "field1": "some string",
   *     "field2": 1023
   *   }
   *
   * Java source example:
   *
   *   public static class Inner extends JsonModel {
   *     @Inline
   *     public Other other;
   *   }
   *
   *   public static class Other extends JsonModel {
   *     public String field1;
   *     public int field2;
   *   }
   *
   * Note how there is no "other" key in the JSON data. Make sure that there
   * are no name collisions in your inlined model classes.
   *
   * This can be applied to any sub type of Model.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target({ ElementType.FIELD })
  public @interface Inline {
  }

  // --------------------------------------------------------------------------
  // -- Representation of a JSON field name <-> Class Field
  // --------------------------------------------------------------------------

  static class FieldMapping {
    public final String jsonKey;
    public final Field field;
    /**
     * When true, loadFromJSON handles the field even if the key is absent and resets it to its
     * default; when false, an absent key leaves the field as it was.
     */
    public final boolean isRequired;
    public final boolean isInline;
    /**
     * Covers only int, long, boolean and double, the primitives that loadFromJSON and
     * convertToJSON read and write with typed Field accessors.
     */
    public final boolean isPrimitive;
    public final boolean isCollection;

    public FieldMapping(String jsonKey, Field field, boolean required,
        boolean isInline) {
      this.jsonKey = jsonKey;
      this.field = field;
      this.isRequired = required;
      this.isInline = isInline;
      Class<?> fieldType = field.getType();
      isPrimitive = fieldType.equals(int.class) ||
          fieldType.equals(long.class) || fieldType.equals(boolean.class)
          || fieldType.equals(double.class);
      // Tests whether the declared type is List, Map, ImmutableList, ImmutableMap or a supertype
      // of one of them, so a field declared as Collection also counts as a collection.
      isCollection = fieldType.isAssignableFrom(List.class) ||
          fieldType.isAssignableFrom(Map.class) ||
          fieldType.isAssignableFrom(ImmutableList.class) ||
          fieldType.isAssignableFrom(ImmutableMap.class);
    }
  }

  // --------------------------------------------------------------------------
  // -- Caches the schema in static memory
  // --------------------------------------------------------------------------

  static Map<String, List<FieldMapping>> modelSchemas =
      new ConcurrentHashMap<String, List<FieldMapping>>();

  // --------------------------------------------------------------------------
  // -- From JSON deserialization
  // --------------------------------------------------------------------------

  /**
   * Hydrates the model using the given message json. Uses reflection to
   * iterate over all declared fields (excluding those declared as static) and
   * populates them based on a string name transformation with grabbing the
   * data out of the JSON object.
   */
  protected synchronized void loadFromJSON(JSONObject json)
      throws ModelException {
    List<FieldMapping> mappings;
    // The schema is cached by class name; if two threads miss at the same time, each computes an
    // equivalent list and the later put replaces the earlier one.
    String modelName = getClass().getName();
    mappings = modelSchemas.get(modelName);

    if (mappings == null) {
      mappings = determineJsonMapping();
      modelSchemas.put(modelName, mappings);
    }
    try {
      for (FieldMapping mapping : mappings) {
        String key = mapping.jsonKey;
        Field field = mapping.field;
        Class<?> fieldClass = field.getType();
        // Required mappings are handled even when the key is absent: org.json's isNull is true for
        // a missing key, so an absent required key takes the reset branch below, while an absent
        // optional key is skipped.
        if (mapping.isRequired || json.has(key)) {
          // Inline mappings always take the value branch, because their data sits in json itself
          // rather than under key.
          if (mapping.isInline || !json.isNull(key)) {
            if (mapping.isPrimitive) {
              if (fieldClass == int.class) {
                long i = json.getLong(key);
                // Values above the int range are clamped, so 3000000000 is stored as 2147483647.
                if (i > Integer.MAX_VALUE) {
                  i = Integer.MAX_VALUE;
                }
                field.setInt(this, (int) i);
              } else if (fieldClass == long.class) {
                field.setLong(this, json.getLong(key));
              } else if (fieldClass == boolean.class) {
                // Accept either boolean or int representations
                field.setBoolean(this,
                    json.optBoolean(key, json.optInt(key, 0) != 0));
              } else if (fieldClass == double.class) {
                field.setDouble(this, json.getDouble(key));
              }
            } else if (mapping.isCollection) {
              if (fieldClass == List.class) {
                // The element class comes from the field's generic declaration, so a field
                // declared as List<Long> reads each element as Long.
                Type[] typeCls =
                    ((ParameterizedType) field.getGenericType())
                        .getActualTypeArguments();
                if (typeCls.length != 1) {
                  throw new ModelException("Bad list type?!");
                }
                Class<?> elementType = (Class<?>) typeCls[0];
                JSONArray array = json.getJSONArray(key);
                // reuse the existing list if there is one.
                List list = (List) field.get(this);
                List<?> newList = JSONObjects.buildList(array, this,
                    elementType);
                // An existing list is cleared and refilled in place, so other holders of the same
                // list instance see the new contents; only a null field gets the new ArrayList.
                if (list == null) {
                  field.set(this, newList);
                } else {
                  list.clear();
                  list.addAll(newList);
                }
              } else if (fieldClass == ImmutableList.class) {
                Type[] typeCls =
                    ((ParameterizedType) field.getGenericType())
                        .getActualTypeArguments();
                if (typeCls.length != 1) {
                  throw new ModelException("Bad list type?!");
                }
                try {
                  Class<?> elementType = (Class<?>) typeCls[0];
                  field.set(this, JSONObjects.buildImmutableList(
                      json.getJSONArray(key), this, elementType));
                } catch (Exception e) {
                  // On failure the field is set to null rather than keeping its previous value,
                  // and the error is rethrown as ModelException naming the key.
                  field.set(this, null);
                  throw new ModelException("Bad element in the list " + key
                      + " caused by " + e, e);
                }
              } else if (fieldClass == ImmutableMap.class) {
                Type[] typeCls =
                    ((ParameterizedType) field.getGenericType())
                        .getActualTypeArguments();
                if (typeCls.length != 2) {
                  throw new ModelException("Bad map type?!");
                }
                try {
                  @SuppressWarnings("unchecked")
                  Class<? extends Comparable> keyType =
                      (Class<? extends Comparable>) typeCls[0];
                  Class<?> valType = (Class<?>) typeCls[1];
                  field.set(this,
                      JSONObjects.buildImmutableMap(json.getJSONObject(key),
                          this, keyType, valType));
                } catch (Exception e) {
                  field.set(this, null);
                  throw new ModelException("Bad element in the map", e);
                }
              } else {
                // Any other collection type is read as a map.
                Type[] typeCls =
                    ((ParameterizedType) field.getGenericType())
                        .getActualTypeArguments();
                if (typeCls.length != 2) {
                  throw new ModelException("Bad map type?!");
                }
                try {
                  // A value type of List<X> is read with buildListMap, so Map<Integer,
                  // List<String>> reads {"1": ["a"]} as {1=[a]}; a plain value class goes through
                  // buildMap, which fills a TreeMap.
                  if (typeCls[1] instanceof ParameterizedType) {
                    ParameterizedType pt = (ParameterizedType) typeCls[1];
                    if (pt.getRawType() == List.class) {
                      @SuppressWarnings("unchecked")
                      Class<? extends Comparable> keyType =
                          (Class<? extends Comparable>) typeCls[0];
                      Class valType = (Class) pt.getActualTypeArguments()[0];
                      field.set(this, JSONObjects.buildListMap(
                          json.getJSONObject(key), this, keyType, valType));
                    }
                  } else {
                    @SuppressWarnings("unchecked")
                    Class<? extends Comparable> keyType =
                        (Class<? extends Comparable>) typeCls[0];
                    Class<?> valType = (Class<?>) typeCls[1];
                    field.set(this, JSONObjects.buildMap(json.getJSONObject(key),
                        this, keyType, valType));
                  }
                } catch (Exception e) {
                  field.set(this, null);
                  throw new ModelException("Bad element in the map", e);
                }
              }
            } else if (fieldClass == String.class) {
              Object strObj;
              strObj = json.getString(key);
              field.set(this, strObj);
            } else if (fieldClass == Integer.class) {
              Object value = json.getInt(key);
              field.set(this, value);
            } else if (fieldClass == Long.class) {
              Object value = json.getLong(key);
              field.set(this, value);
            } else if (fieldClass == Boolean.class) {
              Object value = json.getBoolean(key);
              field.set(this, value);
            } else if (fieldClass == Date.class) {
              // Dates are stored in JSON as seconds, possibly fractional, and are converted to
              // milliseconds: 1.5 becomes new Date(1500).
              double dateNum = json.getDouble(key);
              Date date = new Date((long) (dateNum * 1000));
              field.set(this, date);
            } else if (fieldClass == JSONObject.class) {
              Object value = json.getJSONObject(key);
              field.set(this, value);
            } else if (fieldClass == JSONArray.class) {
              Object value = json.getJSONArray(key);
              field.set(this, value);
            } else if (Model.class.isAssignableFrom(fieldClass)) {
              // For an inline field the whole outer object goes to Model.create, so the nested
              // model reads its keys from the same level as this model.
              field.set(
                  this,
                  Model.create((Class) fieldClass,
                      mapping.isInline ? json : json.getJSONObject(key),
                      this));
            }
          } else {
            // Reached for a JSON null or an absent required key: primitives become zero or false,
            // mutable List and Map fields are emptied in place or created, and immutable
            // collections and other references become null.
            if (mapping.isPrimitive) {
              if (fieldClass == int.class) {
                field.setInt(this, 0);
              } else if (fieldClass == long.class) {
                field.setLong(this, 0);
              } else if (fieldClass == boolean.class) {
                field.setBoolean(this, false);
              } else if (fieldClass == double.class) {
                field.setDouble(this, 0.0D);
              }
            } else if (mapping.isCollection) {
              if (fieldClass == List.class) {
                List<?> list = (List<?>) field.get(this);
                if (list == null) {
                  field.set(this, new ArrayList<Object>());
                } else {
                  list.clear();
                }
              } else if (fieldClass == Map.class) {
                Map<?, ?> map = (Map<?, ?>) field.get(this);
                if (map == null) {
                  field.set(this, new HashMap<Object, Object>());
                } else {
                  map.clear();
                }
              } else if (fieldClass == ImmutableList.class) {
                field.set(this, null);
              } else if (fieldClass == ImmutableMap.class) {
                field.set(this, null);
              } else {
                try {
                  // Other collection types are created through their no-arg constructor; an
                  // interface or abstract type throws InstantiationException, and the field is set
                  // to null instead.
                  field.set(this, fieldClass.newInstance());
                } catch (InstantiationException e) {
                  // if there was an error, set to null.
                  field.set(this, null);
                }
              }
            } else {
              field.set(this, null);
            }
          }
          // Marked as changed for each mapping that was handled, so observers are notified below
          // only when at least one field was loaded or reset.
          setChanged();
        }
      }
    } catch (JSONException e) {
      // Typed getter failures, such as a string where a number is expected, surface as
      // INVALID_RESPONSE, and reflection access failures surface as COULDNT_LOAD.
      throw new ModelException(ErrorMessage.INVALID_RESPONSE.getMessage(), e);
    } catch (IllegalAccessException e) {
      throw new ModelException(ErrorMessage.COULDNT_LOAD.getMessage(), e);
    }
    // Runs once after all fields are done, and not at all if an exception left the loop.
    notifyObservers();
  }

  // --------------------------------------------------------------------------
  // -- To JSON serialization
  // --------------------------------------------------------------------------

  /**
   * Converts the model into a nested JSON object.
   *
   * @return The JSON Object version of this model
   */
  public JSONObject convertToJSON() throws ModelException {
    synchronized (this) {
      JSONObject json = new JSONObject();
      String modelName = getClass().getName();
      // Shares the schema cache with loadFromJSON and builds the schema here if serialization
      // happens first.
      List<FieldMapping> mappings = modelSchemas.get(modelName);
      if (mappings == null) {
        mappings = determineJsonMapping();
        modelSchemas.put(modelName, mappings);
      }
      try {
        for (FieldMapping mapping : mappings) {
          Annotation[] annotations = mapping.field.getDeclaredAnnotations();
          boolean shouldSkip = false;
          for (Annotation a : annotations) {
            if (a.annotationType().equals(NotJson.class)) {
              shouldSkip = true;
            }
          }
          if (shouldSkip) {
            continue;
          }
          Class<?> fieldType = mapping.field.getType();
          if (mapping.isPrimitive) {
            if (fieldType == int.class) {
              json.put(mapping.jsonKey, mapping.field.getInt(this));
            } else if (fieldType == long.class) {
              json.put(mapping.jsonKey, mapping.field.getLong(this));
            } else if (fieldType == boolean.class) {
              json.put(mapping.jsonKey, mapping.field.getBoolean(this));
            } else if (fieldType == double.class) {
              json.put(mapping.jsonKey, mapping.field.getDouble(this));
            }
          } else if (mapping.field.get(this) == null) {
            json.put(mapping.jsonKey, JSONObject.NULL);
          } else if (JsonModel.class.isAssignableFrom(fieldType)) {
            JsonModel model = (JsonModel) mapping.field.get(this);
            JSONObject inner = model.convertToJSON();
            // Inline models merge their keys into this object, and whichever value is written
            // later wins on a shared key, which is why inlined classes must avoid name collisions.
            if (mapping.isInline) {
              Iterator<?> keys = inner.keys();
              while (keys.hasNext()) {
                String key = (String) keys.next();
                json.put(key, inner.get(key));
              }
            } else {
              json.put(mapping.jsonKey, inner);
            }
          } else {
            if (List.class.isAssignableFrom(fieldType)) {
              List<?> list = (List<?>) mapping.field.get(this);
              json.put(mapping.jsonKey, JSONObjects.convertToJSON(list));
            } else if (Map.class.isAssignableFrom(fieldType)) {
              Map<?, ?> map = (Map<?, ?>) mapping.field.get(this);
              json.put(mapping.jsonKey, JSONObjects.convertToJSON(map));
            } else if (fieldType == Date.class) {
              Date d = (Date) mapping.field.get(this);
              // Written as seconds with the milliseconds kept as a fraction, the inverse of the
              // loader: 1500 ms gives 1.5.
              double seconds = d.getTime() / 1000.0;
              json.put(mapping.jsonKey, seconds);
            } else {
              // Remaining values, such as String, boxed numbers, JSONObject and JSONArray, are put
              // as they are.
              json.put(mapping.jsonKey, mapping.field.get(this));
            }
          }
        }
      } catch (Exception e) {
        // Every failure, including reflection errors and failures of nested models, is wrapped
        // with a message built from this class.
        throw new ModelException(ErrorMessage.JSON_CONVERSION.getMessage(
            getClass()), e);
      }

      return json;
    }
  }

  // --------------------------------------------------------------------------
  // -- Generic utils and stuff
  // --------------------------------------------------------------------------

  /**
   * returns a String representation
   */
  @Override
  public String toString() {
    try {
      // Falls back to Object's identity string when the model cannot be serialized.
      return convertToJSON().toString();
    } catch (ModelException e) {
      return super.toString();
    }
  }

  /**
   * Extracts the field names as JSON keys for all non-static fields from the
   * current class up to (but excluding) JsonModel.
   */
  protected List<FieldMapping> determineJsonMapping() {
    List<FieldMapping> mappings = new ArrayList<FieldMapping>();
    ImmutableSet.Builder<Field> builder = ImmutableSet.builder();

    Class<?> clazz = getClass();

    // Fields are gathered from the runtime class up through each superclass, stopping before
    // JsonModel; subclass fields come first because the ImmutableSet keeps insertion order.
    while (clazz != JsonModel.class) {
      for (Field field : clazz.getDeclaredFields()) {
        builder.add(field);
      }
      clazz = clazz.getSuperclass();
    }

    for (Field field : builder.build()) {
      // ignore static fields always
      int mods = field.getModifiers();
      if ((mods & Modifier.STATIC) == Modifier.STATIC) {
        continue;
      }
      // determine the name of the key
      String jsonKey = null;
      boolean shouldMap = true;
      // This flag is passed to FieldMapping as isRequired: it stays true for plain fields, and the
      // Optional annotation clears it.
      boolean isOptional = true;
      boolean isInline = false;
      for (Annotation a : field.getDeclaredAnnotations()) {
        Class<? extends Annotation> aType = a.annotationType();
        if (aType.equals(NotJson.class)) {
          shouldMap = false;
        } else if (aType.equals(Inline.class)) {
          isInline = true;
        } else if (aType.equals(JsonKey.class)) {
          JsonKey k = (JsonKey) a;
          jsonKey = k.value();
        } else if (aType.equals(Optional.class)) {
          isOptional = false;
        }
      }

      if (shouldMap) {
        if (jsonKey == null) {
          jsonKey = fieldNameToJsonKey(field.getName());
        }
        // setAccessible lets the loader and the writer reach private fields through the cached
        // Field objects.
        field.setAccessible(true);
        mappings.add(new FieldMapping(jsonKey, field, isOptional, isInline));
      }
    }

    return mappings;
  }

  /**
   * Transforms a camelCase field name into a snake_case key, e.g. "myField"
   * to "my_field".
   */
  protected String fieldNameToJsonKey(String fieldName) {
    // justAlph starts true, so a leading capital gets no underscore, and it stays true across a
    // run of capitals, so "myURL" gives "my_url" and "URLPath" gives "urlpath".
    boolean justAlph = true;
    StringBuilder jsonKey = new StringBuilder();
    int len = fieldName.length();
    for (int i = 0; i < len; i++) {
      char c = fieldName.charAt(i);
      if (Character.isUpperCase(c)) {
        if (!justAlph) {
          justAlph = true;
          jsonKey.append('_');
        }
        jsonKey.append(Character.toLowerCase(c));
      } else {
        jsonKey.append(c);
        justAlph = false;
      }
    }
    return jsonKey.toString();
  }
}
