/*
 * Base for the app's screens: onCreate sets an edge-to-edge window, a solid light navigation bar
 * and a hidden soft keyboard, and each lifecycle callback logs the subclass name. It supplies
 * toast helpers and a reference-counted progress dialog whose show and hide both run on the UI
 * thread. An opt-in network listener adds or removes a no-network dialog fragment, and onDestroy
 * unregisters it. The static isActive flag is raised in onResume and lowered in onStop once the
 * app leaves the foreground, and getResources pins the font scale to 1.0.
 */
package com.meldenix.czurwma;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.meldenix.czurutils.log.CZURLogUtilsKt;
import com.meldenix.czurwma.widget.NoNetworkDialogFragment;
import com.meldenix.czurwma.widget.ProgressDialogFragment;

import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";
    /**
     * Static, so shared by every activity: onStop clears it only when no screen of the app is in
     * the foreground, so moving between two of the app's activities keeps it true.
     */
    public static boolean isActive = true;//应用是否处于前台或者在进程中，应用活着的情况下返回true
    /**
     * Only ever set to true, in onDestroy; nothing resets it.
     */
    protected boolean activityDestroyed = false; //当前的activity是否已经destroy
    /**
     * Null until setNetListener runs; onDestroy unregisters it only when set.
     */
    NetworkUtils.OnNetworkStatusChangedListener onNetworkStatusChangedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CZURLogUtilsKt.logTagD(TAG, String.format("life-%s.onCreate()", getClass().getSimpleName()));
        // enableEdgeToEdge makes the navigation bar transparent and the next two lines give it a
        // solid color with dark icons, so the order decides which wins; moving the BarUtils calls
        // first would leave it transparent.
        enableEdgeToEdge();
        //Light navigation bar icons on a solid background color
        BarUtils.setNavBarLightMode(this, true);
        BarUtils.setNavBarColor(this, getColor(R.color.gary_f9));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        return super.moveTaskToBack(nonRoot);
    }

    /**
     * colorId is a color resource id; 0 or less is ignored, so passing 0 keeps the current color.
     * The color is read through the overridden getResources.
     */
    public void setStatusBarColor(int colorId) {
        if (colorId > 0) {
            getWindow().setStatusBarColor(BaseActivity.this.getResources().getColor(colorId));//通过该属性设置状态栏背景色，
        }
    }

    /**
     * Replaces the whole flag set rather than adding to it, so any other flags set earlier, such
     * as those enableEdgeToEdge sets on older versions, are cleared.
     */
    protected void setStatusBarLightMode() {
        getWindow().getDecorView().setSystemUiVisibility(  //设置statusbar样式，有黑色字和白色字
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | //状态栏字体颜色统一设置为黑色
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN //内容延伸到状态栏下方
        );
    }

    protected void startSyncService() {
    }

    protected void startNetty() {
    }

    protected void removeStickyEvent() {
    }

    public void showMessage(@StringRes int resId) {
        ToastUtils.showShort(resId);
    }

    public void showMessage(final String message) {
        ToastUtils.showShort(message);
    }

    public void showMessage(@StringRes int resId, Object... args) {
        ToastUtils.showShort(resId, args);
    }

    public void showLongMessage(@StringRes int resId) {
        ToastUtils.showLong(resId);
    }

    public void showLongMessage(final String message) {
        ToastUtils.showLong(message);
    }

    public void showLongMessage(@StringRes int resId, Object... args) {
        ToastUtils.showLong(resId, args);
    }


    public void setServerTime() {
    }

    private void getServerTime() {

    }

    /**
     * Default show: cancelable, not touchable, no tag, light, not a moment dialog; every overload
     * funnels into the five-argument form.
     */
    public void showProgressDialog() {
        showProgressDialog(true, false, null, false, false);
    }

    public void showProgressDialog(boolean isDark) {
        showProgressDialog(true, false, null, isDark, false);
    }

    /**
     * @param isDark
     * @param isCancelable 当前的dialog是否可取消
     */
    public void showProgressDialog(boolean isDark, boolean isCancelable) {
        showProgressDialog(isCancelable, false, null, isDark, false);
    }

    public void showProgressDialog(String tag) {
        showProgressDialog(true, false, tag, false, false);
    }

    /**
     * Hides again after 300 ms; the Timer calls hideProgressDialog on its own thread, and hide
     * then posts its work to the UI thread.
     */
    public void showProgressDialogMoment() {
        showProgressDialog(true, false, null, false, true);

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                hideProgressDialog();
            }
        }, 300);
    }


    /**
     * Counts shows not yet matched by a hide and is only touched inside runOnUiThread runnables.
     * Example: show, show, hide leaves 1 and the dialog stays; a second hide brings it to 0 and
     * removes it.
     */
    private int progressDialogRefCount = 0;

    /**
     * @param cancelable   当前的dialog是否可取消
     * @param touchable    dialog是否可触摸
     * @param tag
     * @param isDark       dialog是否黑色
     * @param isMomentDeal 是否是瞬时dialog，该标识是为了区分耗时操作和瞬时操作（显示时间不能超过300ms）
     */
    public void showProgressDialog(final boolean cancelable, final boolean touchable, final String tag, final boolean isDark, final boolean isMomentDeal) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the first outstanding show adds a dialog; later shows just count, so nested
                // callers share one dialog and their arguments, such as isDark, are ignored until
                // the count returns to 0.
                if (progressDialogRefCount == 0) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    // A fragment still attached under the tag is removed in the same transaction,
                    // so at most one fragment carries it.
                    ProgressDialogFragment fragment = (ProgressDialogFragment) fm.findFragmentByTag(ProgressDialogFragment.class.getSimpleName());
                    if (fragment != null) {
                        fragmentTransaction.remove(fragment);
                    }
                    ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(tag);
                    progressDialogFragment.setIsDark(isDark);
                    progressDialogFragment.setCancelable(cancelable);
                    progressDialogFragment.setTouchable(touchable);
                    progressDialogFragment.setMomentDialog(isMomentDeal);
                    // A user cancel ends the dialog for every caller at once by passing
                    // immediately, which drops the count to 0 whatever it was.
                    progressDialogFragment.setOnCancelListener(new ProgressDialogFragment.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog, String tag) {
                            hideProgressDialog(true);
                        }
                    });
                    fragmentTransaction.add(progressDialogFragment, ProgressDialogFragment.class.getSimpleName());
                    // commitAllowingStateLoss avoids the IllegalStateException a plain commit
                    // throws after onSaveInstanceState; in that case the dialog may not return
                    // after recreation.
                    fragmentTransaction.commitAllowingStateLoss();
                }
                progressDialogRefCount++;
            }
        });
    }

    public void hideProgressDialog() {
        hideProgressDialog(false);
    }

    /**
     * @param immediately 是否立即dismiss progressDialog，忽略 progressDialogRefCount
     */
    public void hideProgressDialog(final boolean immediately) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A hide with no matching show takes the count to -1; the clamp below resets it to
                // 0 and the tag lookup finds nothing, so no work is done.
                progressDialogRefCount--;
                if (immediately) {
                    progressDialogRefCount = 0;
                }
                if (progressDialogRefCount <= 0) {
                    progressDialogRefCount = 0;
                    ProgressDialogFragment fragment = null;
                    try {
                        // A show just before may not have added its fragment yet.
                        getSupportFragmentManager().executePendingTransactions();
                        fragment = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.class.getSimpleName());
                    } catch (Exception e) {

                    }
                    if (fragment == null) {
                        return;
                    }

                    // The dialog is cancelled in code before the fragment is removed, which also
                    // works when it was shown as not cancelable, since that flag only governs user
                    // gestures.
                    fragment.getDialog().cancel();
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.remove(fragment);
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }
        });
    }

    /**
     * Subclasses must call this to get the no-network dialog; NetworkUtils then calls
     * onDisconnected or onConnected as connectivity changes.
     */
    public void setNetListener() {
        onNetworkStatusChangedListener = new NetworkUtils.OnNetworkStatusChangedListener() {
            @Override
            public void onDisconnected() {
                showNoNetDialog();

            }

            @Override
            public void onConnected(NetworkUtils.NetworkType networkType) {
                dismissNoNetDialog();
            }
        };
        NetworkUtils.registerNetworkStatusChangedListener(onNetworkStatusChangedListener);
    }

    /**
     * Tracks whether the no-network dialog should be visible, so repeated disconnect or connect
     * events add or remove it only once.
     */
    boolean isNoNetShow = false;

    private void showNoNetDialog() {
        if (!isNoNetShow) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            // A fragment still present under the tag is shown again instead of adding a second
            // one.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(NoNetworkDialogFragment.class.getSimpleName());
            if (fragment != null) {
                fragmentTransaction.show(fragment);
                fragmentTransaction.commitAllowingStateLoss();
                isNoNetShow = true;
                return;
            }
            NoNetworkDialogFragment noNetworkDialogFragment = NoNetworkDialogFragment.newInstance(null);
            noNetworkDialogFragment.setCancelable(false);
            // Cancel goes through dismissNoNetDialog so isNoNetShow is cleared together with the
            // fragment.
            noNetworkDialogFragment.setOnCancelListener(new NoNetworkDialogFragment.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog, String tag) {
                    dismissNoNetDialog();
                }
            });

            fragmentTransaction.add(noNetworkDialogFragment, NoNetworkDialogFragment.class.getSimpleName());
            fragmentTransaction.commitAllowingStateLoss();
            isNoNetShow = true;
        }
    }

    private void dismissNoNetDialog() {
        if (isNoNetShow) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(NoNetworkDialogFragment.class.getSimpleName());
            // When the fragment is already gone the flag is still reset, so the next disconnect
            // can add it again.
            if (fragment == null) {
                isNoNetShow = false;
                return;
            }
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commitAllowingStateLoss();
            isNoNetShow = false;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        CZURLogUtilsKt.logTagD(TAG, String.format("life-%s.onStart()", getClass().getSimpleName()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        CZURLogUtilsKt.logTagD(TAG, String.format("life-%s.onResume()", getClass().getSimpleName()));
        // Any activity reaching the front marks the app active again after onStop cleared the
        // flag.
        if (!BaseActivity.isActive) {
            BaseActivity.isActive = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        CZURLogUtilsKt.logTagD(TAG, String.format("life-%s.onPause()", getClass().getSimpleName()));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The check runs after super.onStop, so the flag drops only when this stop leaves no
        // screen of the app in the foreground.
        if (!AppUtils.isAppForeground()) {
            BaseActivity.isActive = false;
        }
        CZURLogUtilsKt.logTagD(TAG, String.format("life-%s.onStop()", getClass().getSimpleName()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityDestroyed = true;
        CZURLogUtilsKt.logTagD(TAG, String.format("life-%s.onDestroy()", getClass().getSimpleName()));
        // Removing the listener here stops NetworkUtils from calling back into a destroyed
        // activity.
        if (onNetworkStatusChangedListener != null) {
            NetworkUtils.unregisterNetworkStatusChangedListener(onNetworkStatusChangedListener);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }


    /**
     * 不随系统字体缩放而改变
     */
    @Override
    public Resources getResources() {
        // Every resource lookup, including setStatusBarColor's, passes through here. When the
        // system font scale is not 1.0, for example 1.3, the configuration is set back to 1.0 and
        // applied, so 14sp text keeps its size at scale 1.0; later calls see 1.0 and skip the
        // update.
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        if (configuration.fontScale != 1.0f) {
            configuration.fontScale = 1.0f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    private void enableEdgeToEdge() {
        // From API 30 window insets and icon colors go through WindowCompat; older versions use
        // system UI flags for the same result: content drawn under transparent bars with dark
        // status icons, the light flag being OR-ed in so the layout flags set just before are
        // kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            insetsController.setAppearanceLightStatusBars(true);
            insetsController.setAppearanceLightNavigationBars(true);
        } else {
            //内容延伸到状态栏和导航栏下方
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            //设置状态栏透明
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            //设置导航栏透明
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            //状态栏使用深色图标
            getWindow().getDecorView().setSystemUiVisibility(
                    getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
