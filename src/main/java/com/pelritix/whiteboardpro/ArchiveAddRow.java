/*
 * Holds the data for one item being added to the archive. Whether it is a note, its type, its name
 * and its board color are fixed at construction, while the note text, path, byte blob and file are
 * filled in afterwards through setters and stay null until set.
 */
package com.pelritix.whiteboardpro;

import java.io.File;

class ArchiveAddRow {
    private boolean isNote;
    private int type;
    private String name;
    private int boardColor;
    private String note;
    private String mpath;
    private byte[] mblob;
    private File file;

    public ArchiveAddRow(boolean isNote, int type, String name, int boardColor) {
        this.isNote = isNote;
        this.type = type;
        this.name = name;
        this.boardColor = boardColor;
    }

    public boolean isNote() {
        return this.isNote;
    }

    public int getType() {
        return this.type;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Backed by boardColor, which has no setter, so it keeps the constructor's value.
     */
    public int getColor() {
        return this.boardColor;
    }

    public String getNote() {
        return this.note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getPath() {
        return this.mpath;
    }

    public void setPath(String path) {
        this.mpath = path;
    }

    public byte[] getBlob() {
        return this.mblob;
    }

    public void setBlob(byte[] blob) {
        this.mblob = blob;
    }

    public File getFile() {
        return this.file;
    }

    public void setFile(File photo_file) {
        this.file = photo_file;
    }
}
