/*
 * ORMLite-mapped row of the Contacts table for one contact of an account, with optional contact
 * details, a deletion flag and a row version. Equality is decided by email or phone, not by Id.
 */
package com.rensaza.taskplus.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

@DatabaseTable(tableName = "Contacts")
public class MyContact {

	/**
	 * UUID primary key; it plays no part in equals.
	 */
	@DatabaseField(id = true)
	private UUID Id;
	@DatabaseField(canBeNull = false)
	private Integer AccountId;
	/**
	 * Unlike the other columns, this one is public and a primitive int, so an unset value reads as
	 * 0.
	 */
	@DatabaseField
	public int LinkAccountId;
	@DatabaseField(canBeNull = false)
	private String FullName;
	@DatabaseField
	private String Phone;
	@DatabaseField
	private String Email;
	@DatabaseField
	private String City;
	@DatabaseField
	private String Address;
	@DatabaseField
	private String Organization;
	@DatabaseField
	private String Position;
	@DatabaseField
	private String Note;
	@DatabaseField(canBeNull = false)
	private boolean IsDeleted;
	@DatabaseField(canBeNull = false)
	private long RowVersion;

	private String LetterIndex;

	public UUID getId() {
		return Id;
	}
	public int getAccountId() {
		return AccountId;
	}
	public void setAccountId(int accountId) {
		AccountId = accountId;
	}
	public int getLinkAccountId() {
		return LinkAccountId;
	}
	public void setLinkAccountId(int linkAccountId) {
		LinkAccountId = linkAccountId;
	}
	public void setId(UUID id) {
		Id = id;
	}

	public String getFullName() {
		return FullName;
	}

	public void setFullName(String fullName) {
		this.FullName = fullName;
	}
	public String getLetterIndex() {
		return LetterIndex;
	}
	public void setLetterIndex(String LetterIndex) {
		this.LetterIndex = LetterIndex;
	}

	public String getPhone() {
		return Phone;
	}

	public void setPhone(String phone) {
		this.Phone = phone;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		this.Email = email;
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

	public String getNote() {
		return Note;
	}

	public void setNote(String note) {
		this.Note = note;
	}

	public boolean getIsDeleted() {
		return IsDeleted;
	}

	public void setIsDeleted(boolean isDeleted) {
		this.IsDeleted = isDeleted;
	}

	public long getRowVersion() {
		return RowVersion;
	}

	public void setRowVersion(long rowVersion) {
		this.RowVersion = rowVersion;
	}

	@Override
	public boolean equals(Object o) {
		// Two contacts of the same class match in three cases: their email and phone are each the
		// same reference, which includes both being null; both emails are non-null and equal; or
		// both phones are non-null and equal. For example, contacts with phone "123" in both but
		// different emails match through the phone check. Contacts that differ in both fields do
		// not match.
		boolean rt = false;
		if (o == null) {
			rt = false;
		} else if (this.getClass() == o.getClass()) {
			MyContact c = (MyContact) o;
			if (c.getEmail() == this.getEmail()
					&& c.getPhone() == this.getPhone()) {
				rt = true;
			} else if (this.getEmail() != null && c.getEmail() != null
					&& this.getEmail().equals(c.getEmail())) {
				rt = true;
			} else if (this.getPhone() != null && c.getPhone() != null
					&& this.getPhone().equals(c.getPhone())) {
				rt = true;
			} else {
				rt = false;
			}
		} else {
			rt = false;
		}

		return rt;
	}
}
