/* Stand-in for the casting SDK (com.eshare.api), which can't be had here: its types as the app calls them. */
package com.eshare.api;

import com.eshare.api.bean.Device;
import com.eshare.api.callback.ConnectDeviceCallback;
import com.eshare.api.callback.FindDeviceCallback;

public interface IDevice {
    void findDevices(FindDeviceCallback callback);

    void stopFindDevice();

    void clearDevices();

    void connectDevice(Device device, String password, ConnectDeviceCallback callback);

    void connectDevice(String ipAddress, String password, ConnectDeviceCallback callback);

    void connectDeviceWithPin(String pinCode, String password, ConnectDeviceCallback callback);

    boolean checkPassword();

    boolean authPassword(String password);

    boolean isDeviceConnect();

    Device getCurrentDevice();

    void disconnectDevice(String name);

    void setClientName(String name);

    String hostHeartBeat(int count);

    void sendCastRequest(int type);

    void exitFullScreen();

    void startCameraLive();

    void stopCameraLive();

    String getExtraInfo();
}
