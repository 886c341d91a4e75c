package com.syleren.util;

/**
 * Interface used to provide support in List implementations of swapping two 
 * indices in a custom manner.
 * 
 */
public interface ISwapProvider {
    /**
     * Implementations swap the two slots of array in place; the sort passes the list's backing
     * array directly.
     */
    public void swapElements(Object[] array, int indexA, int indexB);
}
