/*
 * Gives each widget collection request a new StackRemoteViewsFactory built from the application
 * context.
 */
package com.pelritix.whiteboardpro.widgets;

import android.content.Intent;

public class WidgetListService extends android.widget.RemoteViewsService {
	@Override
	public android.widget.RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new StackRemoteViewsFactory(this.getApplicationContext(), intent);
	}
}
