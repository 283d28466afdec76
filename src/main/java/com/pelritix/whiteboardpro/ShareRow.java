/*
 * Holds one row of a share list. The note flag, type, name and board colour are fixed at
 * construction. Note text, path and byte data start as null and are filled in later through
 * setters. Rows sort by name, case-sensitively.
 */
package com.pelritix.whiteboardpro;

class ShareRow implements Comparable<ShareRow>
{
	// Variables
	private boolean isNote;
	private int type;
	private String name;
	private int boardColor;
	private String note;
	
	private String mpath;
	private byte[] mblob;
	
    public ShareRow(boolean isNote, int type, String name, int boardColor)
    {
    	this.isNote = isNote;
        this.type = type;
        this.name = name;
        this.boardColor = boardColor;
    }
    public boolean isNote() { return isNote; }
    public int getType()
    {
        return type;
    }
    public String getName()
    {
        return name;
    }
    public int getColor()
    {
    	return boardColor;
    }
    public String getNote()
    {
    	return note;
    }
    public void setNote(String note)
    {
    	this.note = note;
    }
    public String getPath()
    {
    	return mpath;
    }
    public void setPath(String path)
    {
    	this.mpath = path;
    }
    /**
     * This returns the stored array itself, not a copy, so writing into it changes this row's
     * data.
     */
    public byte[] getBlob()
    {
    	return mblob;
    }
    public void setBlob(byte[] blob)
    {
    	this.mblob = blob;
    }
    @Override
    public int compareTo(ShareRow another)
    {
        // A null name on either side throws NullPointerException.
        return name.compareTo(another.name);
    }
}
