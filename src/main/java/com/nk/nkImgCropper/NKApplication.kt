/*
 * Application subclass that holds one shared Bitmap slot, which clearTempBitmap recycles and
 * empties.
 */
package com.nk.nkImgCropper

import android.app.Application
import android.graphics.Bitmap

class NKApplication : Application() {
    
    var tempCroppedBitmap: Bitmap? = null
    
    override fun onCreate() {
        super.onCreate()
    }
    
    fun clearTempBitmap() {
        // 回收并清理临时Bitmap
        tempCroppedBitmap?.recycle()
        // Nulling after recycle keeps the field from holding an unusable bitmap and makes repeat
        // calls do nothing.
        tempCroppedBitmap = null
    }
}
