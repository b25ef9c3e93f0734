/*
 * Bridges a uni-app JavaScript page to native Android features: a live preview screen whose text
 * result goes back to JS, and calendar reminders that can be added, removed and listed. The
 * preview flow stores the JS callback in a static field and launches LivePreviewActivity. Any
 * "respond" extra on the returned Intent is later handed to that callback, through
 * onActivityResult or the static handleResult. The calendar methods first request calendar
 * permissions through PermissionUtil, then call CalendarReminderUtils and reply with a JSONObject.
 */
package com.sylara.wkjocr;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Calendar;
import java.util.List;

public class ScanModule extends UniModule {
    /**
     * Static, so handleResult can reach it without a module instance; each toOCR call replaces it,
     * so only the latest callback gets a result, and nothing here clears it afterwards.
     */
    static UniJSCallback callbacks;
    static String TAG="ScanModule";

    /**
     * Set from the page context by AddCalendarReminder and fetchCalendarList, so it stays null
     * until one of them has run.
     */
    FragmentActivity activity;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.e(TAG,"onRequestPermissionsResult--1"+activity);
        // Re-binds PermissionUtil to the activity stored by the calendar methods before checking
        // the grants, so a permission result arriving before either calendar method runs binds it
        // to null.
        PermissionUtil.getInstance().with(activity).hasAllGranted();
    }
    @UniJSMethod(uiThread = true)
    public void toOCR(JSONObject options, final UniJSCallback callback) {
        Log.e(TAG,"testAsyncFunc--"+options);
        callbacks = callback;

        // Only an Activity context can start the preview screen; with no instance or another
        // context type the call returns without ever invoking the callback.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent(mUniSDKInstance.getContext(), LivePreviewActivity.class);
            // FLAG_IMMUTABLE is given explicitly because newer Android versions reject a
            // PendingIntent without a mutability flag.
            PendingIntent pendingIntent = PendingIntent.getActivity(mUniSDKInstance.getContext(), REQUEST_CODE, intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent is only printed, and the JS callback is not invoked.
                e.printStackTrace();
            }
        }
    }


    @UniJSMethod(uiThread = true)
    public void AddCalendarReminder (JSONObject options, final UniJSCallback callback) {
        // Shared by all three listener branches; on denial or rationale it is sent empty, so JS
        // can tell success only by the presence of the data key.
        final JSONObject data=new JSONObject();
        activity = (FragmentActivity)mUniSDKInstance.getContext();
        PermissionUtil.getInstance().with(activity)
                .showRequestPermissionExplanation(mUniSDKInstance.getContext(),"使用示例应用提醒功能，需要使用日历等权限,允许或拒绝均不会获取任何隐私信息。",new String[]{
                        Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR,"com.android.alarm.permission.SET_ALARM"
                }, new PermissionUtil.PermissionListener() {
                    public void onGranted() {
                        int max=99999;
                        int min=0;
                        // Math.random() is in [0,1), so random runs from 0 to 99998 and calendarId
                        // from 1 to 99999; for example, 0.5 gives 49999 and an id of 50000.
                        int random = (int) (Math.random()*(max-min)+min);
                        long calendarId = random + 1;
                        String startDate = options.getString("startDate");
                        String endDate = options.getString("endDate");
                        String reminder = options.getString("reminder");
                        String title = options.getString("title");
                        String notes = options.getString("notes");
                        String isAlram = options.getString("isAlram");
                        // reminder and startDate (epoch milliseconds) are required; a missing or
                        // non-numeric value makes parseInt or parseLong throw inside onGranted,
                        // and no callback is sent.
                        int reminderTime = Integer.parseInt(reminder);
                        Long startTimeLong = Long.parseLong(startDate);
                        Long endTimeLong;
                        // Without endDate the event ends reminderTime minutes after it starts; for
                        // example, a start of 1,000,000 with reminder 30 ends at 2,800,000.
                        if(endDate==null){
                            Calendar calendar = Calendar.getInstance();
                            // The offset is long arithmetic: 30 minutes gives 1,800,000 ms, and
                            // large reminders do not overflow.
                            calendar.setTimeInMillis(startTimeLong+reminderTime*60*1000L);
                            endTimeLong=calendar.getTime().getTime();
                        }else{
                            endTimeLong = Long.parseLong(endDate);
                        }
                        boolean alarmOn=true;
                        // Only the exact string "false" turns the alarm off; null, "False" or any
                        // other value leaves it on.
                        if(isAlram!=null&&isAlram.equals("false")){
                            alarmOn=false;
                        }
                        // The returned id is appended to "success", giving "success42" for id 42,
                        // or "successnull" if the call returns null.
                        Long id = CalendarReminderUtils.addCalendarEvent(mUniSDKInstance.getContext(), calendarId, title, notes, startTimeLong, endTimeLong, reminderTime,alarmOn);

                        //回调
                        data.put("data", "success"+id);
                        if(callback!=null){
                            callback.invoke(data);
                        }
                    }
                    public void onDenied(List<String> permission) {
                        PermissionUtil.getInstance()
                                .showDialogTips(mUniSDKInstance.getContext(),permission, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //权限被永久拒绝授权，请手动授权
                                    }
                                });
                        // The dialog only informs the user; the callback fires right away with the
                        // empty object instead of waiting for a click.
                        if(callback!=null){
                            callback.invoke(data);
                        }
                    }

                    // This branch replies with the same empty object as denial, so JS cannot tell
                    // the two cases apart.
                    public void onShouldShowRationale(List<String> permission) {
                        if(callback!=null){
                            callback.invoke(data);
                        }
                    }


                });
    }

    @UniJSMethod(uiThread = true)
    public void removeCalendarReminder(JSONObject options, final UniJSCallback callback) {
        //获取传递过来的id
        String idStr = options.getString("id");
        // A missing or non-numeric id throws NumberFormatException before any deletion, and the
        // callback is not invoked.
        long id = Long.parseLong(idStr);
        //删除
        int result = CalendarReminderUtils.deleteCalendarEvent(mUniSDKInstance.getContext(), id);

        //提供给js调用的返回
        JSONObject data = new JSONObject();
        // Only -1 counts as failure; any other return value, including 0, is reported as success.
        if (result == -1) {
            data.put("code", "failed");
        } else {
            data.put("code", "success");
        }
        if (callback != null) {
            callback.invoke(data);
        }
    }
    @UniJSMethod(uiThread = true)
    public void fetchCalendarList(JSONObject options, final UniJSCallback callback){
        activity = (FragmentActivity)mUniSDKInstance.getContext();
        final JSONObject data=new JSONObject();
        PermissionUtil.getInstance().with(activity)
                .showRequestPermissionExplanation(mUniSDKInstance.getContext(),"获取示例应用日历列表，需要使用日历等权限,允许或拒绝均不会获取任何隐私信息。",new String[]{
                        Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR
                }, new PermissionUtil.PermissionListener() {
                    public void onGranted() {
                        List<CalendarReminderUtils.CalendarEvent> list = CalendarReminderUtils.queryCalendarData(mUniSDKInstance.getContext());

                        //回调
                        data.put("list",list);
                        // Denial and rationale below reply with an empty object, so a missing list
                        // key means permission was not granted.
                        if(callback!=null){
                            callback.invoke(data);
                        }
                    }
                    public void onDenied(List<String> permission) {
                        PermissionUtil.getInstance()
                                .showDialogTips(mUniSDKInstance.getContext(),permission, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //权限被永久拒绝授权，请手动授权
                                    }
                                });
                        if(callback!=null){
                            callback.invoke(data);
                        }
                    }

                    public void onShouldShowRationale(List<String> permission) {
                        if(callback!=null){
                            callback.invoke(data);
                        }
                    }


                });
    }
    /**
     * Both launch paths use this code, and both result handlers match on it.
     */
    public static int REQUEST_CODE =1000;
    int permissionRequestCode = 0x2718;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("TestModule", "原生页面返回----00");
        // Only a result with this request code and a "respond" extra is consumed; any other
        // result, such as a screen closed with no data Intent, goes to the superclass without
        // calling JS.
        if (requestCode == REQUEST_CODE && data != null && data.hasExtra("respond")){
            Log.d("TestModule", "原生页面返回----"+data.getStringExtra("respond"));
            if(callbacks!=null){
                JSONObject data2=new JSONObject();
                data2.put("data",data.getStringExtra("respond"));
                callbacks.invoke(data2);
            }

        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    @UniJSMethod(uiThread = true)
    public void gotoNativePage(){
        // Unlike toOCR, this stores no callback, so the result goes to whatever callback the last
        // toOCR call left in callbacks, or to none.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent(mUniSDKInstance.getContext(), LivePreviewActivity.class);
            ((Activity)mUniSDKInstance.getContext()).startActivityForResult(intent,REQUEST_CODE);
        }
    }
    /**
     * Static, so code holding no module instance can deliver a result; it matches the same way as
     * onActivityResult but only logs on a mismatch instead of delegating.
     */
    public static void handleResult(int requestCode, Intent data) {
        if (requestCode == REQUEST_CODE && data != null && data.hasExtra("respond")) {
            Log.d("TestModule", "原生页面返回----"+data.getStringExtra("respond"));
            if(callbacks!=null){
                JSONObject data2=new JSONObject();
                data2.put("data",data.getStringExtra("respond"));
                callbacks.invoke(data2);
            }
        } else {
            // 处理失败的情况
            Log.e(TAG, "Failed to receive response from LivePreviewActivity");
        }
    }

}
