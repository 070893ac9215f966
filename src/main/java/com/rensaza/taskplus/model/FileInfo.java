/*
 * ORMLite-mapped row of the Files table describing a stored file by name, path, length and content
 * type, all declared NOT NULL; FileId is the key.
 */
package com.rensaza.taskplus.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Files")
public class FileInfo {
	@DatabaseField(id = true)
	public Integer FileId;

	@DatabaseField(canBeNull = false)
	public String FileName;
	@DatabaseField(canBeNull = false)
	public String FilePath;
	@DatabaseField(canBeNull = false)
	public Integer ContentLength;
	@DatabaseField(canBeNull = false)
	public String ContentType;
}
