/* Stand-in for the casting SDK (com.eshare.api), which can't be had here: its types as the app calls them. */
package com.eshare.api;

import com.eshare.api.callback.MediaStateCallback;

import java.io.File;

public interface IMedia {
    void getMediaState(MediaStateCallback callback);

    void openFile(File file);

    void openImage(File file);

    void closeImage();

    void openMedia(File file);

    void stopMedia();
}
