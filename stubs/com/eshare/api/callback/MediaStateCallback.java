/* Stand-in for the casting SDK (com.eshare.api), which can't be had here: its types as the app calls them. */
package com.eshare.api.callback;

public interface MediaStateCallback {
    void onSuccess(int mediaState, int position, int duration);

    void onError(Exception e);
}
