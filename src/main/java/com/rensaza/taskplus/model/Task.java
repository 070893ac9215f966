/*
 * ORMLite-mapped row of the Tasks table for one task: status and priority bytes, timestamps, team,
 * optional parent, reminder settings, text, location, schedule window, and creator and executor.
 * TaskId is the primary key; RowId is a separate UUID column that must be non-null.
 */
package com.rensaza.taskplus.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.List;
import java.util.UUID;

@DatabaseTable(tableName = "Tasks")
public class Task {

	/**
	 * Values stored in StatusCode; a fresh Task's primitive StatusCode is 0, which equals
	 * TASK_INITIAL.
	 */
	public final static byte TASK_INITIAL = 0;
	public final static byte TASK_PROCESSING = 30;
	public final static byte TASK_COMPLETE = 90;
	public final static byte TASK_ABANDON = 91;

	@DatabaseField(canBeNull = false)
	public UUID RowId;
	@DatabaseField(id = true)
	public Integer TaskId;
	@DatabaseField
	public Integer ParentId;
	@DatabaseField
	public byte StatusCode;
	@DatabaseField
	public Date CreateTime;
	@DatabaseField
	public Integer TeamId;
	@DatabaseField
	public byte Priority;
	@DatabaseField
	public Date StatusTime;
	@DatabaseField
	public Date RowVersion;
	@DatabaseField
	public Integer AttachmentNumber;
	@DatabaseField
	public Integer ActorsNumber;
	@DatabaseField
	public Byte RemindMode;
	@DatabaseField
	public String RemindRule;
	@DatabaseField
	public Date RemindTime;
	@DatabaseField
	public String Summary;
	@DatabaseField
	public String Body;
	@DatabaseField
	public Double LocationLng;
	@DatabaseField
	public Double LocationLat;
	@DatabaseField
	public String LocationAddress;
	@DatabaseField
	public Date StartTime;
	@DatabaseField
	public Date EndTime;
	@DatabaseField
	public Integer CreatorId;
	@DatabaseField
	public String CreatorName;
	@DatabaseField
	public Integer ExecutorId;
	@DatabaseField
	public String ExecutorName;

	public Integer AdditionCount;
	public List<Attachment> Attachments;
	public List<Actor> Actors;
	public List<Task> SubTasks;
}
