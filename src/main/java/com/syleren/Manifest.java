/*
 * Holds the string name of the custom C2D_MESSAGE permission.
 */
package com.syleren;

public final class Manifest 
{
    public static final class permission 
    {
        public static final String C2D_MESSAGE="com.syleren.permission.C2D_MESSAGE";
    }
}
