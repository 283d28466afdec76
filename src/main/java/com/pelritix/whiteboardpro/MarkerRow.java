/*
 * Holds one marker record's id, name, path, image bytes and color as plain mutable fields, with a
 * getter and setter for each and no checks on the values.
 */
package com.pelritix.whiteboardpro;

class MarkerRow {

    private int id;
    private String name;
    private String mpath;
    /**
     * The constructor and setBlob keep the caller's array itself, so later changes to it show
     * through getBlob.
     */
    private byte[] mblob;
    private int color;

    public MarkerRow (int id, String name, String path, byte[] blob, int color) {
        this.id = id;
        this.name =  name;
        this.mpath = path;
        this.mblob = blob;
        this.color = color;
    }

    public int getID() {
        return id;
    }
    public void setID(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return mpath;
    }
    public void setPath(String mpath) {
        this.mpath = mpath;
    }

    public byte[] getBlob() {
        return mblob;
    }
    public void setBlob(byte[] mblob) {
        this.mblob = mblob;
    }

    public int getColor() {
        return color;
    }
    public void seColor(int color) {
        this.color = color;
    }
}
