package com.syleren.util;

import com.syleren.data.journal.ITimestampedRecord;
import com.syleren.framework.inf.IComparator;

public class TimestampedRecordComparator implements IComparator {

	@Override
	public int compare(Object o1, Object o2) {
		long t1 = ((ITimestampedRecord)o1).getTimestamp();
		long t2 = ((ITimestampedRecord)o2).getTimestamp();
		// Newer records sort first. Equal timestamps on unequal records never return 0, so neither
		// record is treated as a duplicate.
		return t1 < t2 ? 1 : t1 > t2 ? -1 : o1.equals(o2) ? 0 : 1;
	}

}
