/*
 * Plain holder for an account's numeric id, name and join time.
 */
package com.rensaza.taskplus.model;

import java.util.Date;

public class AccountInfo {
	
	public Integer accountId;

	public String accountName;
	
	public Date JoinTime;

}
