/*
 * Keeps the list of discovered screen-sharing devices shown in a ListView, keyed by IP address so
 * that a device reported again replaces its old entry instead of adding a row. Every change goes
 * through runOnMainThread. Inside it, the lambda edits the LinkedHashMap, syncDevicesFromMap
 * rebuilds the flat mDevices list that getCount, getItem and getView read, and then the list is
 * redrawn. setDevices stamps each reported device with the current time, and clearTimeOutDevices
 * drops entries not reported again within 30 s. Redraws from setDevices are throttled against the
 * public userFreshListTime, which this class only reads.
 */
package com.meldenix.czurwma.eshare;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldenix.czurutils.log.CZURLogUtilsKt;
import com.meldenix.czurwma.R;
import com.eshare.api.bean.Device;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeviceAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Flat copy of the map's devices, rebuilt after every map change; the adapter's view methods
     * read only this list, never the map.
     */
    private List<Device> mDevices = new ArrayList<>();
    /**
     * Insertion order is kept, so rows appear in the order devices were first seen, and updating a
     * known IP keeps its place.
     */
    private LinkedHashMap<String, ViewDevice> mDeviceMap;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long lastRefreshTime = 0;
    public long userFreshListTime = 0;

    /**
     * Time of the last throttled redraw in setDevices; the first branch there redraws without
     * moving it.
     */
    public long lastFreshListTime = 0;

    public DeviceAdapter(Context context) {
        mContext = context;
        mDeviceMap = new LinkedHashMap<>();
    }

    public void clearAllDevices() {
        // Runs inline when already on the main thread, otherwise later through the main handler,
        // so a call from another thread returns before the change is made.
        runOnMainThread(() -> {
            mDeviceMap.clear();
            syncDevicesFromMap();
            notifyDataSetChanged();
        });
    }

    public void removeDevice(Device device) {
        runOnMainThread(() -> {
            // An address that is not in the map is a no-op and causes no redraw.
            if (mDeviceMap.containsKey(device.getIpAddress())) {
                mDeviceMap.remove(device.getIpAddress());
                syncDevicesFromMap();
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Same as removeDevice, but takes the IP address key directly.
     */
    public void removeDeviceAddress(String deviceAddress) {
        runOnMainThread(() -> {
            if (mDeviceMap.containsKey(deviceAddress)) {
                mDeviceMap.remove(deviceAddress);
                syncDevicesFromMap();
                notifyDataSetChanged();
            }
        });
    }
    public void setDevices(List<Device> devices) {
        runOnMainThread(() -> {
            // A known IP replaces the stored Device and resets its timeout clock; a new IP is
            // appended at the end of the map.
            for (Device device : devices) {
                if (mDeviceMap.containsKey(device.getIpAddress())) {
                    mDeviceMap.get(device.getIpAddress()).updateDevice(device);
                } else {
                    mDeviceMap.put(device.getIpAddress(), new ViewDevice(device));
                }
            }
            // The size is taken before the rebuild so the throttle below can tell whether this
            // batch changed the count.
            int oldCount = mDevices.size();
            syncDevicesFromMap();
            long now = System.currentTimeMillis();
            CZURLogUtilsKt.logTagD("song", "setDevices" + now + "userFreshListTime=" + userFreshListTime+"lastFreshListTime="+lastFreshListTime);
            // Redraw throttle. Within 3 s of a user refresh, every call redraws. Within 10 s,
            // redraws come at most every 500 ms. After that, every 2000 ms. Example: user refresh
            // at t=0 and last redraw at t=4800, so a call at t=5000 skips the redraw, unless it added
            // a device: the list must hear of every change of count.
            if(now-userFreshListTime<3000||mDevices.size()!=oldCount){
                notifyDataSetChanged(); // 刷新列表
            }else if((now-userFreshListTime)<10000&&(now-lastFreshListTime)>500){
                notifyDataSetChanged();
                lastFreshListTime = System.currentTimeMillis();
            }else if((now-lastFreshListTime)>2000){
                notifyDataSetChanged();
                lastFreshListTime = System.currentTimeMillis();
            }
        });
    }

    /**
     * Copies values in map order, so row i is the i-th inserted IP that is still present.
     */
    private void syncDevicesFromMap() {
        mDevices.clear();
        for (ViewDevice viewDevice : mDeviceMap.values()) {
            mDevices.add(viewDevice.device);
        }
    }

    /**
     * The Looper comparison decides whether the caller is already on the UI thread; posted
     * runnables run in the order they were posted.
     */
    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public void clearTimeOutDevices() {
        runOnMainThread(() -> {
            boolean needRemove = false;
            // Removal goes through the iterator because removing from the map while a for-each
            // walks it would throw ConcurrentModificationException.
            Iterator<Map.Entry<String, ViewDevice>> iterator = mDeviceMap.entrySet().iterator();
            while (iterator.hasNext()) {
                ViewDevice viewDevice = iterator.next().getValue();
                if (viewDevice.isTimeOutDevice()) {
                    iterator.remove();
                    needRemove = true;
                }
            }
            // Only an actual removal triggers a rebuild and redraw, so a sweep that finds nothing
            // stale costs no list refresh.
            if (needRemove) {
                CZURLogUtilsKt.logI("DeviceAdapter.需要移除超时设备");
                syncDevicesFromMap();
                notifyDataSetChanged();
            }
        });
    }
    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Device getItem(int position) {
        // Positions outside the list give null rather than throwing.
        if (position >= 0 && position < mDevices.size()) {
            return mDevices.get(position);
        }
        return null;
    }
    @Override
    public long getItemId(int position) {
        // The id is just the position, so the same id names a different device after rows are
        // added or removed.
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each row shows the device name and IP address; for an out-of-range position the row
        // keeps whatever text the layout defines.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.eshare_device_list, parent, false);
        TextView deviceNameView = itemView.findViewById(R.id.device_name);
        TextView deviceIpView = itemView.findViewById(R.id.device_ip);

        if (position >= 0 && position < mDevices.size()) {
            Device device = mDevices.get(position);
            deviceNameView.setText(device.getName());
            deviceIpView.setText(device.getIpAddress());
        }
        return itemView;
    }

    private static class ViewDevice {
        /**
         * 30 000 ms. With an entry last stamped at t=0, a sweep at t=29 999 keeps it and one at
         * t=30 000 removes it, since the test is >=.
         */
        private static final long TIME_OUT_THRESHOLD = 1000 * 30;
        private Device device;
        /**
         * Wall-clock millis of the last time setDevices reported this IP, or of creation.
         */
        private long updateTime;

        private boolean isTimeOutDevice() {
            return System.currentTimeMillis() - updateTime >= TIME_OUT_THRESHOLD;
        }

        public ViewDevice(Device device) {
            this.device = device;
            updateTime = System.currentTimeMillis();
        }

        private void updateDevice(Device device) {
            this.device = device;
            updateTime = System.currentTimeMillis();
        }
    }
}
