package com.brinoto.ikoid;

import android.app.DownloadManager;
import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Robolectric refuses any folder but the standard ones at SDK 29 and above; Android lets an app
 * that targets below 29, as this one does, download into a folder of its own, which it creates.
 */
@Implements(DownloadManager.Request.class)
public class ShadowDownloadRequest extends ShadowDownloadManager.ShadowRequest {
    @RealObject
    private DownloadManager.Request request;

    @Implementation
    @Override
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
        File dir = Environment.getExternalStoragePublicDirectory(dirType);
        // Create the folder first, since the request is pointed into it; mkdirs returns false when
        // the folder already exists, which is fine here.
        dir.mkdirs();
        setDestinationFromBase(dir, subPath);
        // Return the real request, not this shadow, so calls chain as they do on Android.
        return request;
    }
}
