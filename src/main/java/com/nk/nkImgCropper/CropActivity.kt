/*
 * Loads the image whose path comes in the launching Intent, shows it in a CropImageView and
 * returns the user's crops to the caller. onCreate must run first because it fills every lateinit
 * field before setupButtonListeners reads them. selectedBitmap is the image on screen and changes
 * with each rotation, while selectedOriBitmap is a separate copy used as the restore point. On
 * confirm, each cropped region is scaled to fit the requested size and saved as a JPEG in the
 * cache directory. Its file path and corner points go into one JSON string, which is returned
 * under EXTRA_CROPPED_URI.
 */
package com.nk.nkImgCropper

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.nk.nkImgCropper.view.CropImageView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import org.json.JSONArray
import org.json.JSONObject

class CropActivity : AppCompatActivity() {

    private lateinit var btnOriImage: LinearLayout
    private lateinit var btnSelect: LinearLayout
    private lateinit var btnBack: ImageButton
    private lateinit var btnRotate: LinearLayout

    private lateinit var selectedBitmap: Bitmap
    private lateinit var selectedOriBitmap: Bitmap

    private lateinit var ivCrop: CropImageView

    companion object {
        const val EXTRA_IMG_PATH = "img_path"
        const val EXTRA_IMG_WIDTH = "img_width"
        const val EXTRA_IMG_HEIGHT = "img_height"
        const val EXTRA_SCAN_KEY = "scan_key"
        const val EXTRA_CACHE_PATH = "cache_path"
        const val EXTRA_CROPPED_URI = "cropped_uri"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android Q and later the exclusion rectangle covers the whole window, because the
            // Int.MAX_VALUE bounds exceed any screen, so edge drags reach the crop view rather
            // than the system gesture handlers.
            window.decorView.systemGestureExclusionRects = listOf(Rect(0, 0, Int.MAX_VALUE, Int.MAX_VALUE))
        }
        SmartCropper.buildImageDetector(this)
        setContentView(R.layout.activity_main)

        // 初始化视图
        ivCrop = findViewById(R.id.iv_crop)
        btnOriImage = findViewById(R.id.btn_original)
        btnSelect = findViewById(R.id.btn_confirm)
        btnBack = findViewById(R.id.btn_back)
        btnRotate = findViewById(R.id.btn_rotate)

        // 从 Intent 获取 imgPath 并加载图片
        val imgPath = intent.getStringExtra(EXTRA_IMG_PATH)
        // 检查 imgPath 是否有效
        if (imgPath.isNullOrEmpty()) {
            // The activity finishes without setResult here, so the caller receives the platform
            // default RESULT_CANCELED and no data.
            Toast.makeText(this, "Invalid image path", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // 加载图片
        selectedBitmap = loadBitmapFromPath(imgPath)
        // The Kotlin type of config is nullable, so ARGB_8888 is the fallback. The copy is mutable
        // and independent of the bitmap handed to the view.
        selectedOriBitmap = selectedBitmap.copy(selectedBitmap.config ?: Bitmap.Config.ARGB_8888, true)
        val scanKey = intent.getStringExtra(EXTRA_SCAN_KEY)
        // scanKey is null when the extra is absent and is passed on unchanged.
        ivCrop.setScanKey(scanKey)
        ivCrop.setImageToCrops(selectedBitmap)

        setupButtonListeners()

    }

    private fun setupButtonListeners() {
        // 加载原始图片
        btnOriImage.setOnClickListener {
            // After this, selectedBitmap and selectedOriBitmap are the same instance, so the next
            // rotation starts from the original image.
            ivCrop.setAutoScanEnable(true)
            selectedBitmap = selectedOriBitmap
            ivCrop.setImageToCrops(selectedOriBitmap)
        }
        // Each press turns selectedBitmap 90° clockwise and swaps its width and height. After the
        // original button, that is the original image now on screen.
        btnRotate.setOnClickListener {
            val matrix = Matrix().apply { postRotate(90f) }
            // The width and height swap, so 400x300 becomes 300x400. The true flag enables
            // filtering while the matrix is applied.
            selectedBitmap = Bitmap.createBitmap(
                selectedBitmap, 0, 0, selectedBitmap.width, selectedBitmap.height, matrix, true
            )
            ivCrop.setImageToCrops(selectedBitmap)
        }
        // 返回按钮：关闭 CropActivity，不返回数据
        btnBack.setOnClickListener {
            // No data Intent is attached, and ImageCropper turns this into a failed Task.
            setResult(RESULT_CANCELED)
            finish()
        }

        // 选择按钮：裁剪后返回结果
        btnSelect.setOnClickListener {
            Log.w("SmartCropper00","ivCrop.cropAllWithRegion()")
            // 裁剪所有区域
            val croppedRegions = ivCrop.cropAllWithRegion()
            if (croppedRegions.isNotEmpty()) {
                val resultJson = JSONObject()
                for ((key, croppedRegion) in croppedRegions) {
                    val bitmap = croppedRegion.bitmap
                    val region = croppedRegion.region

                    // The value is an absolute file path, not a content URI, or null when saving
                    // fails, which is written as JSON null.
                    val uri = saveBitmapToTempFile(bitmap)
                    val entryJson = JSONObject().apply {
                        put("uri", uri ?: JSONObject.NULL)
                        val pointsJson = JSONArray().apply {
                            // A null region produces an empty array. Each point is written as a
                            // two-element [x, y] array.
                            region?.forEach { point ->
                                put(JSONArray().apply {
                                    put(point.x)
                                    put(point.y)
                                })
                            }
                        }
                        put("region", pointsJson)
                    }
                    // For example,
                    // {"k":{"uri":"/cache/cropped_…jpg","region":[[10,20],[300,20],[300,400],[10,400]]}}.
                    // Map keys are unique, so no entry is overwritten.
                    resultJson.put(key, entryJson)
                }

                val resultIntent = Intent().apply {
                    putExtra(EXTRA_CROPPED_URI, resultJson.toString())
                }
                setResult(RESULT_OK, resultIntent)
                finish()
            } else {
                // 没有检测到区域，返回提示
                val resultIntent = Intent().apply {
                    // The message travels with RESULT_CANCELED, but ImageCropper.handleResult
                    // reads the extra only for RESULT_OK, so the caller just sees a failure.
                    putExtra(EXTRA_CROPPED_URI, "没有检测到区域")
                }
                setResult(RESULT_CANCELED, resultIntent)
                finish()
            }
        }
    }

    /**
     * 从文件路径加载图片，失败时返回默认白色图片
     */
    private fun loadBitmapFromPath(path: String): Bitmap {
        // None of the failure branches returns null. Each one yields a white 100x100 ARGB_8888
        // bitmap, so the view still gets an image.
        if (path.isEmpty()) {
            Log.e("CropActivity", "Image path is empty")
            val defaultBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
            defaultBitmap.eraseColor(android.graphics.Color.WHITE)
            return defaultBitmap
        }

        val file = File(path)
        if (!file.exists() || !file.canRead()) {
            Log.e("CropActivity", "File does not exist or is not readable: $path")
            val defaultBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
            defaultBitmap.eraseColor(android.graphics.Color.WHITE)
            return defaultBitmap
        }

        // The file is decoded at full resolution with no sampling. A null result means the data
        // could not be decoded as an image.
        var bitmap = BitmapFactory.decodeFile(path)
        if (bitmap == null) {
            Log.e("CropActivity", "Failed to decode bitmap from path: $path")
            val defaultBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
            defaultBitmap.eraseColor(android.graphics.Color.WHITE)
            bitmap = defaultBitmap
        }
        return bitmap
    }

    /**
     * JPEG at quality 95 is encoded with Base64.DEFAULT, which inserts line breaks into the
     * output. Any exception, including a failed compress, yields null.
     */
    private fun saveBitmapToBase64(bitmap: Bitmap): String? {
        return try {
            // 创建一个 ByteArrayOutputStream 来存储 JPEG 数据
            ByteArrayOutputStream().use { outputStream ->
                // 压缩图片为 JPEG 格式
                val success = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream)
                if (!success) {
                    throw IOException("Failed to compress bitmap")
                }
                // 获取字节数组
                val byteArray = outputStream.toByteArray()
                // 转换为 Base64 字符串
                Base64.encodeToString(byteArray, Base64.DEFAULT)
            }
        } catch (e: Exception) {
            Log.e("FileUtil", "Error converting bitmap to Base64", e)
            null
        }
    }

    /**
     * 按给定的目标宽高等比缩放 Bitmap。
     * 根据两个比例选用较小的那个以保证图片完全适应目标区域。
     */
    private fun scaleBitmap(bitmap: Bitmap, desiredWidth: Int, desiredHeight: Int): Bitmap {
        // The smaller ratio wins, so the result fits inside the box and may grow or shrink. For
        // example, 2000x1000 into 1024x1024 gives min(0.512, 1.024) = 0.512, which is 1024x512,
        // and 500x250 gives a scale of 2.048, also 1024x512. A desired size of 0 gives a zero
        // dimension, and createScaledBitmap then throws.
        val widthScale = desiredWidth.toFloat() / bitmap.width
        val heightScale = desiredHeight.toFloat() / bitmap.height
        val scale = minOf(widthScale, heightScale)
        val scaledWidth = (bitmap.width * scale).toInt()
        val scaledHeight = (bitmap.height * scale).toInt()
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
    }

    /**
     * 保存 Bitmap 到指定缓存目录，并返回文件绝对路径
     */
    private fun saveBitmapToTempFile(bitmap: Bitmap): String? {
        // The early returns of null exit from inside the try. Any exception, including one from
        // scaling, is caught below and also yields null.
        return try {
            val cacheDirPath = intent.getStringExtra(EXTRA_CACHE_PATH)
            if (cacheDirPath.isNullOrEmpty()) {
                Log.e("FileUtil", "Cache path is null or empty")
                return null
            }
            val cacheDir = File(cacheDirPath)
            if (!cacheDir.exists()) {
                val created = cacheDir.mkdirs()
                if (!created) {
                    Log.e("FileUtil", "Failed to create directory: $cacheDirPath")
                    return null
                }
            } else if (!cacheDir.isDirectory) {
                Log.e("FileUtil", "Path is not a directory: $cacheDirPath")
                return null
            }
            // Without these extras, the cropped image is fitted into a 1024x1024 box.
            val desiredWidth = intent.getIntExtra(EXTRA_IMG_WIDTH, 1024)
            val desiredHeight = intent.getIntExtra(EXTRA_IMG_HEIGHT, 1024)

            val scaledBitmap = scaleBitmap(bitmap, desiredWidth, desiredHeight)

            // createTempFile appends a generated part to the prefix, so two crops saved in the
            // same millisecond still get distinct names.
            val file = File.createTempFile("cropped_${System.currentTimeMillis()}", ".jpg", cacheDir)
            file.createNewFile()
            file.deleteOnExit()

            // A compress call that returns false is turned into an IOException so that the catch
            // reports it and returns null.
            FileOutputStream(file).use { out ->
                val saved = scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                if (!saved) {
                    throw IOException("Failed to save bitmap")
                }
            }
            file.absolutePath
        } catch (e: Exception) {
            Log.e("FileUtil", "Error saving bitmap to file", e)
            null
        }
    }

    /**
     * 从 assets 目录加载图片
     */
    private fun loadBitmapFromAssets(fileName: String): Bitmap {
        // The stream is decoded twice. The first pass only fills outWidth and outHeight. The asset
        // is then reopened because the first stream has already been read, and the second pass
        // decodes with the computed sample size. Any failure gives the white placeholder.
        return try {
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            assets.open(fileName).use { BitmapFactory.decodeStream(it, null, options) }
            options.inSampleSize = calculateInSampleSize(options, 1024, 1024)
            options.inJustDecodeBounds = false
            assets.open(fileName).use { inputStream ->
                BitmapFactory.decodeStream(inputStream, null, options) ?: throw IOException("Failed to decode bitmap")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            val defaultBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
            defaultBitmap.eraseColor(android.graphics.Color.WHITE)
            defaultBitmap
        }
    }

    /**
     * 计算图片缩放比例
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // The result is the largest power of two that keeps both halved dimensions at or above the
        // request. For example, 4000x3000 with a request of 1024x1024 gives halves of 2000x1500.
        // Step 1 passes and the size doubles to 2. Then 750 < 1024 stops the loop, so the result
        // is 2 and the image decodes at 2000x1500.
        val (height, width) = options.outHeight to options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }
}
