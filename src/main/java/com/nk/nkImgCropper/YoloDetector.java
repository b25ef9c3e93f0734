/*
 * Detects up to five labelled regions in a bitmap with an ONNX model that is kept AES-encrypted in
 * app assets. The constructor reads the encrypted bytes and prepares session options. The first
 * call to detect decrypts them and builds the shared session, and later calls reuse it. Each
 * detect call letterboxes the image to 640x640, runs the model, keeps the best box per class, maps
 * it back to original pixels and returns four corner points per label. Call close when done,
 * because it releases the session, options and environment held in fields.
 */
package com.nk.nkImgCropper;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class YoloDetector {
    private static final String TAG = "YoloDetector";
    private OrtEnvironment env;
    private OrtSession session;
    private byte[] encryptedModelData;
    private OrtSession.SessionOptions opts;
    /**
     * Side of the square model input. It drives the letterbox scale, the tensor shape and the
     * pixel loop.
     */
    private final int inputSize = 640;
    /**
     * Inclusive lower bound on a box's best class score. A box scoring exactly 0.45 is kept.
     */
    private static final float CONF_THRESHOLD = 0.45f;

    // 5个类别名
    private final String[] classLabels = {"top_small", "top_large", "body", "top", "all"};
    /**
     * Label index equals the class channel offset after the four box rows, so classLabels[c] names
     * output row 4 + c.
     */
    private final int numClasses = classLabels.length;

    private static final String MODEL_FILE = "best_encrypted.onnx";
    private static final String MODEL_FILE_KEY = "MODEL_KEY_PLACEHOLDER";

    /**
     * Set only after createSession succeeds. A failed decrypt leaves it false, so the next detect
     * retries.
     */
    private boolean sessionInitialized = false;

    /**
     * Throws if the asset cannot be read; the model itself is not decrypted or validated here.
     */
    public YoloDetector(Context context) throws Exception {
        env = OrtEnvironment.getEnvironment();

        // 一次性从 assets 读取加密模型到内存
        try (InputStream inputStream = context.getAssets().open(MODEL_FILE);
             ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            // Copies the whole asset into memory in 4 KB chunks, because decryption later needs
            // the full ciphertext at once.
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }
            encryptedModelData = byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            // Rewraps any read failure with only the original message text.
            throw new Exception("Failed to load encrypted model from assets: " + e.getMessage());
        }

        // Configure session options (will be used when session is created after decrypting)
        opts = new OrtSession.SessionOptions();
        // Up to four threads inside an operator but one across operators. These options are
        // applied only when initializeSession creates the session.
        opts.setIntraOpNumThreads(4);
        opts.setInterOpNumThreads(1);                      // 少线程间并行
        opts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.BASIC_OPT);
        opts.addConfigEntry("session.use_xnnpack", "0");   // 关闭
        opts.addConfigEntry("session.use_nnapi", "0");     // 关闭
        Log.i(TAG, "✅ Encrypted ONNX model loaded into memory from assets: " + MODEL_FILE + " (" + encryptedModelData.length + " bytes)");
    }

    /**
     * Decrypt the encrypted model using AES/CBC with a key derived from the given key string via SHA-256.
     * Header format: first 16 bytes are IV, followed by ciphertext.
     */
    private byte[] decryptModel(String key) throws Exception {
        // At least 16 bytes are required because the IV alone takes 16. An empty ciphertext after
        // the IV would still fail in doFinal.
        if (encryptedModelData == null || encryptedModelData.length < 16) {
            throw new Exception("Invalid encrypted model data");
        }

        // Extract IV and ciphertext from header
        byte[] iv = java.util.Arrays.copyOf(encryptedModelData, 16);
        // Everything after the 16-byte IV is ciphertext, so a 1,000,016-byte asset yields
        // 1,000,000 cipher bytes.
        byte[] cipherText = java.util.Arrays.copyOfRange(encryptedModelData, 16, encryptedModelData.length);

        // Derive 32-byte key via SHA-256(key)
        byte[] sha256Key = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        SecretKeySpec secretKeySpec = new SecretKeySpec(sha256Key, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

        // Initialize AES-CBC cipher for decryption
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV from the file header must be the one used at encryption, or the first block
        // decrypts wrongly.
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

        // Decrypt the ciphertext portion
        byte[] decryptedData = cipher.doFinal(cipherText);

        // Reaching here means PKCS5 padding checked out. A wrong key normally makes doFinal throw
        // instead.
        Log.i(TAG, "🔓 Model decrypted successfully (length: " + decryptedData.length + " bytes)");
        return decryptedData;
    }

    /**
     * Initialize ONNX session with decrypted model data.
     */
    private void initializeSession(String modelKey) throws Exception {
        // Makes repeated calls cheap: the session is built once per detector.
        if (sessionInitialized) return;
        if (TextUtils.isEmpty(modelKey)) {
            throw new IllegalArgumentException("Decryption key is required to initialize the encrypted model");
        }

        // Decrypt model
        byte[] decryptedModel = decryptModel(modelKey);

        // The session is built straight from the decrypted bytes in memory, using the options set
        // in the constructor.
        session = env.createSession(decryptedModel, opts);
        sessionInitialized = true;
        Log.i(TAG, "✅ ONNX session initialized from decrypted model");
        Log.i(TAG, "Model input info: " + session.getInputInfo());
        Log.i(TAG, "Model output info: " + session.getOutputInfo());
    }

    /**
     * Returns an empty map on null input or any failure, because exceptions are logged, not
     * thrown. The decryption key comes from MODEL_FILE_KEY; scanKey only filters labels.
     */
    public Map<String, Point[]> detect(Bitmap bitmap, String scanKey) {
        Map<String, Point[]> result = new HashMap<>();
        if (bitmap == null) return result;
                
        try {
            // Ensure session is initialized with decrypted model on first use
            if (!sessionInitialized) {
                initializeSession(MODEL_FILE_KEY);
            }

            // YOLOv13 preprocessing: Resize maintaining aspect ratio with padding
            final int originalWidth = bitmap.getWidth();
            final int originalHeight = bitmap.getHeight();
            
            // Calculate scale and padding to maintain aspect ratio
            float scale = Math.min((float) inputSize / originalWidth, (float) inputSize / originalHeight);
            int scaledWidth = Math.round(originalWidth * scale);
            int scaledHeight = Math.round(originalHeight * scale);
            // Integer halving centres the image; an odd leftover puts the extra pixel on the right
            // or bottom.
            int padLeft = (inputSize - scaledWidth) / 2;
            int padTop = (inputSize - scaledHeight) / 2;
            
            Log.d(TAG, "Image: " + originalWidth + "x" + originalHeight + ", scale: " + scale + 
                  ", padL/T: " + padLeft + "/" + padTop + ", newW/H: " + scaledWidth + "x" + scaledHeight);
            
            // Resize with aspect ratio maintained
            final Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
            
            // Create padded image with gray background (114, 114, 114)
            final Bitmap paddedBitmap = Bitmap.createBitmap(inputSize, inputSize, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(paddedBitmap);
            canvas.drawColor(Color.rgb(114, 114, 114));
            canvas.drawBitmap(resizedBitmap, padLeft, padTop, null);
            // createScaledBitmap can hand back the same object when the size is unchanged, such as
            // a 640x640 input, so the guard keeps the caller's bitmap from being recycled.
            if (resizedBitmap != bitmap) resizedBitmap.recycle(); // 立即回收

            // Planar CHW layout: all red values, then all green, then all blue, each scaled to
            // 0..1.
            final float[] input = new float[3 * inputSize * inputSize];
            int[] pixels = new int[inputSize * inputSize];
            paddedBitmap.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize);
            for (int y = 0; y < inputSize; y++) {
                for (int x = 0; x < inputSize; x++) {
                    // Pixels are packed ARGB ints; alpha is dropped.
                    int color = pixels[y * inputSize + x];
                    int r = (color >> 16) & 0xFF;
                    int g = (color >> 8) & 0xFF;
                    int b = color & 0xFF;
                    // For pixel x=2, y=1 the red slot is 1*640+2 = 642, and green is 409600 + 642.
                    input[0 * inputSize * inputSize + y * inputSize + x] = r / 255.0f;
                    input[1 * inputSize * inputSize + y * inputSize + x] = g / 255.0f;
                    input[2 * inputSize * inputSize + y * inputSize + x] = b / 255.0f;
                }
            }
            // Safe to free here because all pixel values have already been copied into input.
            paddedBitmap.recycle(); // 立即回收

            // Create ONNX tensor with direct FloatBuffer
            java.nio.ByteBuffer inputBuffer = java.nio.ByteBuffer.allocateDirect(input.length * 4);
            inputBuffer.order(java.nio.ByteOrder.nativeOrder());
            java.nio.FloatBuffer floatBuffer = inputBuffer.asFloatBuffer();
            floatBuffer.put(input);
            // Rewind resets the position to 0 so the tensor reads from the first float, not the
            // end.
            floatBuffer.rewind();

            OnnxTensor inputTensor = OnnxTensor.createTensor(env, floatBuffer, new long[]{1, 3, inputSize, inputSize});
            // Uses the model's first input name, so the graph is expected to take a single image
            // input.
            String inputName = session.getInputNames().iterator().next();
            Map<String, OnnxTensor> inputs = Collections.singletonMap(inputName, inputTensor);
            OrtSession.Result output = session.run(inputs);

            // Fetch first output tensor [1, 4 + numClasses, N]
            String firstOutputName = session.getOutputNames().iterator().next();
            // The cast requires a rank-3 float output; any other shape throws and ends in the
            // catch block.
            float[][][] outputArray = (float[][][]) output.get(firstOutputName).get().getValue();

            Log.i(TAG, "✅ ONNX output shape: [" + outputArray.length + "," + outputArray[0].length + "," + outputArray[0][0].length + "]");

            // Parse YOLOv13 output with proper coordinate transformation
            List<Detection> detections = parseYOLOv13Output(
                outputArray, originalWidth, originalHeight, scale, padLeft, padTop);

            // Convert detections to result format
            for (Detection det : detections) {
                // Corners are rebuilt from the already clamped centre and size. Clamping again
                // keeps the integer points inside the image.
                float x1 = det.cx - det.w / 2;
                float y1 = det.cy - det.h / 2;
                float x2 = det.cx + det.w / 2;
                float y2 = det.cy + det.h / 2;
                
                // Ensure coordinates are within image bounds
                x1 = Math.max(0, x1);
                y1 = Math.max(0, y1);
                x2 = Math.min(originalWidth, x2);
                y2 = Math.min(originalHeight, y2);
                
                // Corners run clockwise from top-left: top-left, top-right, bottom-right,
                // bottom-left. Values are truncated toward zero.
                Point[] pts = new Point[] {
                    new Point((int)x1, (int)y1),
                    new Point((int)x2, (int)y1),
                    new Point((int)x2, (int)y2),
                    new Point((int)x1, (int)y2)
                };

                String labelName = classLabels[det.cls];
                
                // A non-empty scanKey returns only that label. Otherwise every label except
                // "all" is returned. Each label appears at most once, because only one detection
                // per class survives parsing.
                if (!TextUtils.isEmpty(scanKey)) {
                    if (scanKey.equals(labelName)) {
                        result.put(labelName, pts);
                    }
                } else {
                    if (!labelName.equals("all")) {
                        result.put(labelName, pts);
                    }
                }
                
                Log.i(TAG, "Detection: class=" + labelName + ", score=" + String.format("%.3f", det.score) + ", bbox=[" + (int)x1 + "," + (int)y1 + "," + (int)x2 + "," + (int)y2 + "]");
            }
            
            // Clean up resources
            output.close();
            inputTensor.close();
                    
        } catch (Exception e) {
            // Resources closed below are not reached on this path; the result map is returned in
            // whatever state it reached.
            Log.e(TAG, "❌ ONNX inference failed", e);
        }
        return result;
    }
    
    /**
     * Parse YOLOv13 output format: [1, 4 + numClasses, N]
     * Format: [cx, cy, w, h, class0_conf, ..., class4_conf]
     * Coordinates are in the 640x640 input space with padding
     */
    private List<Detection> parseYOLOv13Output(float[][][] output, int originalWidth, int originalHeight, 
                                             float scale, int padLeft, int padTop) {
        List<Detection> detections = new ArrayList<>();
        // N is read from the last dimension, so rows 0 to 3 hold box geometry and rows 4 onward
        // hold class scores.
        int numBoxes = output[0][0].length; // N boxes
        
        Log.i(TAG, "Parsing " + numBoxes + " boxes");
        
        for (int i = 0; i < numBoxes; i++) {
            // Extract coordinates (in 640x640 input space with padding)
            float cx = output[0][0][i];
            float cy = output[0][1][i];
            float w = output[0][2][i];
            float h = output[0][3][i];
            
            // Find class with highest confidence
            int cls = -1;
            float score = 0.0f;
            // Strict greater-than keeps the lowest class index on ties. cls stays -1 when every
            // score is zero or negative.
            for (int c = 0; c < numClasses; c++) {
                float conf = output[0][4 + c][i];
                if (conf > score) {
                    score = conf;
                    cls = c;
                }
            }
            
            if (cls == -1 || score < CONF_THRESHOLD) continue;
            
            // Transform coordinates back to original image space
            // 1. Remove padding offset
            float unpaddedCx = cx - padLeft;
            float unpaddedCy = cy - padTop;
            
            // 2. Scale back to original image size
            float originalCx = unpaddedCx / scale;
            float originalCy = unpaddedCy / scale;
            // Width and height are only rescaled, because padding shifts position but not size.
            float originalW = w / scale;
            float originalH = h / scale;
            
            // 3. Convert to corner coordinates
            float x1 = originalCx - originalW / 2;
            float y1 = originalCy - originalH / 2;
            float x2 = originalCx + originalW / 2;
            float y2 = originalCy + originalH / 2;
            
            // Ensure coordinates are within bounds
            x1 = Math.max(0, x1);
            y1 = Math.max(0, y1);
            x2 = Math.min(originalWidth, x2);
            y2 = Math.min(originalHeight, y2);
            
            // Recalculate center and size after clamping
            float finalCx = (x1 + x2) / 2;
            float finalCy = (y1 + y2) / 2;
            float finalW = x2 - x1;
            float finalH = y2 - y1;
            
            detections.add(new Detection(cls, score, finalCx, finalCy, finalW, finalH));
            
            // Debug first few boxes
            if (i < 5) {
                Log.d(TAG, "Box " + i + " - input(cx,cy,w,h): " + cx + "," + cy + "," + w + "," + h + 
                      ", score: " + score + ", cls: " + cls);
                Log.d(TAG, " -> final(cx,cy,w,h): " + finalCx + "," + finalCy + "," + finalW + "," + finalH);
            }
        }
        
        Log.i(TAG, "Before NMS: " + detections.size() + " detections");
        
        // 直接使用类别筛选，不需要NMS
        List<Detection> finalDetections = getHighestScorePerClass(detections);
        
        Log.i(TAG, "After per-class filtering: " + finalDetections.size() + " detections");
        return finalDetections;
    }
    
    /**
     * 对每个类型的检测，只返回分数最高的一个结果
     * @param detections 所有检测结果
     * @return 每个类型只有一个最高分结果的列表
     */
    private List<Detection> getHighestScorePerClass(List<Detection> detections) {
        // Keyed by class index; at most five entries, one per label.
        Map<Integer, Detection> highestScoreByClass = new HashMap<>();
        
        // 遍历所有检测结果，找出每个类型的最高分
        for (Detection detection : detections) {
            int classId = detection.cls;
            
            if (!highestScoreByClass.containsKey(classId)) {
                // 这个类型还没有记录，直接添加
                highestScoreByClass.put(classId, detection);
            } else {
                // 已经有这个类型的记录，比较分数
                Detection currentBest = highestScoreByClass.get(classId);
                // Strict comparison keeps the earlier detection when scores tie.
                if (detection.score > currentBest.score) {
                    // 当前检测分数更高，替换
                    highestScoreByClass.put(classId, detection);
                }
            }
        }
        
        // 转换为列表并按类型ID排序，确保输出顺序一致
        List<Detection> result = new ArrayList<>(highestScoreByClass.values());
        // Sorting by class index gives a fixed output order regardless of HashMap iteration order.
        Collections.sort(result, (a, b) -> Integer.compare(a.cls, b.cls));
        
        // 调试信息
        for (Detection det : result) {
            Log.i(TAG, "Class " + classLabels[det.cls] + " highest score: " + String.format("%.3f", det.score));
        }
        
        return result;
    }

    /**
     * Holds one kept box in original-image pixels as centre and size, plus its class index and
     * score.
     */
    private static class Detection {
        int cls;
        float score;
        float cx, cy, w, h;
        Detection(int c, float s, float x, float y, float w, float h) {
            cls = c; score = s; cx = x; cy = y; this.w = w; this.h = h;
        }
    }

    /**
     * Closes session, then options, then environment. One failure logs and skips the closes after
     * it.
     */
    public void close() {
        try {
            if (session != null) session.close();
            if (opts != null) opts.close();
            if (env != null) env.close();
        } catch (Exception e) {
            Log.e(TAG, "Error closing YoloDetector", e);
        }
    }
}
