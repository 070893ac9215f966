/*
 * Lightweight subtask record: title plus a status code and its timestamp.
 */
package com.rensaza.taskplus.model;

import java.util.Date;

public class SubTask {
	
	public String Title;
	public Integer StatusCode;
	public Date StatusTime;
}
