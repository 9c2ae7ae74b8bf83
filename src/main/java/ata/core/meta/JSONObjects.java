/*
 * Converts JSON arrays and objects into Java lists and maps, and converts lists and maps back into
 * JSON. Each build method walks the entries and passes each one to getObjectFromList or
 * getObjectFromMap. These pick a typed getter from the requested class, or call Model.create with
 * the given parent. Map keys pass through keyFromString, and the overloads without a parent pass
 * null as the parent. Keys are written with toString and read back by parsing, so a map written
 * here can be read back with the same key class.
 */
package ata.core.meta;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utils to handle collections represented in JSON.
 */
public class JSONObjects {

  /**
   * Reads indexes in ascending order, so the list keeps the array's order; an element that cannot
   * be read as elementType makes the getter throw JSONException and nothing is returned.
   */
  public static <E> ImmutableList<E> buildImmutableList(JSONArray jsonArray,
      Object parent, Class<E> elementType) throws JSONException, ModelException {
    ImmutableList.Builder<E> builder = ImmutableList.builder();
    for (int i = 0; i < jsonArray.length(); i++) {
      Object element = getObjectFromList(jsonArray, parent, i, elementType);
      builder.add((elementType.cast(element)));
    }
    return builder.build();
  }

  public static <E> ImmutableList<E> buildImmutableList(JSONArray jsonArray,
      Class<E> elementType) throws JSONException, ModelException {
    return buildImmutableList(jsonArray, null, elementType);
  }

  public static <E> List<E> buildList(JSONArray jsonArray, Object parent, Class<E> elementType)
      throws JSONException, ModelException {
    // Unlike buildImmutableList this returns a mutable ArrayList, which JsonModel.loadFromJSON
    // copies into a field's existing list when there is one.
    List<E> list = new ArrayList<E>();
    for (int i = 0; i < jsonArray.length(); i++) {
      Object element = getObjectFromList(jsonArray, parent, i, elementType);
      list.add(elementType.cast(element));
    }
    return list;
  }

  public static <E> List<E> buildList(JSONArray jsonArray, Class<E> elementType)
      throws JSONException, ModelException {
    return buildList(jsonArray, null, elementType);
  }

  public static <K, V> ImmutableMap<K, V> buildImmutableMap(JSONObject jsonObject,
      Object parent, Class<K> keyType, Class<V> valueType) throws JSONException, ModelException {
    // Guava's builder rejects duplicate keys when build is called, so two JSON keys that parse to
    // the same value, such as "1" and "01" with Integer keys, make build throw
    // IllegalArgumentException.
    ImmutableMap.Builder<K, V> builder = ImmutableMap.builder();
    for (Iterator<String> iter = jsonObject.keys(); iter.hasNext();) {
      String keyString = iter.next();
      Object key = keyFromString(keyString, keyType);
      V value = valueType.cast(getObjectFromMap(jsonObject, parent, keyString,
          valueType));
      builder.put(keyType.cast(key), value);
    }
    return builder.build();
  }

  /**
   * Keys are parsed as Integer, so {"12": ...} gives key 12, and a non-numeric key makes
   * Integer.parseInt throw NumberFormatException.
   */
  public static <V> ImmutableMap<Integer, V> buildImmutableMap(JSONObject jsonObject,
      Class<V> valueType) throws JSONException, ModelException {
    return buildImmutableMap(jsonObject, null, Integer.class, valueType);
  }

  public static <K, V> Map<K, V> buildMap(JSONObject jsonObject, Object parent, Class<K> keyType,
      Class<V> valueType) throws JSONException, ModelException {
    // TreeMap keeps the entries sorted by key, so keyType must be Comparable; when two JSON keys
    // parse to the same value, the later one replaces the earlier one.
    Map<K, V> map = new TreeMap<K, V>();
    for (Iterator<String> iter = jsonObject.keys(); iter.hasNext();) {
      String keyString = iter.next();
      Object key = keyFromString(keyString, keyType);
      V value = valueType.cast(getObjectFromMap(jsonObject, parent, keyString, valueType));
      map.put(keyType.cast(key), value);
    }
    return map;
  }

  /**
   * Every value under json must be a JSON array, and each is read with buildList, so {"1": [2, 3]}
   * with Integer keys and Integer values becomes {1=[2, 3]}.
   */
  public static <K, V> Map<K, V> buildListMap(JSONObject json, Object parent, Class<K> keyType,
      Class valType) throws JSONException, ModelException {
    Map map = new TreeMap<K, List<V>>();
    for (Iterator<String> iterator = json.keys(); iterator.hasNext();) {
      String key = iterator.next();
      map.put(keyType.cast(keyFromString(key, keyType)),
          buildList(json.getJSONArray(key), parent, valType));
    }
    return map;
  }

  /**
   * Elements that are Model instances are serialized through their own convertToJSON; all other
   * elements go into the array as they are.
   */
  public static JSONArray convertToJSON(List<?> list) throws ModelException {
    JSONArray jsonArr = new JSONArray();
    for (Object o : list) {
      if (o instanceof Model) {
        jsonArr.put(((Model) o).convertToJSON());
      } else {
        jsonArr.put(o);
      }
    }
    return jsonArr;
  }

  /**
   * Keys are written with toString, so an Integer key 5 becomes "5", which keyFromString parses
   * back on reading; a JSONException from put is wrapped in ModelException.
   */
  public static JSONObject convertToJSON(Map<?, ?> map) throws ModelException {
    JSONObject jsonObj = new JSONObject();
    try {
      for (Object key : map.keySet()) {
        Object value = map.get(key);
        if (value instanceof Model) {
          jsonObj.put(key.toString(), ((Model) value).convertToJSON());
        } else {
          jsonObj.put(key.toString(), value);
        }
      }
    } catch (JSONException e) {
      throw new ModelException("Bad getMessage.", e);
    }
    return jsonObj;
  }

  // --------------------------------------------------------------------------
  // -- Helper methods
  // --------------------------------------------------------------------------

  protected static <E> Object getObjectFromList(JSONArray list, Object parent, int index,
      Class<E> type) throws JSONException, ModelException {
    // Model subclasses are checked first and built from the nested object at index, with parent
    // passed on to Model.create; the other branches map each boxed type to its typed getter.
    if (Model.class.isAssignableFrom(type)) {
      return Model.create(type.asSubclass(Model.class), list.getJSONObject(index), parent);
    } else if (type == Integer.class) {
      return list.getInt(index);
    } else if (type == Boolean.class) {
      // Booleans accept true/false or a number: for 1, optBoolean falls back to optInt != 0 and
      // gives true, while 0 or a missing entry gives false.
      return list.optBoolean(index, list.optInt(index, 0) != 0);
    } else if (type == Long.class) {
      return list.getLong(index);
    } else if (type == Double.class) {
      return list.getDouble(index);
    } else if (type == String.class) {
      return list.getString(index);
    } else {
      throw new ModelException("Unsupported list element type " + type.getSimpleName());
    }
  }

  /**
   * Supports only Integer, Long, Double and String keys; any other key class throws
   * ModelException, and an unparsable number throws NumberFormatException from the parse call.
   */
  protected static <E> Object keyFromString(String keyString, Class<E> keyType)
      throws ModelException {
    if (keyType == Integer.class) {
      return Integer.parseInt(keyString);
    } else if (keyType == Long.class) {
      return Long.parseLong(keyString);
    } else if (keyType == Double.class) {
      return Double.parseDouble(keyString);
    } else if (keyType == String.class) {
      return keyString;
    } else {
      throw new ModelException("Unsupported key type " + keyType.getSimpleName());
    }
  }

  protected static <E> Object getObjectFromMap(JSONObject map, Object parent, String key,
      Class<E> type) throws JSONException, ModelException {
    // Uses the same dispatch as getObjectFromList but reads by key from an object, so both methods
    // must change together when a supported type is added.
    if (Model.class.isAssignableFrom(type)) {
      return Model.create(type.asSubclass(Model.class), map.getJSONObject(key), parent);
    } else if (type == Integer.class) {
      return map.getInt(key);
    } else if (type == Boolean.class) {
      return map.optBoolean(key, map.optInt(key, 0) != 0);
    } else if (type == Long.class) {
      return map.getLong(key);
    } else if (type == Double.class) {
      return map.getDouble(key);
    } else if (type == String.class) {
      return map.getString(key);
    } else {
      throw new ModelException("Unsupported map value type " + type.getSimpleName());
    }
  }

}
