/*
 * Plain holder for one list row's name, address and selection flag.
 */
package com.rensaza.taskplus.model;

/**
 * One place in the map screen's list of nearby places.
 */
public class Mapinfo {

	/**
	 * 1 when this place is the selected one.
	 */
	public int isok;
	public String name;
	public String address;

}
