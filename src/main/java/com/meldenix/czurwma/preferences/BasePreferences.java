package com.meldenix.czurwma.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One SharedPreferences file; each value is stored and read back with its own type.
 */
public class BasePreferences {

    private final SharedPreferences preferences;

    public BasePreferences(Context context, String pref) {
        preferences = context.getApplicationContext().getSharedPreferences(pref, Context.MODE_PRIVATE);
    }

    protected SharedPreferences getSharedPreferences() {
        return preferences;
    }

    protected void put(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    protected Object get(String key) {
        return preferences.getAll().get(key);
    }

    protected Object get(String key, Object defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : value;
    }
}
