/*
 * Holds an alarm's name, text, marker image bytes, audio and photo files and id, and orders
 * entries by name.
 */
package com.pelritix.whiteboardpro;

import java.io.File;

class AlarmData implements Comparable<AlarmData> {
	public String name;
	public String text;
	public byte[] marker;
	public File audio;
	public File photo;
	public int id;
	
	AlarmData (String name, String text, byte[] marker, File audio, File photo, int id){
		this.name = name;
		this.text = text;
		this.marker = marker;
		this.audio = audio;
		this.photo = photo;
		this.id = id;
	}

	@Override
	public int compareTo(AlarmData ln) {
		// Compares names case-sensitively; a null name on either side throws a
		// NullPointerException.
		return name.compareTo(ln.name);
	}
}
