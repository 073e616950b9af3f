package com.tordaro.blue.util;

import android.graphics.Bitmap;

/**
 * Holds a loaded photo bitmap together with its filename and hash
 */
public class PhotoObject
{
    public Bitmap bitmap;
    public String filename;
    public Integer hash;



    public PhotoObject(Bitmap bitmap, String filename, Integer photoHash)
    {
        this.bitmap = bitmap;
        this.filename = filename;
        this.hash = photoHash;
    }
}
