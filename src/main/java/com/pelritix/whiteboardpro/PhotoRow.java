/*
 * Holds one photo entry: an id, a name, a file, an alarm string, a time, a colour and the fragment
 * it belongs to. The constructor sets all of them, getters read them back, and nothing can change
 * them afterwards. Rows sort by name.
 */
package com.pelritix.whiteboardpro;

import java.io.File;

class PhotoRow implements Comparable<PhotoRow>
{
	// Variables
	private int id;
	private String name;
	private File file;
	private String alarm;
	private long time;
	private int color;
	private WhiteboardPhotoFragment wpf;
	
    public PhotoRow(int id, String name, File file, String alarm, long time, int color, WhiteboardPhotoFragment wpf)
    {
    	this.id = id;
        this.name = name;
        this.file = file;
        this.alarm = alarm;
        this.time = time;
        this.color = color;
        this.wpf = wpf;
    }
    public int getID()
    {
        return id;
    }
    public String getName()
    {
        return name;
    }
    public File getFile()
    {
    	return file;
    }
    public String getAlarm()
    {
    	return alarm;
    }
    public long getTime()
    {
    	return time;
    }
    public int getColor()
    {
    	return color;
    }
    public WhiteboardPhotoFragment getWPF()
    {
    	return wpf;
    }
    @Override
    public int compareTo(PhotoRow another)
    {
        // This is a case-sensitive String ordering, so upper-case names come before lower-case
        // ones. A null name on either side throws NullPointerException.
        return name.compareTo(another.name);
    }
}
