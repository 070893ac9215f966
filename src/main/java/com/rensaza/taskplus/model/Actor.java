/*
 * ORMLite-mapped row of the Actors table linking an actor account to a task, with that actor's own
 * reminder settings and personal note.
 */
package com.rensaza.taskplus.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "Actors")
public class Actor {

	/**
	 * Id is the primary key; TaskId and ActorId are plain integer columns.
	 */
	@DatabaseField(id = true)
	public Integer Id;
	@DatabaseField
	public Integer TaskId;
	@DatabaseField
	public Integer ActorId;
	@DatabaseField
	public String ActorName;
	@DatabaseField
	public Date JoinTime;
	@DatabaseField
	public Byte RemindMode;
	@DatabaseField
	public String RemindRule;
	@DatabaseField
	public Date RemindTime;
	@DatabaseField
	public String PersonalNote;
}
