/*
 * Pairs a text with a public icon value, and toString gives back only the text.
 */
package com.pelritix.whiteboardpro;

public class DialogItem
{
	// Variables
	private String text;
	public int icon;
	
	public DialogItem(String text, int icon)
	{
		this.text = text;
		this.icon = icon;
	}
	@Override
	public String toString()
	{
		return text;
	}
}
