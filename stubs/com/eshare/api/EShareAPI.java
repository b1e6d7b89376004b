/* Stand-in for the casting SDK (com.eshare.api), which can't be had here: its types as the app calls them. */
package com.eshare.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.eshare.api.bean.Device;
import com.eshare.api.callback.ConnectDeviceCallback;
import com.eshare.api.callback.FindDeviceCallback;
import com.eshare.api.callback.MediaStateCallback;
import com.eshare.api.utils.EShareException;

import java.io.File;
import java.util.ArrayList;

/**
 * One instance per process. It answers as a network with no box would: nothing is found and
 * nothing connects.
 */
public class EShareAPI {

    private static EShareAPI instance;

    private final Context context;
    private final IDevice device = new NoBoxDevice();
    private final IScreen screen = new NoBoxScreen();
    private final IMedia media = new NoBoxMedia();

    private EShareAPI(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized EShareAPI init(Context context) {
        if (instance == null) {
            instance = new EShareAPI(context);
        }
        return instance;
    }

    public IDevice device() {
        return device;
    }

    public IScreen screen() {
        return screen;
    }

    public IMedia media() {
        return media;
    }

    private static class NoBoxDevice implements IDevice {
        private String clientName;

        @Override
        public void findDevices(FindDeviceCallback callback) {
            callback.onSuccess(new ArrayList<>());
        }

        @Override
        public void stopFindDevice() {
        }

        @Override
        public void clearDevices() {
        }

        @Override
        public void connectDevice(Device device, String password, ConnectDeviceCallback callback) {
            callback.onError(new EShareException("no box at " + device.getIpAddress()));
        }

        @Override
        public void connectDevice(String ipAddress, String password, ConnectDeviceCallback callback) {
            callback.onError(new EShareException("no box at " + ipAddress));
        }

        @Override
        public void connectDeviceWithPin(String pinCode, String password, ConnectDeviceCallback callback) {
            callback.onError(new EShareException("no box with pin " + pinCode));
        }

        @Override
        public boolean checkPassword() {
            return false;
        }

        @Override
        public boolean authPassword(String password) {
            return false;
        }

        @Override
        public boolean isDeviceConnect() {
            return false;
        }

        @Override
        public Device getCurrentDevice() {
            return null;
        }

        @Override
        public void disconnectDevice(String name) {
        }

        @Override
        public void setClientName(String name) {
            clientName = name;
        }

        @Override
        public String hostHeartBeat(int count) {
            return null;
        }

        @Override
        public void sendCastRequest(int type) {
        }

        @Override
        public void exitFullScreen() {
        }

        @Override
        public void startCameraLive() {
        }

        @Override
        public void stopCameraLive() {
        }

        @Override
        public String getExtraInfo() {
            return null;
        }
    }

    private static class NoBoxScreen implements IScreen {
        @Override
        public boolean startScreenMirror(Activity activity, boolean withAudio) {
            return false;
        }

        @Override
        public void setScreenMirrorData(Activity activity, int requestCode, int resultCode, Intent data, Object extra) {
        }

        @Override
        public void pauseScreenMirror(Context context) {
        }

        @Override
        public void stopScreenMirror(Context context) {
        }
    }

    private static class NoBoxMedia implements IMedia {
        @Override
        public void getMediaState(MediaStateCallback callback) {
            callback.onError(new EShareException("not connected"));
        }

        @Override
        public void openFile(File file) {
        }

        @Override
        public void openImage(File file) {
        }

        @Override
        public void closeImage() {
        }

        @Override
        public void openMedia(File file) {
        }

        @Override
        public void stopMedia() {
        }
    }
}
