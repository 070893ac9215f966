/*
 * ORMLite entity for the TeamMembers table, linking a member to a team through TeamId and
 * MemberId. It also holds the member's role code, contact details and join time, and Id is the
 * caller-assigned primary key.
 */
package com.rensaza.taskplus.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "TeamMembers")
public class TeamMember
{
    @DatabaseField(id = true)
    public Integer Id;

    @DatabaseField(canBeNull = false)
    public Integer TeamId;

    @DatabaseField(canBeNull = false)
    public Integer MemberId;

    @DatabaseField(canBeNull = false)
    public byte MemberType;

    @DatabaseField
    public String Position;

    @DatabaseField
    public String FullName;

    @DatabaseField
    public String Email;

    @DatabaseField
    public String Phone;

    @DatabaseField
    public String Organization;

    @DatabaseField
    public String Address;

    @DatabaseField
    public String City;

    @DatabaseField(canBeNull = false)
    public Date JoinTime;

    @DatabaseField
    public String MemberNote;
    public String flag;
    public String ReceiverId;

    public String getReceiverId() {
        return ReceiverId;
    }

    public void setReceiverId(String receiverId) {
        ReceiverId = receiverId;
    }
}
