/*
 * Runs SDK HTTP requests on AsyncTask's thread pool and moves data between Request objects and
 * JSON by reflection. execute starts RequestAsync, whose doRequest builds the URL from getUrl. For
 * POST it serialises the request's @Param fields with toJson as the body, sets the headers from
 * requestPropertyMap, and reads the body only on status 200. When enableMapping is set, that body
 * is then written back into the same request object's non-@Param fields by mapJson, and
 * processResult is called. On the main thread onPostExecute then calls onSuccess or onError,
 * skipping both for cancelled requests. One Request object therefore carries both its inputs (the
 * @Param fields) and its outputs (the mapped fields).
 */
package com.dranoto.sdk.network;

import android.os.AsyncTask;

import com.dranoto.sdk.network.annotations.Cast;
import com.dranoto.sdk.network.annotations.DuplicateMapKey;
import com.dranoto.sdk.network.annotations.IgnoreMapping;
import com.dranoto.sdk.network.annotations.Key;
import com.dranoto.sdk.network.annotations.KeyInJSON;
import com.dranoto.sdk.network.annotations.MapKey;
import com.dranoto.sdk.network.annotations.Param;
import com.dranoto.sdk.network.annotations.StringToBoolean;
import com.dranoto.sdk.util.ApiBase;
import com.dranoto.sdk.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public final class API extends ApiBase {
    private static final String TAG = "API";

    /**
     * Reads the key from the shared SessionState singleton, the same instance that getConfig
     * returns.
     */
    static String getApiKey() {
        SessionState state = SessionState.SessionHolder.getInstance();
        return state.getApiKey();
    }

    /**
     * executeOnExecutor returns the task itself, so request.task keeps a handle to the running
     * AsyncTask. The thread pool lets requests run in parallel instead of on AsyncTask's serial
     * default.
     */
    static<T extends Request> void execute(T request, Request.OnRequestListener<T> listener) {
        request.task = new RequestAsync<T>(request, listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static String toJson(Object request) throws IllegalAccessException, IllegalArgumentException, JSONException {
        Class<?>      clazz      = request.getClass();
        Field[]       fields     = clazz.getDeclaredFields();
        JSONStringer  jsonObj    = new JSONStringer();
        boolean       hasParam   = false;

        jsonObj.object();

        for (Field field : fields) {
            Param param = field.getAnnotation(Param.class);

            if (param != null) {
                field.setAccessible(true);
                if (field.getType().isPrimitive() || field.get(request) != null) {// param 어노테이션이 없거나 null 일 경우 json 에 없는 것으로 처리.

                    String name = param.name();
                    name = name.equals("") ? field.getName() : name;

                    Cast cast = field.getAnnotation(Cast.class);
                    Class<?> type;

                    if (cast == null) {
                        type = field.getType();
                    } else {
                        type = cast.type();
                    }

                    jsonObj.key(name);
                    // The primitive branches read through Field.getInt, getLong and the like, so
                    // the field's real type must be convertible to the chosen type.
                    if (type == int.class) {
                        jsonObj.value(field.getInt(request));
                    } else if (type == long.class) {
                        jsonObj.value(field.getLong(request));
                    } else if (type == boolean.class) {
                        jsonObj.value(field.getBoolean(request));
                    } else if (type == float.class) {
                        jsonObj.value(field.getFloat(request));
                    } else if (type == double.class) {
                        jsonObj.value(field.getDouble(request));
                    } else if (type == JSONArray.class) {
                        // The value is parsed again from String.valueOf, so the field may hold a
                        // JSON string or any object whose toString yields JSON text.
                        jsonObj.value(new JSONArray(String.valueOf(field.get(request))));
                    } else if (type == JSONObject.class) {
                        jsonObj.value(new JSONObject(String.valueOf(field.get(request))));
                    } else if (type == String.class) {
                        jsonObj.value(field.get(request));
                    } else if (field.get(request) == null) {
                        jsonObj.value(null);
                    } else {
                        // Any other type is treated as a nested object: its own @Param fields are
                        // serialised recursively, and the text is parsed back into a JSONObject.
                        jsonObj.value(new JSONObject(toJson(field.get(request))));
                    }
                    hasParam = true;
                }
            }
        }

        jsonObj.endObject();

        return hasParam ? jsonObj.toString() : null;
    }

    private static void mapJson(Object dst, JSONObject json, Class<?> clazz, String groupKey) throws InstantiationException, IllegalAccessException {
        while (true) {
            if (clazz == null) {
                clazz = dst.getClass();
            }

            fieldLoop:
            for (Field field : clazz.getDeclaredFields()) {
                if (!Modifier.isFinal(field.getModifiers())
                        && field.getAnnotation(IgnoreMapping.class) == null && field.getAnnotation(Param.class) == null) {
                    // @DuplicateMapKey fields take groupKey instead of a JSON value, so they must be
                    // Strings.
                    if (groupKey != null && field.getAnnotation(DuplicateMapKey.class) != null) {
                        field.setAccessible(true);
                        field.set(dst, groupKey);
                    } else {
                        String[] jsonKeyPathElements;
                        String jsonTokenName;
                        Key key = field.getAnnotation(Key.class);
                        if (key == null) {
                            jsonKeyPathElements = null;
                            jsonTokenName = field.getName();
                        } else {
                            String[] tokens = key.keys();
                            jsonKeyPathElements = tokens;
                            jsonTokenName = tokens[0];
                            // A single-entry @Key only renames the key; it is not a path.
                            if (tokens.length <= 1) {
                                jsonKeyPathElements = null;
                            }
                        }
                        // A path field is tried even when its first key is absent. A plain key
                        // must be present and not JSON null, so a missing or null key leaves the
                        // field's current value as it is.
                        if (jsonKeyPathElements != null || json.has(jsonTokenName) && !json.isNull(jsonTokenName)) {
                            Class<?> type = field.getType();
                            field.setAccessible(true);
                            if (jsonKeyPathElements != null) {
                                // 마지막 키를 제외한 경로를 따라 내려감. 중간에 없으면 이 필드는 건너뜀.
                                JSONObject jsonObj = json;
                                for (int i = 0; i < jsonKeyPathElements.length - 1; ++i) {
                                    jsonObj = jsonObj.optJSONObject(jsonKeyPathElements[i]);
                                    if (jsonObj == null) {
                                        continue fieldLoop;
                                    }
                                }
                                field.set(dst, jsonObj.optString(jsonKeyPathElements[jsonKeyPathElements.length - 1],
                                        null));
                            } else if (String.class == type) {
                                field.set(dst, json.isNull(jsonTokenName) ? null : json.optString(jsonTokenName, null));
                            } else if (Integer.TYPE == type) {
                                // The opt readers fall back on a non-numeric value: optInt and
                                // optLong give 0, and optDouble gives NaN, so a float field gets
                                // NaN too.
                                field.setInt(dst, json.optInt(jsonTokenName));
                            } else if (Float.TYPE == type) {
                                field.setFloat(dst, (float) json.optDouble(jsonTokenName));
                            } else if (Long.TYPE == type) {
                                field.setLong(dst, json.optLong(jsonTokenName));
                            } else if (Double.TYPE == type) {
                                field.setDouble(dst, json.optDouble(jsonTokenName));
                            } else if (Boolean.TYPE == type) {
                                StringToBoolean stb = field.getAnnotation(StringToBoolean.class);
                                if (stb == null) {
                                    field.setBoolean(dst, json.optBoolean(jsonTokenName));
                                } else {
                                    // With @StringToBoolean, the string form is compared to
                                    // trueValue. For example, with trueValue "Y", "Y" maps to true
                                    // and "N" or 1 map to false.
                                    field.setBoolean(dst, stb.trueValue().equals(json.optString(jsonTokenName)));
                                }
                            } else {
                                JSONArray jsonArr;
                                if (ArrayList.class == type) {
                                    jsonArr = json.optJSONArray(jsonTokenName);
                                    if (jsonArr != null) {
                                        KeyInJSON keyInJSON = field.getAnnotation(KeyInJSON.class);
                                        // The element class comes from the field's generic
                                        // declaration, so the field must be declared as
                                        // ArrayList<X> with a concrete X.
                                        Class<?> elementType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                                        if (String.class == elementType) {
                                            ArrayList<String> values = new ArrayList<String>();
                                            if (keyInJSON == null) {
                                                for (int i = 0; i < jsonArr.length(); ++i) {
                                                    values.add(jsonArr.optString(i));
                                                }
                                            } else {
                                                // @KeyInJSON takes one string property from each
                                                // element object. Elements that are not objects are
                                                // skipped, and a missing property adds an empty
                                                // string.
                                                String keyInObject = keyInJSON.jsonKey();
                                                for (int i = 0; i < jsonArr.length(); ++i) {
                                                    JSONObject jsonElem = jsonArr.optJSONObject(i);
                                                    if (jsonElem != null) {
                                                        String value = jsonElem.optString(keyInObject);
                                                        if (value != null) {
                                                            values.add(value);
                                                        }
                                                    }
                                                }
                                            }
                                            field.set(dst, values);
                                        } else {
                                            ArrayList<Object> values = new ArrayList<Object>();
                                            Object value = null;
                                            for (int i = 0; i < jsonArr.length(); ++i) {
                                                // Each element class needs a no-argument
                                                // constructor. An instance is made for every index,
                                                // but only those whose element is a JSON object are
                                                // mapped and added.
                                                value = elementType.newInstance();
                                                JSONObject jsonElem = jsonArr.optJSONObject(i);
                                                if (jsonElem != null) {
                                                    mapJson(value, jsonElem);
                                                    values.add(value);
                                                }
                                            }
                                            field.set(dst, values);
                                        }
                                    }
                                } else if (JSONObject.class == type) {
                                    field.set(dst, json.optJSONObject(jsonTokenName));
                                } else if (JSONArray.class == type) {
                                    field.set(dst, json.optJSONArray(jsonTokenName));
                                } else if (LinkedHashMap.class == type) {
                                    // Expects an array of objects. Each object's mapKey[0] string
                                    // becomes a map key, and its mapKey[1] array becomes the list
                                    // of mapped elements. The map keeps the array's order. Only a
                                    // value type of ArrayList over a non-String element is filled;
                                    // any other shape leaves the field unset.
                                    jsonArr = json.optJSONArray(jsonTokenName);
                                    if (jsonArr != null) {
                                        String[] mapKey = field.getAnnotation(MapKey.class).keys();

                                        ParameterizedType mapType = (ParameterizedType) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[1];

                                        Class<?> rawType = (Class<?>) mapType.getRawType();
                                        if (String.class != rawType && ArrayList.class == rawType) {
                                            LinkedHashMap values = new LinkedHashMap<Object, ArrayList<Object>>();
                                            Class<?> elementType = (Class<?>) mapType.getActualTypeArguments()[0];
                                            if (String.class != elementType) {

                                                for (int i = 0; i < jsonArr.length(); ++i) {
                                                    ArrayList<Object> value = new ArrayList<Object>();
                                                    JSONObject jsonElem = jsonArr.optJSONObject(i);
                                                    String mapKey1 = jsonElem.optString(mapKey[0]);
                                                    JSONArray elementArray = jsonElem.optJSONArray(mapKey[1]);
                                                    for (int j = 0; j < elementArray.length(); ++j) {
                                                        Object element = elementType.newInstance();

                                                        // The group key is passed down, so each element's
                                                        // @DuplicateMapKey field receives it. Example:
                                                        // [{"g":"A","items":[{},{}]}] with @MapKey keys
                                                        // {"g","items"} gives {"A": [e1, e2]}, and e1 and e2
                                                        // both hold "A" in that field.
                                                        mapJson(element, elementArray.optJSONObject(j), elementType, mapKey1);

                                                        value.add(element);
                                                    }

                                                    values.put(mapKey1, value);
                                                }

                                                field.set(dst, values);
                                            }
                                        }
                                    }
                                } else if (!type.isPrimitive()) {
                                    // Any other reference type is built fresh with its no-argument
                                    // constructor and mapped recursively. Primitive types not
                                    // listed above, such as short or char, are never set.
                                    JSONObject jsonObj = json.optJSONObject(jsonTokenName);
                                    if (jsonObj != null) {
                                        Object value = field.getType().newInstance();
                                        mapJson(value, jsonObj);
                                        field.set(dst, value);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Objects that are not Requests map only the level given by clazz. Request subclasses
            // go on up their superclasses and stop before Request, so Request's own fields are
            // never mapped.
            if (!(dst instanceof Request)) {
                break;
            }

            clazz = clazz.getSuperclass();
            if (clazz == Request.class) {
                break;
            }

            // groupKey applies only to the most-derived class level.
            groupKey = null;
        }
    }

    private static void mapJson(Object dst, JSONObject json) throws InstantiationException, IllegalAccessException {
        mapJson(dst, json, null, null);
    }

    /**
     * Carries one request through a single network round trip. The result it hands to
     * onPostExecute is that same request instance.
     */
    static class RequestAsync<T extends Request> extends AsyncTask<Object, Void, T> {
        private T                  request;
        private Request.OnRequestListener<T> listener;

        RequestAsync(T request, Request.OnRequestListener<T> listener) {
            super();
            this.request = request;
            this.listener = listener;
        }

        @Override
        protected T doInBackground(Object... params) {
            return doRequest();
        }

        @Override
        protected void onPostExecute(T result) {
            // A cancelled request delivers neither onSuccess nor onError.
            if (result.isCanceled || isCancelled()) {
                return ;
            }

            // Set only when a listener callback is actually about to run.
            result.isPostExecuted = true;

            if (result.isHTTPSuccess) {
                if (listener != null) {
                    listener.onSuccess(result);
                }
            } else {
                if (listener != null) {
                    listener.onError(result);
                }
            }
        }

        /**
         * Never throws. Every failure is logged and shows up as isHTTPSuccess left false on the
         * returned request.
         */
        private T doRequest() {
            URL url = null;
            try { // url 생성
                url = new URL(request.getUrl());
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
                // Not sent: isHTTPSuccess stays false, so the listener gets onError.
                return request;
            }

            // Only POST gets a body. setRequestMethod is called only for POST, so every other
            // method is sent with the connection's default, GET.
            boolean isPost = request.getMethod().equals(Request.POST);

            String param = null;
            if (isPost) {
                // 본문 생성
                try {
                    // A serialisation failure is only logged. param stays null, and the POST is
                    // sent without a body.
                    param = API.toJson(request);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            HttpURLConnection conn = null;
            String result = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(Constants.READ_TIME_OUT);
                conn.setConnectTimeout(Constants.TIME_OUT);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setDefaultUseCaches(false);

                // 리퀘스트 프로퍼티 설정
                Map<String, String> prop = request.requestPropertyMap;
                // The headers must be set here, before the output stream is opened or the
                // connection is made, because HttpURLConnection rejects them after that.
                if (prop != null && prop.size() != 0) {
                    Set<String> keys = prop.keySet();
                    String value;
                    for (String key : keys) {
                        value = prop.get(key);
                        conn.setRequestProperty(key, value);
                    }
                }

                // POST 일 경우 본문 설정
                if (isPost) {
                    conn.setRequestMethod(Request.POST);
                    conn.setDoOutput(true);
                    if (param != null) {
                        request.logResponse("param=" + param);

                        OutputStream outStream = conn.getOutputStream();
                        OutputStreamWriter out = new OutputStreamWriter(outStream);
                        out.write(param);
                        out.flush();
                        out.close();
                        outStream.close();
                    }
                }

                conn.connect();

                // Set once the connection succeeds, whatever the status code, so it can be true
                // while isHTTPSuccess is false.
                request.isResponsed = true;
                request.responseCode = conn.getResponseCode();
                // Only exactly 200 reads a body. A 201 or 204, for example, leaves result null and
                // ends in onError.
                if (request.responseCode == 200) {
                    // read result
                    result = API.readStream(conn.getInputStream());
                } else {
                    String errMsg = request.getUrl()
                            + "\nerror = " + conn.getResponseCode()
                            + "\n" + (conn.getErrorStream() == null ? "" : API.readStream(conn.getErrorStream()));
                    request.logResponse(errMsg);
                }
            } catch (IOException e) {
                Logger.logDebug(TAG, request.getUrl());
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // A null result leaves isHTTPSuccess false, and the listener gets onError.
            if (result != null) {
                request.resultString = result;
                try {
                    if (request.enableMapping) {
                        API.mapJson(request, new JSONObject(result));
                    }
                    request.isHTTPSuccess = true;
                    // isHTTPSuccess is set before processResult, so an exception thrown inside
                    // processResult is only logged and onSuccess is still delivered.
                    request.processResult();
                } catch (Exception e) {
                    e.printStackTrace();

                    // If mapping fails, isHTTPSuccess stays false and onError follows, though
                    // resultString still holds the raw body.
                    result = String.format("result = %s", result);

                    request.logResponse(result);
                }
            }

            return request;
        }
    }

    /**
     * Reads the whole stream as UTF-8 in chunks of 1024 chars and closes it. A null stream throws
     * NullPointerException with its message.
     */
    public static final String readStream(InputStream is) throws IOException {
        if (is == null) {
            throw new NullPointerException("input stream 이 null 입니다.");
        }

        StringWriter writer = new StringWriter();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        char[] charArray = new char[1024];

        for (int streamLength = 0; (streamLength = reader.read(charArray)) != -1;) {
            writer.write(charArray, 0, streamLength);
        }
        reader.close();
        is.close();

        return writer.toString();
    }

    public static SessionState getConfig() {
        return SessionState.SessionHolder.getInstance();
    }

    /**
     * Package-private and empty: every member is static, so instances are not needed.
     */
    API() {}
}
