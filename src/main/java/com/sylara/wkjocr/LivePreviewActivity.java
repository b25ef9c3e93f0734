/*
 * Opens the camera once its preview surface exists and runs Tesseract on each preview frame's
 * luminance. On the first non-empty text it returns that text under "respond" and finishes. When
 * started for a result the text goes back through setResult; otherwise it goes straight to
 * ScanModule.handleResult. The camera is released when the surface goes, after a result and in
 * onDestroy, and releaseCamera nulls the field so repeat calls do nothing.
 */
package com.sylara.wkjocr;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import net.sourceforge.tess4j.Tesseract;

import java.nio.ByteBuffer;

/**
 * 相机预览并识别文字：识别到文字后以 "respond" 返回并关闭。tesseract 的语言数据位置由 TESSDATA_PREFIX 给出
 */
public class LivePreviewActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "LivePreviewActivity";

    private final Tesseract tesseract = new Tesseract();
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The + joins two language packs, and both must be present under the data folder.
        tesseract.setLanguage("chi_sim+eng");
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // If opening or starting fails, the error is only logged and no preview frames arrive.
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "Camera preview failed", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    /** Reads the frame's luminance plane (the first width x height bytes of NV21). */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Ignores frames that are still queued after a result has finished the activity.
        if (isFinishing()) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // For 640x480 this copies the first 307200 bytes; the chroma bytes after them are ignored.
        ByteBuffer luminance = ByteBuffer.allocateDirect(size.width * size.height);
        luminance.put(data, 0, size.width * size.height).flip();
        String text;
        try {
            // 8 bits per pixel means one grey byte per pixel, and the null rectangle reads the
            // whole frame.
            text = tesseract.doOCR(size.width, size.height, luminance, null, 8).trim();
        } catch (Exception e) {
            Log.e(TAG, "Text recognition failed", e);
            return;
        }
        // Blank text keeps the preview running and waits for the next frame.
        if (text.isEmpty()) {
            return;
        }
        Intent result = new Intent().putExtra("respond", text);
        if (getCallingActivity() != null) {
            setResult(RESULT_OK, result);
        } else {
            ScanModule.handleResult(ScanModule.REQUEST_CODE, result);
        }
        releaseCamera();
        finish();
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
