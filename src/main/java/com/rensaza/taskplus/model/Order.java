/*
 * Plain order record with subject, note, fee, creator and team ids, size and count figures, and a
 * status code paired with a status timestamp.
 */
package com.rensaza.taskplus.model;

import java.util.Date;

public class Order {
	
	public long OrderId;
	public String Subject;
	public String Note;
	public double Fee;
	public Date CreateTime;
	public Integer CreatorId;
	public Integer TeamId;
	public Integer SpaceSize;
	public Integer TaskCount;
	public Integer StatusCode;
	public Date StatusTime;
}
