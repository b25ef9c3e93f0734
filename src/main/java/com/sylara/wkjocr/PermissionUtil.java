/*
 * One shared instance holds the activity, permissions and listener of the latest request between
 * asking and the answer. with(activity) must come first, because both refused() and the request
 * use that activity. A new request replaces the stored permissions and listener, so only the
 * latest listener is told the outcome.
 */
package com.sylara.wkjocr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限申请：先说明用途，再发起系统申请；结果由宿主的 onRequestPermissionsResult 经 hasAllGranted 交给监听器
 */
public class PermissionUtil {
    /**
     * The request code handed to requestPermissions.
     */
    private static final int REQUEST_CODE = 0x2718;
    private static PermissionUtil instance;

    private Activity activity;
    private String[] permissions;
    private PermissionListener listener;

    public interface PermissionListener {
        void onGranted();

        void onDenied(List<String> permission);

        void onShouldShowRationale(List<String> permission);
    }

    /**
     * Only the creation is synchronized; the fields set later are not.
     */
    public static synchronized PermissionUtil getInstance() {
        if (instance == null) {
            instance = new PermissionUtil();
        }
        return instance;
    }

    public PermissionUtil with(Activity activity) {
        this.activity = activity;
        return this;
    }

    /**
     * All granted: onGranted at once. Otherwise the message is shown, and its button starts the
     * system's request.
     */
    public void showRequestPermissionExplanation(Context context, String message, final String[] permissions, PermissionListener listener) {
        this.permissions = permissions;
        this.listener = listener;
        // Checks against the activity given to with(), not the context passed here.
        if (refused().isEmpty()) {
            listener.onGranted();
            return;
        }
        // Not cancelable and without a negative button, so OK is the only way out of the dialog.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the activity field when clicked, so a with() call made meanwhile
                        // changes which activity asks.
                        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
                    }
                })
                .show();
    }

    /**
     * Reports the last requested permissions, once: onGranted when all are granted, else
     * onShouldShowRationale when the system would explain one of the refused, else onDenied.
     */
    public void hasAllGranted() {
        PermissionListener listener = this.listener;
        if (listener == null) {
            return;
        }
        // Cleared before reporting, so a second call for the same request returns at once without
        // calling anything.
        this.listener = null;
        List<String> refused = refused();
        if (refused.isEmpty()) {
            listener.onGranted();
            return;
        }
        // One refused permission with a rationale is enough to choose onShouldShowRationale, which
        // still gets the whole refused list.
        for (String permission : refused) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                listener.onShouldShowRationale(refused);
                return;
            }
        }
        listener.onDenied(refused);
    }

    public void showDialogTips(Context context, List<String> permissions, DialogInterface.OnClickListener onClick) {
        new AlertDialog.Builder(context)
                .setTitle("权限被拒绝")
                .setMessage("请在系统设置中手动授予以下权限：\n" + TextUtils.join("\n", permissions))
                .setPositiveButton(android.R.string.ok, onClick)
                .show();
    }

    private List<String> refused() {
        List<String> refused = new ArrayList<>();
        // Iterates the last requested permissions and needs showRequestPermissionExplanation to
        // have run first.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                refused.add(permission);
            }
        }
        return refused;
    }
}
