/*
 * Result wrapper: a numeric Code, a Message and a single Team in Data.
 */
package com.rensaza.taskplus.model;

public class TeamResult
{
    public Integer Code;

    public String Message;

    public Team Data;

}
