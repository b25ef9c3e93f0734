/*
 * Encrypts a model bundled in the app assets into the app's private files directory, and decrypts
 * such a file either into a byte array or into a temporary .onnx file in the cache directory. The
 * file is a 16-byte IV followed by AES-CBC ciphertext, and the key is derived from the password by
 * generateKey on both sides. decryptModelToFile builds on decryptModelToMemory. Failures are
 * logged: encryption returns nothing, and decryption returns null.
 */
package com.nk.nkImgCropper.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ModelEncryptor {

    private static final String TAG = "ModelEncryptor";
    private static final String ALGORITHM = "AES";
    /**
     * PKCS5 padding rounds the ciphertext up to the next multiple of 16 and always adds at least
     * one byte. For example, a 100-byte asset becomes 112 bytes, and an 8192-byte asset becomes
     * 8208.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static void encryptModel(Context context, String assetName, String outFileName, String password) {
        try {
            InputStream modelInput = context.getAssets().open(assetName);
            File encryptedFile = new File(context.getFilesDir(), outFileName);
            FileOutputStream fos = new FileOutputStream(encryptedFile);

            SecretKeySpec key = generateKey(password);
            // A fresh random IV for each run makes the same asset and password produce different
            // files. Decryption needs this exact IV, which is why it is stored unencrypted in the
            // file.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

            // Write IV to the beginning of the file
            fos.write(iv);

            // The IV was written to fos before this wrapper was created, so only the bytes after
            // it are ciphertext.
            CipherOutputStream cos = new CipherOutputStream(fos, cipher);
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = modelInput.read(buffer)) != -1) {
                cos.write(buffer, 0, bytesRead);
            }

            // Closing the cipher stream finishes the cipher, writing the final padded block, and
            // closes fos as well. Without this call the file would be left incomplete.
            cos.close();
            modelInput.close();

            Log.i(TAG, "✅ Model encrypted successfully: " + encryptedFile.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, "❌ Model encryption failed", e);
        }
    }

    public static byte[] decryptModelToMemory(Context context, String encryptedFileName, String password) {
        try {
            File encryptedFile = new File(context.getFilesDir(), encryptedFileName);
            if (!encryptedFile.exists()) {
                Log.e(TAG, "❌ Encrypted model file not found: " + encryptedFile.getAbsolutePath());
                return null;
            }

            FileInputStream fis = new FileInputStream(encryptedFile);

            // Read IV from the beginning of the file
            byte[] iv = new byte[16];
            // A single read is used here. A file shorter than 16 bytes, or a short read, ends in
            // null rather than an attempt to decrypt.
            int ivBytesRead = fis.read(iv);
            if (ivBytesRead != 16) {
                Log.e(TAG, "❌ Failed to read IV from encrypted file");
                fis.close();
                return null;
            }

            // This must be the same password used in encryptModel, because generateKey maps equal
            // passwords to equal keys.
            SecretKeySpec key = generateKey(password);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

            CipherInputStream cis = new CipherInputStream(fis, cipher);
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            byte[] buffer = new byte[8192];
            int bytesRead;
            // CipherInputStream removes the padding, so out ends up holding the original asset
            // bytes.
            while ((bytesRead = cis.read(buffer, 0, 8192)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            out.flush();
            cis.close();
            fis.close();

            Log.i(TAG, "✅ Model decrypted successfully, size: " + out.size() + " bytes");
            return out.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, "❌ Model decryption failed", e);
            return null;
        }
    }

    public static File decryptModelToFile(Context context, String encryptedFileName, String password) {
        try {
            // The whole model is decrypted into memory before anything is written to disk.
            byte[] modelBytes = decryptModelToMemory(context, encryptedFileName, password);
            if (modelBytes == null) {
                return null;
            }

            // createTempFile picks a new unique name on each call, so repeated calls leave
            // separate files in the cache directory.
            File tempFile = File.createTempFile("decrypted_model", ".onnx", context.getCacheDir());
            FileOutputStream fos = new FileOutputStream(tempFile);
            fos.write(modelBytes);
            fos.close();

            Log.i(TAG, "✅ Model decrypted to temp file: " + tempFile.getAbsolutePath());
            return tempFile;
        } catch (Exception e) {
            Log.e(TAG, "❌ Failed to create temp model file", e);
            return null;
        }
    }

    private static SecretKeySpec generateKey(String password) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // SHA-256 always gives 32 bytes, which makes this an AES-256 key for any password. A null
        // password throws here, and each caller's catch turns that into a logged failure.
        byte[] key = sha.digest(password.getBytes("UTF-8"));
        return new SecretKeySpec(key, ALGORITHM);
    }
}
