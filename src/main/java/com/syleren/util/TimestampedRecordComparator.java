package com.syleren.util;

import com.syleren.data.journal.ITimestampedRecord;
import com.syleren.framework.inf.IComparator;

public class TimestampedRecordComparator implements IComparator {

	@Override
	public int compare(Object o1, Object o2) {
		long t1 = ((ITimestampedRecord)o1).getTimestamp();
		long t2 = ((ITimestampedRecord)o2).getTimestamp();
		// Newer records sort first. Equal timestamps on unequal records are ordered by id bytes,
		// the same order for every copy of a record, and never return 0, so neither record is
		// treated as a duplicate.
		if (t1 != t2 || o1.equals(o2)) {
			return t1 < t2 ? 1 : t1 > t2 ? -1 : 0;
		}
		byte[] id1 = ((ITimestampedRecord)o1).getID();
		byte[] id2 = ((ITimestampedRecord)o2).getID();
		if (id1 == null || id2 == null) {
			// Records without an id go after those with one.
			return id1 != null ? -1 : id2 != null ? 1 : o1.hashCode() < o2.hashCode() ? -1 : 1;
		}
		for (int i = 0; i < id1.length && i < id2.length; i++) {
			if (id1[i] != id2[i]) {
				return (id1[i] & 0xff) < (id2[i] & 0xff) ? -1 : 1;
			}
		}
		return id1.length < id2.length ? -1 : 1;
	}

}
