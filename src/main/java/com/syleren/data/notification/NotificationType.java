package com.syleren.data.notification;

/**
 * Used to identify the underlying type of various notification
 *
 */
public class NotificationType {
	/**
     * Friendship-related notification
     */
    public static final byte FRIENDSHIP = 0;
    /**
     * Notification for ping message
     */
    public static final byte PING = 1;
    /**
     * Notification for pong message
     */
    public static final byte PONG = 2;
    /**
     * Notification for Journal message
     */
    public static final byte JOURNAL = 3;
    /**
     * Notification for service message
     */
    public static final byte SERVICE_MESSAGE = 4;
    /**
     * Notification for places nearby
     */
    public static final byte HOT_PLACE = 5;
    /**
     * Notification to update about deal
     */
    public static final byte DEAL = 6;	
}
