/*
 * On each broadcast it receives, walks every stored widget and posts the global edit notification
 * again for each one whose GLOBAL_EDIT_ preference is on, whose stored size is above zero and
 * which still exists. The database stays open for the whole loop and is closed once at the end.
 */
package com.pelritix.whiteboardpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

public class BootReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        SharedPreferences settings = context.getSharedPreferences("WhiteboardPro", 0);
        WhiteboardDb db = new WhiteboardDb(context);
        db.open();
        int[][] wids = WhiteboardUtils.getAllWids(context);
        for (int i = 0; i < wids.length; i++) {
            // The first column of each entry is the widget id used for the lookup and the
            // preference key.
            int wid = wids[i][0];
            Cursor c = db.fetchNote(wid);
            c.moveToFirst();
            int wsize = c.getInt(c.getColumnIndexOrThrow("wsize"));
            int globalBackground = c.getInt(c.getColumnIndexOrThrow("globalEditBackground"));
            int globalHide = c.getInt(c.getColumnIndexOrThrow("globalHideIcon"));
            boolean global = settings.getBoolean("GLOBAL_EDIT_" + wid, false);
            c.close();
            if (global && wsize > 0 && WhiteboardUtils.widgetExists(context, wid)) {
                WhiteboardUtils.setGlobalEditNotification(context, wid, wsize, globalBackground, globalHide);
            }
        }
        db.close();
    }
}
