/* Stand-in for the casting SDK (com.eshare.api), which can't be had here: its types as the app calls them. */
package com.eshare.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface IScreen {
    boolean startScreenMirror(Activity activity, boolean withAudio);

    void setScreenMirrorData(Activity activity, int requestCode, int resultCode, Intent data, Object extra);

    void pauseScreenMirror(Context context);

    void stopScreenMirror(Context context);
}
