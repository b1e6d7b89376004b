/*
 * Turns the screen-mirroring broadcasts for start, stop, pause, resume and failure into a single
 * integer cast state, and passes each change to the registered callbacks. It is a process-wide
 * singleton. initListener must supply a Context before the first registerCallback, because that
 * call registers the one BroadcastReceiver with it. The receiver is registered when the first
 * callback arrives and unregistered when the last is removed. getCastStatus returns the state left
 * by the most recent handled broadcast.
 */
package com.meldenix.czurwma.eshare.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.blankj.utilcode.util.AppUtils;
import com.meldenix.czurutils.log.CZURLogUtilsKt;

import java.util.ArrayList;
import java.util.List;

public class CastStateListener {

  private static String TAG = "CastStateListener";

  /**
   * Action strings matched in onReceive, each mapped to a state value: start 1, stop 0, resume 2,
   * pause 3, failed -1.
   */
  public static final String ACTION_CAST_START = "com.eshare.action.mirror.connected";

  public static final String ACTION_CAST_STOP = "com.eshare.action.mirror.disconnected";

  public static final String ACTION_MIRROR_PAUSE = "com.eshare.mirror.pausemirror";

  public static final String ACTION_MIRROR_RESUME = "com.eshare.mirror.resumemirror";

  public static final String ACTION_MIRROR_FAILED = "com.eshare.action.mirror.faild";

  private Context mContext;

  private CastReceiver mCastReceiver;

  private List<Callback> mCallbacks = new ArrayList<Callback>();

  /**
   * Starts at 0, the same value as the stopped state, until a broadcast arrives.
   */
  private int castStatus;

  private CastStateListener() {
  }

  /**
   * The Holder class is initialised on the first getSingleton call, and JVM class initialisation
   * makes that single creation race-free.
   */
  private static class Holder {
    private static CastStateListener sCastStateListener = new CastStateListener();
  }

  public static CastStateListener getSingleton() {
    return Holder.sCastStateListener;
  }

  /**
   * Stores the Context later used to register and unregister the receiver; it must be set before
   * registerCallback.
   */
  public void initListener(Context context) {
    mContext = context;
  }

  public void registerCallback(Callback callback) {
    mCallbacks.add(callback);
    if(mCallbacks.isEmpty()) {
      return;
    }
    // one shared receiver serves all callbacks
    if(mCastReceiver != null) {
      return;
    }

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(ACTION_CAST_START);
    intentFilter.addAction(ACTION_CAST_STOP);
    intentFilter.addAction(ACTION_MIRROR_PAUSE);
    intentFilter.addAction(ACTION_MIRROR_RESUME);
    intentFilter.addAction(ACTION_MIRROR_FAILED);

    mCastReceiver = new CastReceiver();
    // RECEIVER_NOT_EXPORTED keeps other apps from delivering these broadcasts to the receiver.
    mContext.registerReceiver(mCastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
  }
  
  public void unregisterCallback(Callback callback) {
    // Removing the last callback unregisters the receiver and clears the field, so the next
    // registerCallback builds a new one.
    mCallbacks.remove(callback);
    
    if(mCallbacks.isEmpty()) {
      mContext.unregisterReceiver(mCastReceiver);
      mCastReceiver = null;
    }
  }
  
  public int getCastStatus() {
    return castStatus;
  }

  private class CastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts whose explicit target package is not this app's package, including ones sent
      // with no package set, are ignored.
      if(!AppUtils.getAppInfo().getPackageName().equals(intent.getPackage())){
        return;
      }
      CZURLogUtilsKt.logTagD("收到广播=="+TAG,ACTION_CAST_START);
        String action = intent.getAction();
        // An action matching none of the five leaves castStatus and the callbacks untouched.
        if (ACTION_CAST_START.equals(action)) {
            castStatus = 1;
            // Callbacks run in registration order on the main thread, where registerReceiver
            // without a Handler delivers; null entries are skipped.
            for(Callback callback : mCallbacks) {
                if(null != callback) {
                    callback.onCastStateChanged(castStatus);
                }
            }
        } else if (ACTION_CAST_STOP.equals(action)) {
            castStatus = 0;
            for(Callback callback : mCallbacks) {
                if(null != callback) {
                    callback.onCastStateChanged(castStatus);
                }
            }
        } else if (ACTION_MIRROR_RESUME.equals(action)) {
            castStatus = 2;
            for(Callback callback : mCallbacks) {
              if(null != callback) {
                callback.onCastStateChanged(castStatus);
              }
            }
        } else if (ACTION_MIRROR_PAUSE.equals(action)) {
            castStatus = 3;
            for(Callback callback : mCallbacks) {
              if(null != callback) {
                callback.onCastStateChanged(castStatus);
              }
            }
        } else if (ACTION_MIRROR_FAILED.equals(action)) {
          castStatus = -1;
          for(Callback callback : mCallbacks) {
            if(null != callback) {
              callback.onCastStateChanged(castStatus);
            }
          }
        }
    }
  }
  
  public interface Callback {
    void onCastStateChanged(int castState);
  }
}
