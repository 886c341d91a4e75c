/*
 * Declares a single callback for when a timer expires.
 */
package com.syleren.framework.inf;

public interface ITippable
{
    public void onTimerExpired();
}
