/*
 * Lets the user pick one PDF with the system document picker, copies it into the app cache and
 * reports the result through callbacks. choosePdf first registers an activity-result listener and
 * then starts the picker. The listener reads the display name and size with a content query,
 * streams the bytes into a cache file, and builds either ChoosePdfSuccess or ChoosePdfFailImpl.
 * Every outcome calls success or fail first, then complete with the same object. choosePdfByJs
 * adapts the JSON-object callback form to choosePdf.
 */
package uts.sdk.modules.nkUpload

import android.app.Activity
import android.content.Intent
import android.provider.OpenableColumns
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.utsArrayOf
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

val UniErrorSubject = "nk-upload"

/**
 * Messages for the three codes used below: 9010001 when the user cancels, 9010002 when there is no
 * URI or reading or copying fails, and 9010003 when the picker cannot be started.
 */
val ChoosePdfErrors: Map<Number, String> = Map(
    utsArrayOf(
        utsArrayOf(
            9010001,
            "用户取消了文件选择"
        ),
        utsArrayOf(
            9010002,
            "文件读取或复制失败"
        ),
        utsArrayOf(
            9010003,
            "设备上无可用的文件管理器"
        )
    )
)

/**
 * The same value is passed to startActivityForResult and checked by the listener, so any result
 * carrying this code is consumed here.
 */
val PDF_REQUEST_CODE = 10086;

fun choosePdf(options: ChoosePdfOptions) {
    // The listener is registered before the picker starts, so the result is not missed. Results
    // for other request codes are ignored; the picker's result removes it.
    lateinit var listener: (Int, Int, Intent?) -> Unit
    // The variable is declared lateinit so that the lambda can refer to itself when it
    // unregisters.
    listener = onAppActivityResult@{ requestCode, resultCode, data ->
        if (requestCode != PDF_REQUEST_CODE) return@onAppActivityResult
        // Because the listener is removed before handling, a later result with this code cannot
        // run the callbacks a second time.
        UTSAndroid.offAppActivityResult(listener)
        
        // A result code other than OK, or an OK result without an intent, is reported as a cancel
        // (9010001).
        if (resultCode == Activity.RESULT_OK && data != null) {
            val resultUri = data.data
            if (resultUri != null) {
                try {
                    // If the context is null, the resulting exception is caught below and reported
                    // as 9010002.
                    val context = UTSAndroid.getAppContext()!!
                    val contentResolver = context.contentResolver
                    
                    // 1. 获取文件名和大小 (利用 OpenableColumns)
                    var fileName = "document.pdf"
                    // These defaults stay in place when the query returns no row or lacks a
                    // column, so the size is reported as 0.
                    var fileSize: Number = 0
                    val cursor = contentResolver.query(resultUri, null, null, null, null)
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                            // getColumnIndex returns -1 when the provider does not supply the
                            // column.
                            if (nameIndex >= 0) fileName = cursor.getString(nameIndex) ?: fileName
                            // The size is stored as a Double to fit the Number field, so 1048576
                            // bytes becomes 1048576.0.
                            if (sizeIndex >= 0) fileSize = cursor.getLong(sizeIndex).toDouble()
                        }
                        cursor.close()
                    }
                    
                    // 2. 将文件复制到 App 私有缓存目录
                    val cacheDir = context.externalCacheDir ?: context.cacheDir
					
					
                    // 只取文件名部分，避免目录穿越
                    val destFile = File(cacheDir, File(fileName).name)
                    // A null stream is turned into an exception, so it takes the same 9010002 path
                    // as a failed copy.
                    val inputStream = contentResolver.openInputStream(resultUri)
                    if (inputStream != null) {
                        // use closes both streams even if a read or write throws, and
                        // FileOutputStream overwrites any earlier cached file with the same name.
                        inputStream.use { FileOutputStream(destFile).use { outputStream ->
                            val buffer = ByteArray(8192)
                            // read returns -1 at the end of the stream, and only the bytes
                            // actually read are written, so a final 100-byte chunk writes 100
                            // bytes rather than 8192.
                            var read = inputStream.read(buffer)
                            while (read != -1) {
                                outputStream.write(buffer, 0, read)
                                read = inputStream.read(buffer)
                            }
                        } }
                    } else throw FileNotFoundException(resultUri.toString())
                    
                    // 3. 组装成功返回
                    val res = ChoosePdfSuccess(
                        tempFilePath = destFile.absolutePath,
                        name = fileName,
                        size = fileSize
                    )
                    
                    options.success?.invoke(res)
                    options.complete?.invoke(res)
                    
                } catch (e: Exception) {
                    // An exception from the query, the copy or a null context ends up here as
                    // 9010002.
                    val failRes = ChoosePdfFailImpl(9010002)
                    options.fail?.invoke(failRes)
                    options.complete?.invoke(failRes)
                }
            } else {
                // The result was OK but carried no URI.
                val failRes = ChoosePdfFailImpl(9010002)
                options.fail?.invoke(failRes)
                options.complete?.invoke(failRes)
            }
        } else {
            // 用户取消
            val failRes = ChoosePdfFailImpl(9010001)
            options.fail?.invoke(failRes)
            options.complete?.invoke(failRes)
        }
    }
    // Registration must come before startActivityForResult so the result cannot arrive first.
    UTSAndroid.onAppActivityResult(listener)
	
    // 拉起系统的文档选择器，类型限定为 application/pdf
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        // This category limits the picker to URIs that can be opened as streams, which
        // openInputStream depends on.
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "application/pdf"
    }
	
    try {
		// A null activity throws here and is reported as 9010003.
		val mActivity = UTSAndroid.getUniActivity()!!
		mActivity.startActivityForResult(intent,PDF_REQUEST_CODE)
    } catch (e: Exception) {
        // When the picker never starts, no result will come, so the listener is removed here.
        UTSAndroid.offAppActivityResult(listener)
        val failRes = ChoosePdfFailImpl(9010003)
        options.fail?.invoke(failRes)
        options.complete?.invoke(failRes)
    }
}


/**
 * Absent JSON callbacks are skipped by the safe-call, so choosePdf always gets non-null lambdas.
 */
fun choosePdfByJs(options: ChoosePdfOptionsJSONObject) {
	choosePdf(options = ChoosePdfOptions(
		success = { res: ChoosePdfSuccess ->
			options.success?.invoke(res)
		},
		fail = { res: ChoosePdfFail ->
			options.fail?.invoke(res)
		},
		complete = { res: Any ->
			options.complete?.invoke(res)
		}
	))
}
