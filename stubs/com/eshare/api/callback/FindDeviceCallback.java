/* Stand-in for the casting SDK (com.eshare.api), which can't be had here: its types as the app calls them. */
package com.eshare.api.callback;

import com.eshare.api.bean.Device;
import com.eshare.api.utils.EShareException;

import java.util.List;

public interface FindDeviceCallback {
    void onSuccess(List<Device> devices);

    void onError(EShareException e);
}
