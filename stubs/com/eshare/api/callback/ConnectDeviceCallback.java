/* Stand-in for the casting SDK (com.eshare.api), which can't be had here: its types as the app calls them. */
package com.eshare.api.callback;

import com.eshare.api.bean.Device;
import com.eshare.api.utils.EShareException;

public interface ConnectDeviceCallback {
    void onSuccess(Device device);

    void onError(EShareException e);
}
