/*
 * Wraps a bitmap in a SoftReference so the garbage collector may reclaim it under memory pressure,
 * after which get returns null.
 */
package com.brarania.common.util;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;

/**
 * 防止OOM 
 *
 */
class MyBitmap{  
    private SoftReference<Bitmap> sf;  
      
    public void MyBitamp(Bitmap bm){  
        sf=new SoftReference<Bitmap>(bm);  
    }  
      
    public Bitmap get(){  
        return sf.get();  
    }

}
