/*
 * Reads and writes calendar events through the ContentResolver: it inserts an event with an
 * optional alert reminder, deletes an event by id, and lists events sorted by start. Every method
 * catches any exception, logs it under TAG and returns a sentinel (-1, or the events read so far)
 * instead of throwing.
 */
package com.sylara.wkjocr;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * 日历事件的增、删、查，经 CalendarContract 与 ContentResolver
 */
public class CalendarReminderUtils {
    private static final String TAG = "CalendarReminderUtils";

    /**
     * A plain holder that queryCalendarData fills in projection order; start and end are the
     * stored DTSTART and DTEND values.
     */
    public static class CalendarEvent {
        public long id;
        public String title;
        public String description;
        public long start;
        public long end;
    }

    /**
     * Returns the new event's id, or -1 when the event or its reminder could not be inserted.
     */
    public static long addCalendarEvent(Context context, long calendarId, String title, String notes, long start, long end, int reminderMinutes, boolean isAlarm) {
        try {
            ContentValues event = new ContentValues();
            event.put(Events.CALENDAR_ID, calendarId);
            event.put(Events.TITLE, title);
            event.put(Events.DESCRIPTION, notes);
            event.put(Events.DTSTART, start);
            event.put(Events.DTEND, end);
            // Stores the device's default zone id with the event.
            event.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            // HAS_ALARM follows isAlarm, and a Reminders row is only added when it is true.
            event.put(Events.HAS_ALARM, isAlarm ? 1 : 0);
            Uri eventUri = context.getContentResolver().insert(Events.CONTENT_URI, event);
            if (eventUri == null) {
                return -1;
            }
            // parseId takes the last path segment of the returned Uri as the event id.
            long id = ContentUris.parseId(eventUri);
            if (isAlarm) {
                ContentValues reminder = new ContentValues();
                reminder.put(Reminders.EVENT_ID, id);
                reminder.put(Reminders.MINUTES, reminderMinutes);
                reminder.put(Reminders.METHOD, Reminders.METHOD_ALERT);
                // Returning -1 here leaves the event row inserted above in place.
                if (context.getContentResolver().insert(Reminders.CONTENT_URI, reminder) == null) {
                    return -1;
                }
            }
            return id;
        } catch (Exception e) {
            Log.e(TAG, "addCalendarEvent failed", e);
            return -1;
        }
    }

    /** Returns the number of rows deleted, or -1 on failure. */
    public static int deleteCalendarEvent(Context context, long id) {
        try {
            // withAppendedId addresses the single event row; deleting an id with no row returns 0,
            // not -1.
            return context.getContentResolver().delete(ContentUris.withAppendedId(Events.CONTENT_URI, id), null, null);
        } catch (Exception e) {
            Log.e(TAG, "deleteCalendarEvent failed", e);
            return -1;
        }
    }

    public static List<CalendarEvent> queryCalendarData(Context context) {
        List<CalendarEvent> events = new ArrayList<>();
        String[] projection = {Events._ID, Events.TITLE, Events.DESCRIPTION, Events.DTSTART, Events.DTEND};
        // try-with-resources closes the cursor; rows come sorted by DTSTART ascending, and a null
        // cursor yields an empty list.
        try (Cursor cursor = context.getContentResolver().query(Events.CONTENT_URI, projection, null, null, Events.DTSTART)) {
            while (cursor != null && cursor.moveToNext()) {
                CalendarEvent event = new CalendarEvent();
                // Column indices 0 to 4 follow the projection array's order.
                event.id = cursor.getLong(0);
                event.title = cursor.getString(1);
                event.description = cursor.getString(2);
                event.start = cursor.getLong(3);
                event.end = cursor.getLong(4);
                events.add(event);
            }
        } catch (Exception e) {
            // After a failure the list still holds every event read before it.
            Log.e(TAG, "queryCalendarData failed", e);
        }
        return events;
    }
}
