/*
 * Converts server JSON into model objects and single strings, and serializes objects through one
 * Gson instance that is created on first use. getItemsFromJson builds a folder tree recursively.
 * Each nested "descendants" array becomes the item list of its folder, with parent ids passed
 * down. Parse errors are printed and returned as null rather than thrown.
 */
package ch.tordevia.passsecurium.core.util;

import ch.tordevia.passsecurium.core.model.Folder;
import ch.tordevia.passsecurium.core.model.IKeyItem;
import ch.tordevia.passsecurium.core.model.Key;
import ch.tordevia.passsecurium.core.model.ServerMessage;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

    /**
     * Created by getGson on first use and then shared by every serialize and deserialize call.
     */
    private static Gson gson;

    private JSONUtil() {
    }

    private static Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    public static String toJson(Object obj) {
        return getGson().toJson(obj);
    }

    public static String toJson(Object obj, Type objType) {
        return getGson().toJson(obj, objType);
    }

    public static String getPasswordFromJson(String json) {
        String result;
        try {
            JSONObject jObject = new JSONObject(json);
            // optString returns "" when "password" is missing. Null is returned only when the text
            // is not a valid JSON object.
            result = jObject.optString("password");
        } catch (JSONException e) {
            result = null;
            e.printStackTrace();
        }
        return result;
    }

    public static String getSaltFromJson(String json) {
        String result;
        try {
            JSONObject jObject = new JSONObject(json);
            // The salt is read from the "secret" field, with the same rules: "" when the field is
            // missing and null for malformed JSON.
            result = jObject.optString("secret");
        } catch (JSONException e) {
            result = null;
            e.printStackTrace();
        }
        return result;
    }

    public static ServerMessage getServerMessageFromJson(String json) {
        return getObject(ServerMessage.class, json);
    }

    public static Map<Integer, String> getComplicationsFromJson(String json) {
        Map<Integer, String> result;
        try {
            JSONObject jObject = new JSONObject(json);
            // The TreeMap orders entries by their numeric key, so keys "10" and "2" come out as 2,
            // then 10.
            result = new TreeMap<>();
            Iterator<String> iter = jObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    // A key that is not an integer is skipped on its own, and the remaining
                    // entries are kept.
                    result.put(Integer.parseInt(key), jObject.getString(key));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            // Malformed JSON yields null for the whole map, not an empty map.
            result = null;
            e.printStackTrace();
        }

        return result;
    }

    public static Key getKeyFromJson(String json) {
        return getObject(Key.class, json);
    }

    /**
     * Returns null for an empty array ("[]") as well as for malformed JSON, so callers see null
     * rather than an empty list.
     */
    public static List<IKeyItem> getItemsFromJson(String json, String parentFolderId) {
        try {
            JSONArray jsonArray = new JSONArray(json);
            if (jsonArray.length() > 0) {
                List<IKeyItem> items = new ArrayList<>(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // getJSONObject throws for any element that is not an object. That exception
                    // is caught below, and the whole call then returns null.
                    if (jsonObject != null) {
                        IKeyItem item = null;
                        String type = jsonObject.optString("type");
                        // The type match is exact and case-sensitive. An unknown or missing type
                        // leaves item null.
                        switch (type) {
                            case "PASSWORD":
                                // The element is serialized back to a string so that Gson can map
                                // it onto Key. A failed mapping leaves item null, and then no
                                // parent id is set.
                                item = JSONUtil.getKeyFromJson(jsonObject.toString());
                                if (item != null) {
                                    ((Key) item).setParentFolderId(parentFolderId);
                                }
                                break;
                            case "FOLDER":
                                // Folders are filled field by field. A missing string field
                                // becomes "" and a missing complication becomes 0.
                                item = new Folder();
                                ((Folder) item).setId(jsonObject.optString("id"));
                                ((Folder) item).setTitle(jsonObject.optString("title"));
                                ((Folder) item).setTypeString(jsonObject.optString("type"));
                                ((Folder) item).setAccessString(jsonObject.optString("access"));
                                ((Folder) item).setParentFolderId(parentFolderId);
                                ((Folder) item).setComplication(jsonObject.optInt("complication"));
                                // Children are parsed with this folder's id as their parent. For
                                // example, folder "f1" under "root" holding one PASSWORD item
                                // gives a Key whose parent is "f1". An absent or empty descendants
                                // array leaves the folder's items unset.
                                JSONArray array = jsonObject.optJSONArray("descendants");
                                if (array != null && array.length() > 0) {
                                    ((Folder) item).setItems(getItemsFromJson(array.toString(), item.getId()));
                                }
                                break;
                        }
                        // Null items from the cases above are still added, so the list keeps one
                        // entry per element.
                        items.add(item);
                    }
                }
                return items;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null for null input or when Gson throws JsonSyntaxException.
     */
    private static <T> T getObject(Class<T> type, String json) {
        T object = null;
        if (json != null) {
            try {
                object = getGson().fromJson(json, type);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        return object;
    }
}
