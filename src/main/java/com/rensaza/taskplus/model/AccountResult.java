/*
 * Response envelope pairing a result code and message with an Account payload.
 */
package com.rensaza.taskplus.model;

public class AccountResult {
	
	public Integer Code;
	public String Message;
	public Account Data;

}
