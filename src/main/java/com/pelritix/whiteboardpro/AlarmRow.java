/*
 * Holds one row of an alarm list. Type, id, name and board colour are fixed at construction, while
 * note text, marker blob, audio file, photo, alarm string, date, persistent and vibrate flags and
 * a unique alarm id are set afterwards. Rows order by name.
 */
package com.pelritix.whiteboardpro;

import java.io.File;
import java.util.GregorianCalendar;

// This is to store a alarm row with fields
class AlarmRow implements Comparable<AlarmRow> {
	private int type;
	private int id;
	private String name;
	private String note;
	private File audio;
	private File photo;
	private boolean persistent;
	private boolean vibrate;
	private int boardColor;
	private byte[] mblob;
	private String alarm;
	private GregorianCalendar date;
	private int unique;

	public AlarmRow(int type, int id, String name, int color) {
		this.type = type;
		this.id = id;
		this.name = name;
		boardColor = color;
	}
	
	public String getAlarm() {
		return alarm;
	}
	
	public void setAlarm(String alarm) {
		this.alarm = alarm;
	}

	public int getType() {
		return type;
	}

	public int getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getColor() {
		return boardColor;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public byte[] getBlob() {
		return mblob;
	}

	/**
	 * The array is stored and returned as is, so callers share it.
	 */
	public void setBlob(byte[] mblob) {
		this.mblob = mblob;
	}

	public File getAudio() {
		return audio;
	}

	public void setAudio(File audio) {
		this.audio = audio;
	}

	public File getPhoto() {
		return photo;
	}

	public void setPhoto(File photo) {
		this.photo = photo;
	}

	public boolean getPersistent() {
		return persistent;
	}

	public void setPersistent(boolean b) {
		persistent = b;
	}

	public boolean getVibrate() {
		return vibrate;
	}

	public void setVibrate(boolean b) {
		vibrate = b;
	}

	public GregorianCalendar getDate() {
		return date;
	}

	public void setDate(GregorianCalendar date) {
		this.date = date;
	}

	public int getUniqueAlarmId() {
		return unique;
	}

	public void setUniqueAlarmId(int id) {
		unique = id;
	}

	/**
	 * Uses String.compareTo, which is case-sensitive: "Zed" sorts before "apple" because 'Z' (90)
	 * is less than 'a' (97).
	 */
	@Override
	public int compareTo(AlarmRow another) {
		return name.compareTo(another.name);
	}

}
