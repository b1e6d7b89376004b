/*
 * Stores screen-sharing settings through the inherited put and get: pin codes, a user id, a
 * file-transfer code, two button-visibility flags, an API version string, and per-device lock
 * information. Plain getters turn a missing value into an empty string or false. The lock
 * information for all devices is one JSON array string under a single key, with one object per IP
 * address holding pwdWrongTimes, lockedTime and pwd. refreshEncryptJson rewrites one field of one
 * device's object, and getEncryptJsonValue reads it back. A shared instance comes from init or
 * from the lazy getInstance(Context).
 */
package com.meldenix.czurwma.preferences;

import android.app.Application;
import android.content.Context;

import com.meldenix.czurutils.log.CZURLogUtilsKt;
import com.meldenix.czurwma.utils.Validator;
import com.eshare.api.bean.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ESharePreferences extends BasePreferences {

    private static final String TAG = "ESharePreferences";

    private static final String PREF = "ESharePreferences";

    /** eshare密码 */
    private static final String PINCODE = "czur_eshare_pincode";
    private static final String PINCODEMAP = "czur_eshare_pincode_map";

    private static final String MORE_VISIBLE = "czur_eshare_more_visible";

    private static final String BACK_VISIBLE = "czur_eshare_back_visible";

    private static final String STARRY_API_VERSION = "STARRY_API_VERSION";

    /** 投屏用户唯一id */
    private static final String UUID = "UUID";

    /** 文件传输验证码 */
    private static final String TRANSFER_FILE_CODE = "TRANSFER_FILE_CODE";

    /** 密码错误连接次数 */
    private static final String ENCRYPT_WRONG_TIMES = "pwdWrongTimes";
    /** 锁定时间 */
    private static final String ENCRYPT_LOCKED_TIME = "lockedTime";
    /** ip */
    private static final String ENCRYPT_DEVICE_IP = "deviceIp";
    /** 密码 */
    private static final String ENCRYPT_PWD = "pwd";

    private static final String ENCRYPT_LOCK_INFO = "czur_eshare_lock_info";

    /**
     * Fields every new device object is given; the field being set gets its value and the others
     * start as empty strings.
     */
    private static final ArrayList<String> keyList = new ArrayList<>(Arrays.asList(
            ENCRYPT_LOCKED_TIME,
            ENCRYPT_WRONG_TIMES,
            ENCRYPT_PWD
    ));

    private static ESharePreferences instance;

    /**
     * Replaces any existing instance each time it is called, while getInstance() returns null
     * until init or getInstance(Context) has run.
     */
    public static void init(Application context) {
        instance = new ESharePreferences(context, PREF);
    }

    public static ESharePreferences getInstance() {
        return instance;
    }

    public static ESharePreferences getInstance(Context context) {
        if (null == instance) {
            instance = new ESharePreferences(context, PREF);
        }
        return instance;
    }

    public ESharePreferences(Context context, String pref) {
        super(context, pref);
    }

    public void setESharePinCode(String pincode) {
        put(PINCODE, pincode);
    }

    public String getESharePinCode() {
        Object data = get(PINCODE);
        // The stored value is cast to String, so this key must only be written through
        // setESharePinCode(String).
        return Validator.isEmpty(data) ? "" : (String) data;
    }

    public void setUUID(String uuid) {
        put(UUID, uuid);
    }

    public String getUUID() {
        Object data = get(UUID);
        return Validator.isEmpty(data) ? "" : (String) data;
    }

    public void setTransmitFileCode(String code) {
        put(TRANSFER_FILE_CODE, code);
    }

    public String getTransmitFileCode() {
        Object data = get(TRANSFER_FILE_CODE);
        return Validator.isEmpty(data) ? "" : (String) data;
    }
    
    public void setESharePinCode(String ip, String pincode) {
        put(PINCODE + ip, pincode);
    }

    public String getESharePinCode(String ip) {
        Object data = get(PINCODE + ip);
        return Validator.isEmpty(data) ? "" : (String) data;
    }

    public void setMoreBtnVisible(boolean moreBtnVisible) {
        put(MORE_VISIBLE, moreBtnVisible);
    }

    public boolean getMoreBtnVisible() {
        Object data = get(MORE_VISIBLE);
        return Validator.isEmpty(data) ? false : (boolean) data;
    }

    public void setBackBtnVisible(boolean backBtnVisible) {
        put(BACK_VISIBLE, backBtnVisible);
    }

    public boolean getBackBtnVisible() {
        Object data = get(BACK_VISIBLE);
        return Validator.isEmpty(data) ? false : (boolean) data;
    }

    public void setPwdWrongTimes(Device device, int wrongTimes) {
        // Counts are kept as strings, so the getter returns an empty string for an unknown device
        // and callers must parse the number themselves.
        refreshEncryptJson(device, ENCRYPT_WRONG_TIMES, String.valueOf(wrongTimes));
    }

    public String getPwdWrongTimes(Device device) {
        return getEncryptJsonValue(device, ENCRYPT_WRONG_TIMES);
    }

    public void setEncryptLockedTime(Device device, long lockedTime) {
        refreshEncryptJson(device, ENCRYPT_LOCKED_TIME, String.valueOf(lockedTime));
    }

    public String getEncryptLockedTime(Device device) {
        return getEncryptJsonValue(device, ENCRYPT_LOCKED_TIME);
    }

    /**
     * Scans the array for the first object whose deviceIp equals the device's address and returns
     * the requested field. No store, no match, a malformed string, or a matching object without
     * the field all give an empty string; the last two come through the caught JSONException.
     */
    public String getEncryptJsonValue(Device device, String key) {
        Object data = get(ENCRYPT_LOCK_INFO);
        if (Validator.isEmpty(data)) {
            return "";
        }

        try {
            JSONArray array = new JSONArray((String) data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                if (jsonObject.getString(ENCRYPT_DEVICE_IP).equals(device.getIpAddress())) {
                    return jsonObject.getString(key);
                }
            }
            return "";
        } catch (JSONException e) {
            CZURLogUtilsKt.logTagE(TAG, e.getMessage());
            return "";
        }
    }

    public void refreshEncryptJson(Device device, String extraKey, String extraValue) {
        Object data = get(ENCRYPT_LOCK_INFO);

        JSONArray array = new JSONArray();
        JSONObject jsonObject;

        if (Validator.isEmpty(data)) {
            try {
                jsonObject = new JSONObject()
                        .put(ENCRYPT_DEVICE_IP, device.getIpAddress());
                for (int i = 0; i < keyList.size(); i++) {
                    if (Objects.equals(keyList.get(i), extraKey)) {
                        jsonObject.put(keyList.get(i), extraValue);
                    } else {
                        jsonObject.put(keyList.get(i), "");
                    }
                }

                array.put(jsonObject);
                put(ENCRYPT_LOCK_INFO, array.toString());
                return;
            } catch (JSONException e) {
                CZURLogUtilsKt.logTagE(TAG, e.getMessage());
                return;
            }
        } else {
            try {
                array = new JSONArray((String) data);
            } catch (JSONException e) {
                CZURLogUtilsKt.logTagE(TAG, e.getMessage());
                return;
            }
        }

        try {
            jsonObject = null;
            boolean isContain = false;
            for (int i = 0; i < array.length(); i++) {
                jsonObject = array.getJSONObject(i);
                if (jsonObject.getString(ENCRYPT_DEVICE_IP).equals(device.getIpAddress())) {
                    isContain = true;
                    // Only the named field changes; the object's other fields are kept.
                    jsonObject.put(extraKey, extraValue);
                    // The found object is removed here and re-appended below, so the device
                    // written most recently ends up last in the array.
                    array.remove(i);
                    break;
                }
            }

            // A device not yet in the array gets a new object with all three fields, as in the
            // first-write case.
            if (!isContain) {
                jsonObject = new JSONObject()
                        .put(ENCRYPT_DEVICE_IP, device.getIpAddress());
                for (int i = 0; i < keyList.size(); i++) {
                    if (Objects.equals(keyList.get(i), extraKey)) {
                        jsonObject.put(keyList.get(i), extraValue);
                    } else {
                        jsonObject.put(keyList.get(i), "");
                    }
                }
            }

            array.put(jsonObject);
            put(ENCRYPT_LOCK_INFO, array.toString());
        } catch (JSONException e) {
            CZURLogUtilsKt.logTagE(TAG, e.getMessage());
        }
    }


    public void setEncryptPwd(Device device, String encryptPwd) {
        refreshEncryptJson(device, ENCRYPT_PWD, encryptPwd);
    }

    public String getEncryptPwd(Device device) {
        return getEncryptJsonValue(device, ENCRYPT_PWD);
    }

    public void setStarryApiVersion(String apiVersion) {
        put(STARRY_API_VERSION, apiVersion);
    }

    public String getStarryApiVersion() {
        Object data = get(STARRY_API_VERSION);
        return Validator.isEmpty(data) ? "" : (String) data;
    }
}
