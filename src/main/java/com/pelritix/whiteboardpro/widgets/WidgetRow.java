/*
 * Holds one widget list entry of any kind; only the field for that kind's content is set.
 */
package com.pelritix.whiteboardpro.widgets;

class WidgetRow implements Comparable<WidgetRow> {
	public String name, text, marker, audio, photo, alarm;
	public int id;
	public long time;
	public WidgetDesign wd;

	WidgetRow(WidgetDesign wd, String name, String text, String marker, String audio, String photo, int id, long time, String alarm) {
		this.wd = wd;
		this.name = name;
		this.text = text;
		this.marker = marker;
		this.audio = audio;
		this.photo = photo;
		this.id = id;
		this.time = time;
		this.alarm = alarm;
	}

	@Override
	public int compareTo(WidgetRow another) {
		// Example: with listSort 1, a row with time 200 returns -1 against one with time 100, so
		// the newer row sorts first.
		return wd.listSort == 0 ? name.compareTo(another.name) : time < another.time ? 1 : time > another.time ? -1 : 0;
	}
}
