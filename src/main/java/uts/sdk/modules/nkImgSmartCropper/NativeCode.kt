package uts.sdk.modules.nkImgSmartCropper

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import com.nk.nkImgCropper.ImageCropper
import com.nk.nkImgCropper.SmartCropper

import io.dcloud.uts.UTSAndroid

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import org.json.JSONArray
import org.json.JSONObject

object NativeCode {
	fun getCropperResult(
		imgPath: String,
		width: Int,
		height: Int,
		key: String,
		callback: (String) -> Unit
	) {
		// Early exits report an empty string, except a missing cache path, which reports a
		// message, so callers always receive a plain string.
		if (imgPath == "") {
			callback("")
			return
		}
		val context = UTSAndroid.getUniActivity()
		if (context == null) {
			callback("")
			return
		}
		
		// 获取缓存目录
		val cacheDir = UTSAndroid.getAppCachePath()
		if (cacheDir == null) {
			callback("获取缓存目录失败")
			return
		}
		
		
		// 处理imgPath，去掉 file:// 前缀
		val processedPath = imgPath.removePrefix("file://")
		// key 为 "null" 时按空字符串处理
		val processedKey = if(key == "null") "" else key

		ImageCropper.process(
			context,
			processedPath,
			width,
			height,
			cacheDir,
			processedKey
		)
			.addOnSuccessListener { result ->
				UTSAndroid.offAppActivityResult()
				callback(result)
			}
			.addOnFailureListener { e ->
				UTSAndroid.offAppActivityResult()
				callback("{}")
			}
	}

	fun getCropperResultWithKey(imgPath: String, key: String): String {
		if (imgPath == "") {
			return "{}"
		}
		val context = UTSAndroid.getUniActivity()
		if (context == null) {
			return "{}"
		}
		// The detector is built before scan is called on it.
		SmartCropper.buildImageDetector(context)

		// 处理图片路径
		val processedPath = imgPath.removePrefix("file://")
		// The bitmap is never null, because a missing, unreadable or undecodable file yields a
		// blank white 100x100 bitmap instead.
		val bitmap = loadBitmapFromPath(processedPath)
		val result = SmartCropper.scan(bitmap, key)
		// Holds the points stored under the key in the scan result; when absent, "region" becomes
		// an empty array.
		val points = result.get(key)

		val resultBitmap = SmartCropper.crop(bitmap, points)
		val croppedImagePath = saveBitmapToTempFile(resultBitmap)

		val jsonObj = JSONObject()
		// A failed save gives an empty uri, for example {"uri":"","region":[]}.
		jsonObj.put("uri", croppedImagePath ?: "")

		val regionArray = JSONArray()

		if (points != null) {
			for (i in 0 until points.size) {
				val point = points.get(i)
				val pointObj = JSONObject()
				pointObj.put("x", point.x)
				pointObj.put("y", point.y)
				regionArray.put(pointObj)
			}
		}

		jsonObj.put("region", regionArray)
		return jsonObj.toString()
	}

	private fun loadBitmapFromPath(path: String): Bitmap {
		if (path == "") {
			Log.d("CropActivity", "Image path is empty")
			return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply {
				eraseColor(0xFFFFFFFF.toInt())
			}
		}
		val file = File(path)
		if (!file.exists() || !file.canRead()) {
			Log.d("CropActivity", "File does not exist or is not readable: $path")
			return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply {
				eraseColor(0xFFFFFFFF.toInt())
			}
		}
		val bitmap = BitmapFactory.decodeFile(path)
		if (bitmap == null) {
			Log.d("CropActivity", "Failed to decode bitmap from path: $path")
			return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply {
				eraseColor(0xFFFFFFFF.toInt())
			}
		}
		return bitmap
	}

	private fun saveBitmapToTempFile(bitmap: Bitmap): String? {
		try {
			val path = UTSAndroid.getAppCachePath()
			if (path === null || path.length == 0) {
				Log.d("FileUtil", "Cache path is null or empty")
				return null
			}
			val cacheDir = File(path)
			if (!cacheDir.exists()) {
				val created = cacheDir.mkdirs()
				if (!created) {
					Log.d("FileUtil", "Failed to create directory: $path")
					return null
				}
			} else if (!cacheDir.isDirectory()) {
				Log.d("FileUtil", "Path is not a directory: $path")
				return null
			}
			// Fits the crop inside 1024x1024, keeping its aspect ratio, before it is written as
			// JPEG at quality 100.
			val scaledBitmap = scaleBitmap(bitmap, 1024, 1024)
			val tempFile = File.createTempFile(
				"cropped_" + System.currentTimeMillis(),
				".jpg",
				cacheDir
			)
			tempFile.createNewFile()
			tempFile.deleteOnExit()
			FileOutputStream(tempFile).use { out ->
				if (!scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
					throw IOException("Failed to save bitmap")
				}
			}
			return tempFile.absolutePath
		} catch (e: Exception) {
			Log.d("FileUtil", "Error saving bitmap to file", e)
			return null
		}
	}

	private fun scaleBitmap(
		bitmap: Bitmap,
		desiredWidth: Int,
		desiredHeight: Int
	): Bitmap {
		// Takes the smaller ratio so both sides fit: 2048x1536 gives 0.5 and 0.667, so the scale
		// is 0.5 and the result is 1024x768, while a 512x512 image gets scale 2 and grows to
		// 1024x1024.
		val scaleWidth = desiredWidth.toFloat() / bitmap.width
		val scaleHeight = desiredHeight.toFloat() / bitmap.height
		// Choose the smaller scale factor to avoid distortion
		val scale = Math.min(scaleWidth, scaleHeight)
		return Bitmap.createScaledBitmap(
			bitmap,
			(bitmap.width * scale).toInt(),
			(bitmap.height * scale).toInt(),
			true
		)
	}
}
