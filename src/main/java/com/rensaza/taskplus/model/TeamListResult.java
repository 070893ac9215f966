/*
 * Result wrapper: a numeric Code, a Message and a list of Team objects in Data.
 */
package com.rensaza.taskplus.model;

import java.util.List;

public class TeamListResult
{
    public Integer Code;

    public String Message;

    public List<Team> Data;

}
