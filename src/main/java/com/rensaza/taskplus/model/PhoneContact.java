/*
 * Holds a name, a number and a grouping letter. All three start null and are set one by one after
 * construction.
 */
package com.rensaza.taskplus.model;

import java.io.Serializable;

/**
 * A contact read from the phone's address book. Serializable because lists of it travel in
 * Intents (extra "user").
 */
public class PhoneContact implements Serializable {

	/**
	 * A fixed value, so serialized lists read back as long as the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	private String name;
	private String number;
	/**
	 * First pinyin letter of the name (or "#"), used for sorting and the side index.
	 */
	private String letterIndex;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getLetterIndex() {
		return letterIndex;
	}

	public void setLetterIndex(String letterIndex) {
		this.letterIndex = letterIndex;
	}
}
