/*
 * A plain holder whose public fields are set and read directly. It has no behaviour or checks.
 */
package com.rensaza.taskplus.model;

import java.util.Date;

/**
 * An attachment in a task's attachment list; not mapped to a table.
 */
public class Accessory {

	public String fileName;
	public String filePath;
	public Date CreateTime;
	/**
	 * Account id of the uploader; 0 when not known.
	 */
	public int peopleid;
	public String FullName;

}
