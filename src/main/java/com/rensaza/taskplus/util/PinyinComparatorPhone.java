/*
 * Orders PhoneContact objects by their getLetterIndex string, pinning two special index values to
 * the ends.
 */
package com.rensaza.taskplus.util;

import com.rensaza.taskplus.model.PhoneContact;

import java.util.Comparator;

public class PinyinComparatorPhone implements Comparator<PhoneContact> {
	public int compare(PhoneContact o1, PhoneContact o2) {
		// 索引相同即相等；"@"排在最前，"#"排在最后
		if (o1.getLetterIndex().equals(o2.getLetterIndex())) {
			return 0;
		} else if (o1.getLetterIndex().equals("@") || o2.getLetterIndex().equals("#")) {
			return -1;
		} else if (o1.getLetterIndex().equals("#") || o2.getLetterIndex().equals("@")) {
			return 1;
		} else {
			// For ordinary indexes, String.compareTo orders by character code, so uppercase
			// letters sort before lowercase ones.
			return o1.getLetterIndex().compareTo(o2.getLetterIndex());
		}
	}
}
