/*
 * Immutable description of one archived item as ArchiveAdapter uses it: the extension picks the
 * row's icon and preview, the file is decoded or searched for a thumbnail, and the color backs
 * image previews.
 */
package com.pelritix.whiteboardpro;

import java.io.File;

class ArchiveRow {
    private int wid;
    private String name;
    private String ext;
    private File file;
    private int color;

    public ArchiveRow(int wid, String name, String ext, File file, int boardColor) {
        this.wid = wid;
        this.name = name;
        this.ext = ext;
        this.file = file;
        this.color = boardColor;
    }

    public int getWID() {
        return this.wid;
    }

    public String getName() {
        return this.name;
    }

    public String getExt() {
        return this.ext;
    }

    public File getFile() {
        return this.file;
    }

    public int getColor() {
        return this.color;
    }
}
