/* Stand-in for the casting SDK (com.eshare.api), which can't be had here: the boxes are configured, not found on the network. */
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
import java.util.List;

/**
 * One instance per process. The boxes it knows are those the system property
 * {@value #BOXES_PROPERTY} names, read at each call: boxes separated by ";", each
 * "name|address|pinCode|password|uploads" (password empty for none, uploads "true" when the box
 * takes uploads), for example "Room 1|127.0.0.2|AB12CD34|123456|true". It does no network
 * discovery.
 */
public class EShareAPI {

    public static final String BOXES_PROPERTY = "eshare.boxes";

    private static EShareAPI instance;

    private final Context context;
    private final IDevice device = new ConfiguredDevice();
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

    /** One configured box. */
    static final class Box {
        final Device device;
        final String pinCode;
        final String password;
        final boolean uploads;

        Box(String[] fields) {
            device = new Device(fields[0], fields[1]);
            pinCode = fields.length > 2 ? fields[2] : "";
            password = fields.length > 3 ? fields[3] : "";
            uploads = fields.length > 4 && Boolean.parseBoolean(fields[4]);
        }
    }

    static List<Box> boxes() {
        List<Box> boxes = new ArrayList<>();
        for (String entry : System.getProperty(BOXES_PROPERTY, "").split(";")) {
            String[] fields = entry.trim().split("\\|", -1);
            if (fields.length >= 2 && !fields[1].trim().isEmpty()) {
                boxes.add(new Box(fields));
            }
        }
        return boxes;
    }

    private static class ConfiguredDevice implements IDevice {
        private volatile Box current;
        private String clientName;

        @Override
        public void findDevices(FindDeviceCallback callback) {
            List<Device> found = new ArrayList<>();
            for (Box box : boxes()) {
                found.add(box.device);
            }
            if (found.isEmpty()) {
                callback.onError(new EShareException("no box on this network"));
            } else {
                callback.onSuccess(found);
            }
        }

        @Override
        public void stopFindDevice() {
        }

        @Override
        public void clearDevices() {
        }

        @Override
        public void connectDevice(Device device, String password, ConnectDeviceCallback callback) {
            connectDevice(device.getIpAddress(), password, callback);
        }

        @Override
        public void connectDevice(String ipAddress, String password, ConnectDeviceCallback callback) {
            for (Box box : boxes()) {
                if (box.device.getIpAddress().equals(ipAddress)) {
                    connected(box, callback);
                    return;
                }
            }
            callback.onError(new EShareException("no box at " + ipAddress));
        }

        @Override
        public void connectDeviceWithPin(String pinCode, String password, ConnectDeviceCallback callback) {
            for (Box box : boxes()) {
                if (!box.pinCode.isEmpty() && box.pinCode.equalsIgnoreCase(pinCode)) {
                    connected(box, callback);
                    return;
                }
            }
            callback.onError(new EShareException("no box with pin " + pinCode));
        }

        private void connected(Box box, ConnectDeviceCallback callback) {
            current = box;
            callback.onSuccess(box.device);
        }

        @Override
        public boolean checkPassword() {
            Box box = current;
            return box != null && !box.password.isEmpty();
        }

        @Override
        public boolean authPassword(String password) {
            Box box = current;
            return box != null && box.password.equals(password);
        }

        @Override
        public boolean isDeviceConnect() {
            return current != null;
        }

        @Override
        public Device getCurrentDevice() {
            Box box = current;
            return box == null ? null : box.device;
        }

        @Override
        public void disconnectDevice(String name) {
            current = null;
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

        /** Non-empty only while the connected box takes uploads. */
        @Override
        public String getExtraInfo() {
            Box box = current;
            return box != null && box.uploads ? "upload" : null;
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
