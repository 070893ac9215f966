/*
 * Sorts team members by their flag string, putting "@" first and "#" last, and ordering every
 * other flag alphabetically by plain string comparison.
 */
package com.rensaza.taskplus.util;

import com.rensaza.taskplus.model.TeamMember;

import java.util.Comparator;

public class PinyinComparatorTeamMember implements Comparator<TeamMember> {

    @Override
    public int compare(TeamMember o1, TeamMember o2) {
        // Equal flags are checked first, so two "@" or two "#" members compare as 0.
        if (o1.flag.equals(o2.flag)) {
            return 0;
        } else if (o1.flag.equals("@") || o2.flag.equals("#")) {
            return -1;
        } else if (o1.flag.equals("#") || o2.flag.equals("@")) {
            return 1;
        } else {
            return o1.flag.compareTo(o2.flag);
        }
    }

}
