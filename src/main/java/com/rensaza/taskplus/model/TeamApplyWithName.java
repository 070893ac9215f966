/*
 * Plain holder for one team application together with the team and applicant names; it has no
 * ORMLite mapping.
 */
package com.rensaza.taskplus.model;

import java.util.Date;

public class TeamApplyWithName
{
    public Integer TeamId;

    public String TeamName;

    public Integer ApplyId;

    public Integer ApplyerId;

    public String ApplyerName;

    public byte ApplyType;

    public Date ApplyTime;

    public String Note;

    public byte StatusCode;

    public Date StatusTime;
}
