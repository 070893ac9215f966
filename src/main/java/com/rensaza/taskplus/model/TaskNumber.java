/*
 * ORMLite-mapped row of the TaskNumbes table holding integer counts for the inbox, day buckets
 * from past through future, location and priority, keyed by Id.
 */
package com.rensaza.taskplus.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TaskNumbes")
public class TaskNumber {
	@DatabaseField(id = true)
	public int Id;
	@DatabaseField
	public int Inbox;
	@DatabaseField
	public int DayPast;
	@DatabaseField
	public int DayToday;
	@DatabaseField
	public int DayTomorrow;
	@DatabaseField
	public int DayNext1;
	@DatabaseField
	public int DayNext2;
	@DatabaseField
	public int DayNext3;
	@DatabaseField
	public int DayFuture;
	@DatabaseField
	public int Location;
	@DatabaseField
	public int Priority;
}
