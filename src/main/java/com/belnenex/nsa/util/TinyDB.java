package com.belnenex.nsa.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Map;

/**
 * Typed wrapper around the app's default SharedPreferences. Objects and lists are stored as Gson
 * JSON strings, byte arrays as Base64 text. A missing key reads as 0, false, "", null or an empty
 * list.
 */
public class TinyDB {

    private static final String KEY_CP = "key_cp";

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public TinyDB(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putFloat(String key, Float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    public float getFloat(String key) {
        return preferences.getFloat(key, 0f);
    }

    /**
     * Stores the completion percentage with full double precision.
     */
    public void putCP(double cp) {
        preferences.edit().putLong(KEY_CP, Double.doubleToRawLongBits(cp)).apply();
    }

    public double getCP() {
        return Double.longBitsToDouble(preferences.getLong(KEY_CP, Double.doubleToRawLongBits(0d)));
    }

    /**
     * Marks a step of a lesson as completed for one study path index. The flag is kept per
     * lesson and index, so ("lesson", 3) and ("lesson", 4) are separate.
     */
    public void flagStepCompleted(String lessonJson, int studyPathIdx) {
        putBoolean(Constant.KEY_STEP_COMPLETE + "-" + lessonJson + "-" + studyPathIdx, true);
    }

    public boolean isStepCompleted(String lessonJson, int studyPathIdx) {
        return getBoolean(Constant.KEY_STEP_COMPLETE + "-" + lessonJson + "-" + studyPathIdx);
    }

    public void putBytes(String key, byte[] value) {
        putString(key, Base64.encodeToString(value, Base64.NO_WRAP));
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public byte[] getBytes(String key) {
        String value = getString(key);
        return value.isEmpty() ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    public void putObject(String key, Object value) {
        putString(key, gson.toJson(value));
    }

    /**
     * Returns null when nothing, or a null object, is stored under the key. Callers cast the result.
     */
    public Object getObject(String key, Class<?> classOfT) {
        return gson.fromJson(getString(key), classOfT);
    }

    public void putListInt(String key, ArrayList<Integer> list) {
        putString(key, gson.toJson(list));
    }

    public ArrayList<Integer> getListInt(String key) {
        ArrayList<Integer> list = gson.fromJson(getString(key), new TypeToken<ArrayList<Integer>>() {
        }.getType());
        return list != null ? list : new ArrayList<>();
    }

    public void putListString(String key, ArrayList<String> list) {
        putString(key, gson.toJson(list));
    }

    public ArrayList<String> getListString(String key) {
        ArrayList<String> list = gson.fromJson(getString(key), new TypeToken<ArrayList<String>>() {
        }.getType());
        return list != null ? list : new ArrayList<>();
    }

    public void putListObject(String key, ArrayList<Object> list) {
        putString(key, gson.toJson(list));
    }

    /**
     * Each stored element is read back as an instance of classOfT.
     */
    public ArrayList<Object> getListObject(String key, Class<?> classOfT) {
        ArrayList<Object> list = new ArrayList<>();
        String json = getString(key);
        if (json.isEmpty()) {
            return list;
        }
        JsonElement element = JsonParser.parseString(json);
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (JsonElement item : array) {
                list.add(gson.fromJson(item, classOfT));
            }
        }
        return list;
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public Map<String, ?> getAll() {
        return preferences.getAll();
    }
}
