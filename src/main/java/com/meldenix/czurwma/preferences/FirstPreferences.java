/*
 * Keeps two first-run values through the inherited put and get, under the name FirstPreferences
 * passed to BasePreferences, with a shared instance created lazily by getInstance(Context).
 */
package com.meldenix.czurwma.preferences;

import android.content.Context;

import com.meldenix.czurwma.utils.Validator;

public class FirstPreferences extends BasePreferences {

  /** 是否第一次进入app */
  private static final String IS_FIRST_ENTER_APP = "is_first_enter_app";
  /** 记录当前发布的版本类型 */
  private static final String DEBUG_RELEASE_TYPE = "debug_release_type";

  private static final String PREF = "FirstPreferences";

  private static FirstPreferences instance;

  public static FirstPreferences getInstance(Context context) {
    if(null == instance) {
      instance = new FirstPreferences(context, PREF);
    }
    return instance;
  }

  public FirstPreferences(Context context, String pref) {
    super(context, pref);
  }

  public void setDebugReleaseType(String type) {
    put(DEBUG_RELEASE_TYPE, type);
  }

  public String getDebugReleaseType() {
    Object data = get(DEBUG_RELEASE_TYPE);
    // An empty value is returned as an empty string.
    return Validator.isNotEmpty(data) ? (String) data : "";
  }

  public void setIsFirstEnterApp(boolean isFirst) {
    put(IS_FIRST_ENTER_APP, isFirst);
  }

  public boolean isFirstEnterApp() {
    Object data = get(IS_FIRST_ENTER_APP);
    // With nothing stored the app counts as entering for the first time, so true is returned until
    // setIsFirstEnterApp(false) is called.
    return Validator.isNotEmpty(data) ? (boolean) data : true;
  }
}
