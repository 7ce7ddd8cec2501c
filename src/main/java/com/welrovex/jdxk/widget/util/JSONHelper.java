/*
 * Converts between plain Java objects and org.json values by reflection over public fields. toJson
 * walks a value recursively through writeValue: arrays and collections become JSON arrays,
 * booleans, numbers and strings become JSON values, and any other type becomes an object keyed by
 * public field name, with null fields left out. Reading goes from fromJsonString to
 * fromJsonObject, which builds an instance with its no-arg constructor and fills each public field
 * through setField. setField dispatches on the field's declared type and recurses into
 * fromJsonArray, fromJsonArrayToCollection or fromJsonObject. Errors are printed and swallowed, so
 * callers get null or partly filled results instead of exceptions.
 */
package com.welrovex.jdxk.widget.util;

import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.utils.LogUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Holds no state; every method is static.
 */
public class JSONHelper {
    
    // bean对象转JSONString
    public static String toJson(Object bean) {
        JSONStringer stringer = new JSONStringer();
        writeValue(stringer, bean);
        return stringer.toString();
    }
    
    private static void writeValue(JSONStringer stringer, Object value) {
        // A null value writes nothing, so a null element is dropped from an array rather than
        // written as JSON null; for example, [1, null, 2] is written as [1,2].
        if (isNullJson(value)) {
            return;
        }
        Class<?> valueType = value.getClass();
        // Any type that is not simple, an array or a collection counts as a bean, so a Map or
        // Object value is written through its public fields.
        if (isBeanType(valueType)) {
            writeObject(stringer, value);
        } else if (isArrayType(valueType)) {
            writeArray(stringer, value);
        } else if (isCollectionType(valueType)) {
            writeCollection(stringer, (Collection<?>) value);
        } else {
            try {
                // A JSONException here is printed and the value is not written.
                stringer.value(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    // 写数组
    private static void writeArray(JSONStringer stringer, Object value) {
        try {
            stringer.array();
            // Array.get boxes primitive elements, so an int[] {1, 2} is written as [1,2].
            for (int i = 0, size = Array.getLength(value); i < size; i++) {
                writeValue(stringer, Array.get(value, i));
            }
            stringer.endArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // 写集合
    private static void writeCollection(JSONStringer stringer, Collection<?> value) {
        try {
            stringer.array();
            for (Object item : value) {
                writeValue(stringer, item);
            }
            stringer.endArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // 写对象
    private static void writeObject(JSONStringer stringer, Object value) {
        try {
            // 开始写对象
            stringer.object();
            // getFields returns only public fields, inherited and static ones included, so private
            // fields are never written, while a public static field is written like an instance
            // field.
            Field[] fields = value.getClass().getFields();
            for (Field field : fields) {
                Object fieldValue = field.get(value);
                // The key is written only together with a value, so a null field leaves no key in
                // the object.
                if (fieldValue != null) {
                    stringer.key(field.getName());
                    writeValue(stringer, fieldValue);
                }
            }
            stringer.endObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // 从JSONObject中读取对象
    public static <T> T fromJsonObject(JSONObject json, Class<T> beanType) {
        // A null type or null JSON gives null; an instance that cannot be created is also returned
        // as null.
        if (beanType == null || isNullJson(json)) {
            return null;
        }
        T instance = createInstance(beanType);
        if (instance != null) {
            Field[] fields = beanType.getFields();
            for (Field field : fields) {
                // PageItem keeps its raw JSON in the "content" field
                if (field.getName().equals("content") && beanType.getName().equals(Course.PageItem.class.getName())) {
                    try {
                        field.set(instance, json.toString());
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                } else {
                    setField(instance, field, json);
                }
            }
        }
        return instance;
    }
    
    // JSONString转对象
    public static <T> T fromJsonString(String json, Class<T> beanType) {
        // Null or empty text returns null. Text that does not parse as an object, such as "[1]",
        // prints the exception and also returns null.
        if (beanType == null || json == null || json.length() == 0) {
            return null;
        }
        JSONObject object = null;
        try {
            object = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (isNullJson(object)) {
            return null;
        }
        return fromJsonObject(object, beanType);
    }
    
    // 从JSONArray中读取数组
    @SuppressWarnings("unchecked")
    public static <T> T[] fromJsonArray(JSONArray json, Class<T> valueType) {
        if (valueType == null || isNullJson(json)) {
            return null;
        }
        int length = json.length();
        // The result always has the JSON array's length. A slot whose conversion throws stays
        // null.
        T[] array = (T[]) Array.newInstance(valueType, length);
        for (int i = 0; i < length; i++) {
            try {
                if (isStringType(valueType)) {
                    // The runtime array really has the element class, so a non-string element
                    // raises ArrayStoreException, which is caught and leaves the slot null.
                    array[i] = (T) json.get(i);
                } else if (json.get(i).getClass().equals(Integer.class) && valueType.equals(Long.class)) {
                    // Widens a JSON Integer for a Long array; for example, 5 becomes 5L.
                    array[i] = (T) (new Long(((Integer) json.get(i))));
                } else if (isNumberType(valueType)) {
                    // toNumberType converts only to double, float and long, so a value of another
                    // class, such as a Long from 3000000000 read into an Integer array, fails to
                    // store and leaves the slot null.
                    array[i] = (T) toNumberType(json.get(i), valueType);
                } else {
                    // Any other element type is read as a nested object; a non-object element
                    // throws and its slot stays null.
                    array[i] = fromJsonObject(json.getJSONObject(i), valueType);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return array;
    }
    
    // 从JSONArray中读取集合
    @SuppressWarnings("unchecked")
    public static <T> Collection<T> fromJsonArrayToCollection(JSONArray json, Class<?> collectionType, Class<T> valueType) {
        if (collectionType == null || valueType == null || isNullJson(json)) {
            return null;
        }
        // The collection class is created through its no-arg constructor, so it must be a concrete
        // class such as ArrayList.
        Collection<T> collection = (Collection<T>) createInstance(collectionType);
        for (int i = 0; i < json.length(); i++) {
            try {
                // Every element is read as an object, so a string or number element throws
                // JSONException and is skipped. For example, [{"a":1},"x"] yields a one-element
                // collection.
                T e = fromJsonObject(json.getJSONObject(i), valueType);
                collection.add(e);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return collection;
    }
    
    public static <T> Collection<T> fromJsonStringToCollection(String json, Class<?> collectionType, Class<T> valueType) {
        // Same as fromJsonString, but the top-level JSON must be an array.
        if (collectionType == null || valueType == null || json == null || json.length() == 0) {
            return null;
        }
        JSONArray arr = null;
        try {
            arr = new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (isNullJson(arr)) {
            return null;
        }
        return fromJsonArrayToCollection(arr, collectionType, valueType);
    }
    
    // 创建对象
    private static <T> T createInstance(Class<T> beanType) {
        T obj = null;
        try {
            if (beanType != null) {
                // Needs an accessible no-arg constructor. Interfaces, abstract classes and
                // non-static inner classes fail, the failure is printed, and null is returned.
                obj = beanType.newInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }
    
    // 读取对象的一个属性
    private static void setField(Object object, Field field, JSONObject json) {
        String fieldName = field.getName();
        Class<?> fieldType = field.getType();
        try {
            if (isArrayType(fieldType)) {
                // 数组类型
                Class<?> valueType = field.getType().getComponentType();
                JSONArray fieldValue = json.optJSONArray(fieldName);
                // A missing key or a non-array value leaves the field at its current value.
                if (!isNullJson(fieldValue)) {
                    Object array;
                    // Primitive arrays are filled one slot at a time. For an int[] field, the JSON
                    // [1, 1.5] stores 1, and then 1.5 stays a Double, so Array.set throws and that
                    // slot keeps 0.
                    if (valueType.isPrimitive()) {
                        array = Array.newInstance(valueType, fieldValue.length());
                        for (int i = 0; i < fieldValue.length(); i++) {
                            try {
                                Array.set(array, i, toNumberType(fieldValue.get(i), valueType));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        array = fromJsonArray(fieldValue, valueType);
                    }
                    field.set(object, array);
                }
                
            } else if (isCollectionType(fieldType)) {
                // 集合类型
                Class<?> valueType = null;
                Type genericType = field.getGenericType();
                if (genericType instanceof ParameterizedType) {
                    ParameterizedType pt = (ParameterizedType) genericType;
                    Type[] types = pt.getActualTypeArguments();
                    if (types != null && types.length > 0) {
                        // Takes the element type from the declared generic argument, for example
                        // Course from List<Course>. A wildcard or nested generic argument is not a
                        // Class, so this cast throws and the field is only logged.
                        valueType = (Class<?>) types[0];
                    }
                }
                JSONArray fieldValue = json.optJSONArray(fieldName);
                if (!isNullJson(fieldValue)) {
                    // With a raw collection type, valueType stays null, the call returns null, and
                    // the field is set to null.
                    Object collection = fromJsonArrayToCollection(fieldValue, fieldType, valueType);
                    field.set(object, collection);
                }
                
            } else if (isSimpleType(fieldType)) {
                // 基本类型
                Object fieldValue = json.opt(fieldName);
                // opt yields JSONObject.NULL for a JSON null, and its text is "null", so this
                // check skips it. It also skips the string "null", so {"name":"null"} leaves name
                // unset.
                if (fieldValue != null && !fieldValue.toString().equals("null")) {
                    // Field.set unboxes and widens but never narrows, so {"age":1.5} for an int
                    // field throws, is logged, and leaves age unchanged.
                    field.set(object, toNumberType(fieldValue, fieldType));
                }
                
            } else if (isBeanType(fieldType)) {
                // 自定义的对象类型
                JSONObject fieldValue = json.optJSONObject(fieldName);
                // optJSONObject gives null when the key is missing or not an object, so the field
                // keeps its value.
                if (!isNullJson(fieldValue)) {
                    Object bean = fromJsonObject(fieldValue, fieldType);
                    field.set(object, bean);
                }
                
            } else {
                throw new Exception("unknow type!");
            }
        } catch (Exception e) {
            // The failure is logged with the field's name, and fromJsonObject goes on with the
            // remaining fields.
            fieldName = "fieldName:" + fieldName;
            LogUtils.log("jsonhelper", fieldName);
            e.printStackTrace();
        }
    }
    
    /**
     * A JSONObject is compared with the JSONObject.NULL sentinel; any other value counts as null
     * only when it is a Java null.
     */
    private static boolean isNullJson(Object obj) {
        if (obj instanceof JSONObject) {
            return JSONObject.NULL.equals(obj);
        } else {
            return obj == null;
        }
    }
    
    /**
     * Converts only to double, float and long targets, and non-numbers pass through unchanged. For
     * example, Integer 7 becomes 7L for long, stays Integer 7 for int, and Double 2.9 becomes 2
     * for long.
     */
    private static Object toNumberType(Object value, Class<?> numberType) {
        if (!(value instanceof Number)) {
            return value;
        }
        Number number = (Number) value;
        if (numberType == double.class || numberType == Double.class) {
            return number.doubleValue();
        } else if (numberType == float.class || numberType == Float.class) {
            return number.floatValue();
        } else if (numberType == long.class || numberType == Long.class) {
            return number.longValue();
        }
        return value;
    }
    
    private static boolean isSimpleType(Class<?> valueType) {
        // Characters count as string types here, not as numbers.
        return isBooleanType(valueType) || isNumberType(valueType) || isStringType(valueType);
    }
    
    public static boolean isBooleanType(Class<?> valueType) {
        if (valueType == null) {
            return false;
        }
        return boolean.class.isAssignableFrom(valueType) || Boolean.class.isAssignableFrom(valueType);
    }
    
    public static boolean isNumberType(Class<?> valueType) {
        if (valueType == null) {
            return false;
        }
        // A primitive class is assignable only from itself, so each primitive is listed
        // separately. Number covers the boxed types and other Number subclasses.
        return byte.class.isAssignableFrom(valueType) || short.class.isAssignableFrom(valueType)
                || int.class.isAssignableFrom(valueType) || long.class.isAssignableFrom(valueType)
                || float.class.isAssignableFrom(valueType) || double.class.isAssignableFrom(valueType)
                || Number.class.isAssignableFrom(valueType);
    }
    
    public static boolean isStringType(Class<?> valueType) {
        if (valueType == null) {
            return false;
        }
        return String.class.isAssignableFrom(valueType) || char.class.isAssignableFrom(valueType)
                || Character.class.isAssignableFrom(valueType);
    }
    
    private static boolean isBeanType(Class<?> fieldType) {
        if (fieldType == null) {
            return false;
        }
        // A null type is never a bean; everything else outside the simple, array and collection
        // groups is.
        return !isSimpleType(fieldType) && !isArrayType(fieldType) && !isCollectionType(fieldType);
    }
    
    public static boolean isArrayType(Class<?> fieldType) {
        if (fieldType == null) {
            return false;
        }
        return fieldType.isArray();
    }
    
    public static boolean isCollectionType(Class<?> fieldType) {
        if (fieldType == null) {
            return false;
        }
        // Map does not extend Collection, so maps fall into the bean group.
        return Collection.class.isAssignableFrom(fieldType);
    }
    
}
