/*
 * Holds an audio file with a name, a long time value and an int colour, all set once in the
 * constructor and only read afterwards.
 */
package com.pelritix.whiteboardpro;

import java.io.File;

class AudioRow
{
	// Variables
	private File file;
	private String name;
	private long time;
	private int color;
	
	public AudioRow(File file, String name, long time, int color)
	{
		this.file = file;
		this.name = name;
		this.time = time;
		this.color = color;
	}
	public File getFile()
	{
		return file;
	}
	public String getName()
	{
		return name;
	}
	public long getTime()
	{
		return time;
	}
	public int getColor()
	{
		return color;
	}
}
