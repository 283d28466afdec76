/*
 * Asks each of the app's widget provider classes listed here to redraw its placed widgets whenever
 * this receiver gets a broadcast. It does not check the action, so any intent routed here causes
 * the full set of refreshes; the action only goes to the log. For each provider class it builds an
 * explicit update intent, attaches the ids AppWidgetManager currently holds for that provider, and
 * sends it. The blocks are independent and run in a fixed order.
 */
package com.pelritix.whiteboardpro;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ExternalStateReceiver extends BroadcastReceiver {
	
	final String TAG = "ExternalStateReceiver";

	/**
	 * Runs on the main thread for each delivered broadcast, so all fifteen lookups and sends below
	 * happen there.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.w(TAG, "Updating widgets. Intent received: " + intent.getAction());

		// The intents are explicit and carry each provider's widget ids; AppWidgetProvider ignores
		// an update without them.
		Intent widget = new Intent(context, WhiteboardWidget1x1.class);
		widget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// getComponent() returns the component set by the constructor above, so the ids are those
		// bound to this provider; with none placed, the array is empty.
		widget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(widget.getComponent()));
		// Sent as an ordinary broadcast: the provider handles it later on its own, and nothing
		// here waits for it.
		context.sendBroadcast(widget);

		// The same three steps repeat for each remaining provider class; a class missing from this
		// list is never refreshed by this receiver.
		widget = new Intent(context, WhiteboardWidget1x2.class);
		widget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(widget.getComponent()));
		context.sendBroadcast(widget);

		widget = new Intent(context, WhiteboardWidget1x4.class);
		widget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(widget.getComponent()));
		context.sendBroadcast(widget);

		widget = new Intent(context, WhiteboardWidget2x1.class);
		widget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(widget.getComponent()));
		context.sendBroadcast(widget);

		widget = new Intent(context, WhiteboardWidget2x2.class);
		widget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(widget.getComponent()));
		context.sendBroadcast(widget);

		widget = new Intent(context, WhiteboardWidget2x3.class);
		widget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(widget.getComponent()));
		context.sendBroadcast(widget);

		widget = new Intent(context, WhiteboardWidget2x4.class);
		widget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(widget.getComponent()));
		context.sendBroadcast(widget);

		widget = new Intent(context, WhiteboardWidget3x1.class);
		widget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(widget.getComponent()));
		context.sendBroadcast(widget);

		widget = new Intent(context, WhiteboardWidget3x2.class);
		widget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(widget.getComponent()));
		context.sendBroadcast(widget);

		widget = new Intent(context, WhiteboardWidget3x3.class);
		widget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(widget.getComponent()));
		context.sendBroadcast(widget);

		widget = new Intent(context, WhiteboardWidget4x1.class);
		widget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(widget.getComponent()));
		context.sendBroadcast(widget);

		widget = new Intent(context, WhiteboardWidget4x2.class);
		widget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(widget.getComponent()));
		context.sendBroadcast(widget);

		widget = new Intent(context, WhiteboardWidget4x3.class);
		widget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(widget.getComponent()));
		context.sendBroadcast(widget);

		widget = new Intent(context, WhiteboardWidget4x4.class);
		widget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(widget.getComponent()));
		context.sendBroadcast(widget);

		// Last provider in the sequence; adding a provider class means adding another block like
		// these.
		widget = new Intent(context, WhiteboardWidget5x5.class);
		widget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(widget.getComponent()));
		context.sendBroadcast(widget);

	}

}
