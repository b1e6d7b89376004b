/*
 * Holds the user id, the file-transfer code and two button-visibility flags through the inherited
 * put and get, passing the name TransmitFilePreferences to BasePreferences. The key strings match
 * ones that ESharePreferences uses, but this class passes a different name. Unset values read as
 * an empty string or false.
 */
package com.meldenix.czurwma.preferences;

import android.app.Application;
import android.content.Context;

import com.meldenix.czurwma.utils.Validator;

public class TransmitFilePreferences extends BasePreferences {
  private static final String PREF = "TransmitFilePreferences";
  /** 下载资源地址及文件名 */
  private static final String FILE_PATH = "transmit_download_file_path";
  /** 下载资源总分片数 */
  private static final String CHUNK_NUMBER = "transmit_download_chunk_number";
  private static final String MORE_VISIBLE = "czur_eshare_more_visible";
  private static final String BACK_VISIBLE = "czur_eshare_back_visible";
  /** 投屏用户唯一id */
  private static final String UUID = "UUID";
  /** 文件传输验证码 */
  private static final String TRANSFER_FILE_CODE = "TRANSFER_FILE_CODE";

  private static TransmitFilePreferences instance;

  /**
   * init always builds a new instance, replacing any earlier one; getInstance() returns null until
   * init or getInstance(Context) has been called.
   */
  public static void init(Application context) {
    instance = new TransmitFilePreferences(context, PREF);
  }

  public static TransmitFilePreferences getInstance() {
    return instance;
  }

  public static TransmitFilePreferences getInstance(Context context) {
    if (null == instance) {
      instance = new TransmitFilePreferences(context, PREF);
    }
    return instance;
  }

  public TransmitFilePreferences(Context context, String pref) {
    super(context, pref);
  }

  public void setUUID(String uuid) {
    put(UUID, uuid);
  }

  public String getUUID() {
    Object data = get(UUID);
    // The stored value is cast to String, so only setUUID should write this key.
    return Validator.isEmpty(data) ? "" : (String) data;
  }

  public void setTransmitFileCode(String code) {
    put(TRANSFER_FILE_CODE, code);
  }

  public String getTransmitFileCode() {
    Object data = get(TRANSFER_FILE_CODE);
    return Validator.isEmpty(data) ? "" : (String) data;
  }

  public void setMoreBtnVisible(boolean moreBtnVisible) {
    put(MORE_VISIBLE, moreBtnVisible);
  }

  public boolean getMoreBtnVisible() {
    Object data = get(MORE_VISIBLE);
    // Nothing stored reads as false, so visibility defaults to false.
    return Validator.isEmpty(data) ? false : (boolean) data;
  }

  public void setBackBtnVisible(boolean backBtnVisible) {
    put(BACK_VISIBLE, backBtnVisible);
  }

  public boolean getBackBtnVisible() {
    Object data = get(BACK_VISIBLE);
    return Validator.isEmpty(data) ? false : (boolean) data;
  }

}
