/*
 * ORMLite entity for the Teams table. TeamId is its primary key, taken from the object rather than
 * generated. Besides the team's own limits and usage counters, it stores fields about the current
 * user's membership. Primitive fields default to 0 or false and are never null, while Integer,
 * String and Date columns accept null unless marked canBeNull = false.
 */
package com.rensaza.taskplus.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

//小组
@DatabaseTable(tableName = "Teams")
public class Team {
    //小组ID
    @DatabaseField(id = true)
    public Integer TeamId;

    //创建人ID
    @DatabaseField(canBeNull = false)
    public Integer CreatorId;

    //小组名称
    @DatabaseField(canBeNull = false)
    public String TeamName;

    //小组成员上限数量
    @DatabaseField
    public Integer MaxMembers;

    //小组当前成员数量
    @DatabaseField
    public Integer CurrentMembers;

    //小组虚拟空间最大取值
    @DatabaseField
    public Integer MaxSpaces;

    //小组虚拟空间当前使用量
    @DatabaseField
    public double CurrentSpaces;

    //小组允许拥有的任务数量
    @DatabaseField
    public Integer MaxTasks;

    //小组任务当前的使用数量
    @DatabaseField
    public Integer CurrentTasks;

    //小组描述
    @DatabaseField
    public String Description;

    //小组标签
    @DatabaseField
    public String Tags;

    //当前用户小组中的身份

    @DatabaseField
    public byte MemberType;

    //当前用户小组中的成员编号
    @DatabaseField
    public Integer MemberId;

    //创建人昵称

    @DatabaseField
    public String CreatorName;

    //是否已经加入此小组
    @DatabaseField
    public boolean IsJoined;

    /**
     * Nullable column, unlike CreateTime below.
     */
    @DatabaseField
    public Date ExpireDate;

    /**
     * This column is created as NOT NULL, so persisting a Team whose CreateTime is null fails.
     */
    @DatabaseField(canBeNull = false)
    public Date CreateTime;

    //当前用户加入小组时间

    @DatabaseField
    public Date JoinTime;

    //当前用户在小组中使用的昵称
    @DatabaseField
    public String MemberNote;

    //创建者对小组的描述
    @DatabaseField(canBeNull = false)
    public String AboutMe;

}
