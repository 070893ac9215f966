/*
 * Reminder rule made of a frequency and two integer lists for days and weeks; the setters store
 * the given list references as they are.
 */
package com.rensaza.taskplus.model;

import java.util.List;

public class RemindRule {
	public Integer Frequency;
	public List<Integer> Days;
	public List<Integer> Weeks;

	public Integer getFrequency() {
		return Frequency;
	}

	public void setFrequency(Integer frequency) {
		Frequency = frequency;
	}

	public List<Integer> getDays() {
		return Days;
	}

	public void setDays(List<Integer> days) {
		Days = days;
	}

	public List<Integer> getWeeks() {
		return Weeks;
	}

	public void setWeeks(List<Integer> weeks) {
		Weeks = weeks;
	}

}
