/*
 * Holds one user's profile both as an ORMLite row keyed by AccountId and as the object Gson fills
 * from JSON. Renaming a field therefore changes both the column and the JSON key it matches. All
 * fields are wrapper types, so a missing key or a null column leaves null.
 */
package com.rensaza.taskplus.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Row in the "Accounts" table. The field names are the server's JSON keys, which Gson maps by
 * name (login, current account, user info, user search).
 */
@DatabaseTable(tableName = "Accounts")
public class Account {

	/**
	 * id = true makes ORMLite use this server-given value as the row's key instead of generating
	 * one.
	 */
	@DatabaseField(id = true)
	private Integer AccountId;
	@DatabaseField
	private String FullName;
	@DatabaseField
	private String Email;
	@DatabaseField
	private String Phone;
	@DatabaseField
	private String Organization;
	@DatabaseField
	private String Position;
	@DatabaseField
	private String City;
	@DatabaseField
	private String Address;
	@DatabaseField
	private Integer CurrentTasks;
	@DatabaseField
	private Integer MaxTasks;
	/**
	 * A Double, so the server may send it with or without a fraction.
	 */
	@DatabaseField
	private Double MaxSpaces;

	/**
	 * Call only after AccountId is set; unboxing a null Integer throws NullPointerException.
	 */
	public int getAccountId() {
		return AccountId;
	}

	public void setAccountId(int accountId) {
		this.AccountId = accountId;
	}

	public String getFullName() {
		return FullName;
	}

	public void setFullName(String fullName) {
		this.FullName = fullName;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		this.Email = email;
	}

	public String getPhone() {
		return Phone;
	}

	public void setPhone(String phone) {
		this.Phone = phone;
	}

	public String getOrganization() {
		return Organization;
	}

	public void setOrganization(String organization) {
		this.Organization = organization;
	}

	public String getPosition() {
		return Position;
	}

	public void setPosition(String position) {
		this.Position = position;
	}

	public String getCity() {
		return City;
	}

	public void setCity(String city) {
		this.City = city;
	}

	public String getAddress() {
		return Address;
	}

	public void setAddress(String address) {
		this.Address = address;
	}

	/**
	 * CurrentTasks, MaxTasks and MaxSpaces have only getters. They are filled from JSON or the
	 * database and may be null.
	 */
	public Integer getCurrentTasks() {
		return CurrentTasks;
	}

	public Integer getMaxTasks() {
		return MaxTasks;
	}

	public Double getMaxSpaces() {
		return MaxSpaces;
	}
}
