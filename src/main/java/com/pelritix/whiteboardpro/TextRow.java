/*
 * Holds an int id, a name and a note, all set in the constructor and only read through getters.
 */
package com.pelritix.whiteboardpro;

class TextRow
{
	// Variables
	private int id;
	private String name;
	private String note;
	
	public TextRow(int id, String name, String note)
	{
		this.id = id;
		this.name = name;
		this.note = note;
	}
	public int getID()
	{
		return id;
	}
	public String getName()
	{
		return name;
	}
	public String getNote()
	{
		return note;
	}
}
