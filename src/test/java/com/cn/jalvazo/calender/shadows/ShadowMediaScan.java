package com.cn.jalvazo.calender.shadows;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.File;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no media provider, so MediaStore.scanFile, which Intent calls to turn a camera
 * intent's file:// output into a content Uri, throws. Hand back the file's own Uri: the output stays
 * a file:// Uri, as on the devices this app targets.
 */
@Implements(MediaStore.class)
public class ShadowMediaScan {
  @Implementation
  protected static Uri scanFile(ContentResolver resolver, File file) {
    return Uri.fromFile(file);
  }
}
