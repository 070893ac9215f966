/*
 * ORMLite-mapped row of the Attachments table: one task addition with a numeric type, its text,
 * the adding account's id and name, and the time added.
 */
package com.rensaza.taskplus.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "Attachments")
public class Attachment {
	
	@DatabaseField(id = true)
	public Integer AdditionId;
	@DatabaseField
	public Integer AdditionType;
	@DatabaseField
	public Integer TaskId;
	@DatabaseField
	public String Text;
	@DatabaseField
	public Integer AccountId;
	@DatabaseField
	public String AccountName;
	@DatabaseField
	public Date AddTime;
}
