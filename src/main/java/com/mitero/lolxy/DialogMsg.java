/*
 * Holds the text of a dialog: its title, message and two button labels.
 */
package com.mitero.lolxy;

public class DialogMsg {
	public String title;
	public String msg;

	public String button1;
	public String button2;
}
