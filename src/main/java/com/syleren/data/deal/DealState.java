/*
 * Byte codes for a deal's phase: tipping 1, ongoing 2, expired 3.
 */
package com.syleren.data.deal;

public interface DealState {
	public static final byte DEAL_IS_TIPPING = 1;
	public static final byte DEAL_ON_GOING = 2;
	public static final byte DEAL_EXPIRED = 3;

}
