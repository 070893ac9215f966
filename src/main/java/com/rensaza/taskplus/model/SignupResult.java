/*
 * Response envelope with a result code, message and integer payload.
 */
package com.rensaza.taskplus.model;

public class SignupResult {
	public Integer Code;
	public String Message;
	public Integer Data;
}
