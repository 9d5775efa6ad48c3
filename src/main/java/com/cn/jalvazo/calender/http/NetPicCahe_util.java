/*
 * Loads images by URL and keeps a JPEG copy on external storage so that later requests for the
 * same URL skip the network. A lookup first checks for a file named after the URL's last path
 * segment under the storage path. If none is found, it downloads the image at reduced size and
 * writes it as a JPEG. When Basic_Util reports no storage path, every call downloads and nothing
 * is cached.
 */
package com.cn.jalvazo.calender.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.cn.jalvazo.calender.util.Basic_Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class NetPicCahe_util {

    /**
     * Created on the first getInstance call under the class lock and then shared.
     */
    private static NetPicCahe_util NetPicCahe_instant = null;

    /**
     * Appended directly to the storage path, with no separator added here.
     */
    private final String nativePic_path = "myclender" + File.separator + "cake";

    private NetPicCahe_util() {

    }

    public static NetPicCahe_util getInstance() {
        synchronized (NetPicCahe_util.class) {
            if (NetPicCahe_instant == null) {
                NetPicCahe_instant = new NetPicCahe_util();
            }
        }
        return NetPicCahe_instant;
    }

    /**
     * Returns null when the image cannot be loaded from either the cache or the network.
     */
    public Bitmap getPicPriorityByCache(String pic_url) {
        String save_path = Basic_Util.getInstance().getSdcard_path();
        File filedir;
        File picFile;
        Bitmap bitmap = null;
        if (save_path == null) {

            bitmap = getPicPriorityByInternet(pic_url);
        } else {
            filedir = new File(save_path + nativePic_path);
            if (!filedir.exists()) {
                filedir.mkdirs();
            }
            picFile = new File(filedir, pic_url.substring(pic_url.lastIndexOf("/")) + ".jpg");
            if (picFile.exists()) {
                bitmap = BitmapFactory.decodeFile(picFile.getPath());
            } else {
                bitmap = getPicPriorityByInternet(pic_url);
                ByteArrayOutputStream bStream = new ByteArrayOutputStream();
                // A failed download writes nothing, so the next call tries the network again.
                if (bitmap == null) {
                    bitmap = null;
                } else {
                    // The stored file holds the already down-sampled bitmap at quality 100, so
                    // later cache hits return the same reduced size.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bStream);
                    try {
                        picFile.createNewFile();
                        FileOutputStream fileOutputStream = new FileOutputStream(picFile);
                        fileOutputStream.write(bStream.toByteArray());
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("NetPicCahe_util_IOException", e.toString());
                    }

                }

            }
        }
        return bitmap;
    }

    private Bitmap getPicPriorityByInternet(String url) {
        URL image_url;
        InputStream imageStream;
        Bitmap mBitmap = null;
        try {
            image_url = new URL(url);

            imageStream = (InputStream) image_url.getContent();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Asks the decoder to subsample by 5 in each dimension, so the bitmap is far smaller
            // in memory than the source image.
            options.inSampleSize = 5;
            mBitmap = BitmapFactory.decodeStream(imageStream, null, options);
            imageStream.close();
        } catch (MalformedURLException e) {
            Log.e("NetPicCahe_util_MalformedURLException", e.toString());
        } catch (IOException e) {
            Log.e("NetPicCahe_util_IOException", e.toString());
        }

        return mBitmap;
    }
}
