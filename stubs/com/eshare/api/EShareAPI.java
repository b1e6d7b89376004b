/* Stand-in for the casting SDK (com.eshare.api), which can't be had here: the boxes are configured, not found on the network, and keep their casting state here. */
package com.eshare.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import com.eshare.api.bean.Device;
import com.eshare.api.callback.ConnectDeviceCallback;
import com.eshare.api.callback.FindDeviceCallback;
import com.eshare.api.callback.MediaStateCallback;
import com.eshare.api.utils.EShareException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance per process. The boxes it knows are those the system property
 * {@value #BOXES_PROPERTY} names, read at each call: boxes separated by ";", each
 * "name|address|pinCode|password|uploads|castReply|otherSenders" (password empty for none,
 * uploads "true" when the box takes uploads, castReply the box's answer to a request to mirror:
 * 1 accepts, another number refuses, "none" never answers; otherSenders how many other phones
 * cast to it), for example "Room 1|127.0.0.2|AB12CD34|123456|true". Only the first two fields are
 * needed. It does no network discovery. A box that the property stops naming is gone: its
 * heartbeat stops and it can't be reached until it is named again.
 */
public class EShareAPI {

    public static final String BOXES_PROPERTY = "eshare.boxes";

    static final int REQ_CODE_START_SCREEN_MIRROR = 100;

    private static EShareAPI instance;

    private final Context context;
    private final ConfiguredDevice device = new ConfiguredDevice();
    private final IScreen screen = new BoxScreen();
    private final IMedia media = new BoxMedia();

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
        final String castReply;
        final int otherSenders;

        Box(String[] fields) {
            device = new Device(fields[0], fields[1]);
            pinCode = fields.length > 2 ? fields[2] : "";
            password = fields.length > 3 ? fields[3] : "";
            uploads = fields.length > 4 && Boolean.parseBoolean(fields[4]);
            castReply = fields.length > 5 && !fields[5].isEmpty() ? fields[5] : "1";
            otherSenders = fields.length > 6 && !fields[6].isEmpty() ? Integer.parseInt(fields[6]) : 0;
        }
    }

    /** What a box is doing for this phone; kept per address while the process lives. */
    static final class CastState {
        boolean mirroring;
        boolean paused;
        boolean fullScreen;
        boolean cameraLive;
        Integer pendingReply;
    }

    private static final Map<String, CastState> STATES = new HashMap<>();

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

    static Box box(String address) {
        for (Box box : boxes()) {
            if (box.device.getIpAddress().equals(address)) {
                return box;
            }
        }
        return null;
    }

    static synchronized CastState state(String address) {
        CastState state = STATES.get(address);
        if (state == null) {
            state = new CastState();
            STATES.put(address, state);
        }
        return state;
    }

    /** The cast broadcast that CastStateListener hears, sent to this app only. */
    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
    }

    private class ConfiguredDevice implements IDevice {
        private volatile Box current;
        private String clientName;

        /** The connected box while the setting still names it. */
        Box reachable() {
            Box box = current;
            return box == null ? null : box(box.device.getIpAddress());
        }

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
            Box box = box(ipAddress);
            if (box == null) {
                callback.onError(new EShareException("no box at " + ipAddress));
            } else {
                connected(box, callback);
            }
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
            Box box = current;
            if (box != null) {
                STATES.remove(box.device.getIpAddress());
            }
            current = null;
        }

        @Override
        public void setClientName(String name) {
            clientName = name;
        }

        /**
         * The box's state as JSON lines: the cast state (0 idle, 1 mirroring, 2 full screen), a
         * pending answer to a request to mirror, and how many phones cast to it. Null once the
         * box is gone.
         */
        @Override
        public String hostHeartBeat(int count) {
            Box box = reachable();
            if (box == null) {
                return null;
            }
            CastState state = state(box.device.getIpAddress());
            synchronized (state) {
                int castState = !state.mirroring ? 0 : state.fullScreen ? 2 : 1;
                StringBuilder lines = new StringBuilder();
                lines.append("{\"castState\":").append(castState).append(",\"replyHeartbeat\":1}");
                if (state.pendingReply != null) {
                    lines.append(System.lineSeparator()).append("{\"replyCastRequest\":").append(state.pendingReply).append('}');
                    state.pendingReply = null;
                }
                int senders = box.otherSenders + (state.mirroring ? 1 : 0);
                lines.append(System.lineSeparator()).append("{\"multiScreen\":").append(senders).append('}');
                return lines.toString();
            }
        }

        /** 7 asks to mirror (answered at the next heartbeat), 8 asks for full screen. */
        @Override
        public void sendCastRequest(int type) {
            Box box = reachable();
            if (box == null) {
                return;
            }
            CastState state = state(box.device.getIpAddress());
            synchronized (state) {
                if (type == 7 && !box.castReply.equals("none")) {
                    state.pendingReply = Integer.parseInt(box.castReply);
                } else if (type == 8 && state.mirroring) {
                    state.fullScreen = true;
                }
            }
        }

        @Override
        public void exitFullScreen() {
            Box box = reachable();
            if (box != null) {
                state(box.device.getIpAddress()).fullScreen = false;
            }
        }

        @Override
        public void startCameraLive() {
            Box box = reachable();
            if (box != null) {
                state(box.device.getIpAddress()).cameraLive = true;
            }
        }

        @Override
        public void stopCameraLive() {
            Box box = reachable();
            if (box != null) {
                state(box.device.getIpAddress()).cameraLive = false;
            }
        }

        /** Non-empty only while the connected box takes uploads. */
        @Override
        public String getExtraInfo() {
            Box box = current;
            return box != null && box.uploads ? "upload" : null;
        }
    }

    private class BoxScreen implements IScreen {
        /** Asks Android for screen-capture consent; its answer comes back to setScreenMirrorData. */
        @Override
        public boolean startScreenMirror(Activity activity, boolean withAudio) {
            if (device.reachable() == null) {
                return false;
            }
            MediaProjectionManager projection =
                    (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            activity.startActivityForResult(projection.createScreenCaptureIntent(), REQ_CODE_START_SCREEN_MIRROR);
            return true;
        }

        /**
         * The consent result in data is never used, so no MediaProjection is made and nothing is
         * captured or sent, whereas Android grants screen capture only through that result; extra
         * is ignored too.
         */
        @Override
        public void setScreenMirrorData(Activity activity, int requestCode, int resultCode, Intent data, Object extra) {
            Box box = device.reachable();
            if (box == null || requestCode != REQ_CODE_START_SCREEN_MIRROR || resultCode != Activity.RESULT_OK) {
                broadcast("com.eshare.action.mirror.faild");
                return;
            }
            CastState state = state(box.device.getIpAddress());
            state.mirroring = true;
            state.paused = false;
            broadcast("com.eshare.action.mirror.connected");
        }

        @Override
        public void pauseScreenMirror(Context context) {
            Box box = device.reachable();
            if (box != null && state(box.device.getIpAddress()).mirroring) {
                state(box.device.getIpAddress()).paused = true;
                broadcast("com.eshare.mirror.pausemirror");
            }
        }

        @Override
        public void stopScreenMirror(Context context) {
            Box box = device.current;
            if (box != null && state(box.device.getIpAddress()).mirroring) {
                CastState state = state(box.device.getIpAddress());
                state.mirroring = false;
                state.paused = false;
                state.fullScreen = false;
                broadcast("com.eshare.action.mirror.disconnected");
            }
        }
    }

    /** What the box shows of this phone's files: 1 while a file, image or video is open. */
    private class BoxMedia implements IMedia {
        private int mediaState;

        @Override
        public void getMediaState(MediaStateCallback callback) {
            if (device.reachable() == null) {
                callback.onError(new EShareException("not connected"));
            } else {
                callback.onSuccess(mediaState, 0, 0);
            }
        }

        @Override
        public void openFile(File file) {
            mediaState = file.exists() ? 1 : 0;
        }

        @Override
        public void openImage(File file) {
            mediaState = file.exists() ? 1 : 0;
        }

        @Override
        public void closeImage() {
            mediaState = 0;
        }

        @Override
        public void openMedia(File file) {
            mediaState = file.exists() ? 1 : 0;
        }

        @Override
        public void stopMedia() {
            mediaState = 0;
        }
    }
}
