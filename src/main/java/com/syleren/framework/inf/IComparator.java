/*
 * Declares a two-argument comparison over plain objects that returns an int.
 */
package com.syleren.framework.inf;

public interface IComparator{

	public int compare(Object lhs, Object rhs);
}
