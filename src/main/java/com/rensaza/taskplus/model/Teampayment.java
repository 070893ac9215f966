/*
 * Plain, unmapped holder of a team's id, name, member limit, description, creator, creation and
 * expiry times, and joined flag.
 */
package com.rensaza.taskplus.model;

import java.util.Date;

public class Teampayment
{
    //小组ID

    public Integer Id;

    //小组名称

    public String Name;

    //小组成员上限数量

    public Integer MaxMembers;

    public String Description;

    public Integer CreatorId;

    public Date CreareTime;

    public Date ExpireTime;

    //当前用户是否已经加入此小组

    public boolean IsJoined;
}
