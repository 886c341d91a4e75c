package com.syleren.util;

import com.syleren.framework.inf.IComparator;

import java.util.Random;

/**
 * QuickSort algorithm implementation. Note that you can either subclass it an re-define swapElements or
 * simply pass the swap provider to the sort method
 * 
 */
public class QuickSort implements ISwapProvider {
    /* Ranges smaller than this are sorted by insertion sort. */
    private static final int CUTOFF = 10;

    /**
     * Shared instance. It holds no per-sort state, so concurrent sorts can reuse it.
     */
    public static final QuickSort instance = new QuickSort();
    public static final Random RND = new Random();

    /**
     * Lomuto partition over the inclusive range s..e using a random pivot. Afterwards arr[s..i-1]
     * <= pivot, arr[i] is the pivot, and arr[i+1..e] >= pivot. All moves go through swapper so a
     * custom provider can track positions.
     */
    private int partition(Object[] arr, int s, int e, 
                          IComparator cmp, ISwapProvider swapper) {
        // we select a random element from the array and then use it to split array values into 
        // those that are less then or equal to selected and those that are greater or equal
        int pi = s + RND.nextInt(e - s + 1);
        Object pp = arr[pi];
        // The pivot is parked at e, so the scan below stops before e and never compares it with
        // itself.
        swapper.swapElements(arr, pi, e);
  
        // i indicates the next free slot in temp array
        int i = s;
    
        // elements equal to the pivot alternate between the two sides to keep the split balanced
        boolean eqLeft = false;
        for (int j=s; j < e; j++) {
            int c = cmp.compare(arr[j], pp);
            if (c == 0) { eqLeft = !eqLeft; }
            if (c < 0 || (c == 0 && eqLeft)) {
                swapper.swapElements(arr, i, j);
                i+=1;
            }
        }
        // Moves the pivot from e into its final sorted slot i.
        swapper.swapElements(arr, i, e);
        return i;
    }

    /*
     * Internal private qsort method
     */
    private void qsort(Object[] arr, int s, int e, 
                      IComparator cmp, ISwapProvider swapper) {
        // An empty or one-element range ends the recursion. This also covers len of 0, where e is
        // -1.
        if (e <= s) { return; }
        int pi = partition(arr, s, e, cmp, swapper);
        // The pivot at pi is already in place and is excluded from both halves.
        qsort(arr, s, pi-1, cmp, swapper);
        qsort(arr, pi+1, e, cmp, swapper);
    }

    /**
     * Sort the actual array using provided comparator and swap provider. If swap provider is null then this
     * QuickSort instance is used as a default implementation of ISwapProvider
     * 
     * @param arr array to sort.
     * @param len number of elements to consider for sorting
     * @param cmp compares two elements in the array.
     * @param swapper will be used to swap elements; null for the default swap provider.
     */
     public void sort(Object[] arr, int len, IComparator cmp, ISwapProvider swapper) {

	// if provided swap provider is null use this object as default (re-use the same instance of
	// the class for all its calls)
	if (swapper == null) { swapper = this; }

	// start the qsort on full range
	qsort(arr, 0, len-1, cmp, swapper);
    }

     /**
      * Swaps elements - default implementation
      */
     @Override
     public void swapElements(Object[] inputArray, int i, int j) {
	Object tmp = inputArray[i];
	inputArray[i] = inputArray[j];
	inputArray[j] = tmp;
      }

    /**
     * A drop-in replacement for old quickSort.
     * 
     * @param inputArray array to sort.
     * @param comparator compares two elements in the array.
     */
    public static void newQuickSort(Object[] inputArray, IComparator comparator) {
	// A zero-length array gives right = -1, which goes straight to insertion sort and does
	// nothing. A null array throws.
	quickSort(inputArray, 0, inputArray.length - 1, comparator);
    }

    public static void swapReferences(Object[] a, int index1, int index2) {
	Object tmp = a[index1];
	a[index1] = a[index2];
	a[index2] = tmp;
    }

    private static void quickSort(Object[] a, int left, int right, IComparator comparator) {
	// Ranges shorter than CUTOFF + 1 elements go to insertion sort. This also guarantees at least
	// 11 elements, so the median-of-three and sentinel scans below stay in bounds.
	if (left + CUTOFF <= right) {
	    int center = (left + right) / 2;
	    Object pivot;

	    // Sort the three elements.
	    if (comparator.compare(a[center], a[left]) < 0) {
		swapReferences(a, left, center);
	    }
	    if (comparator.compare(a[right], a[left]) < 0) {
		swapReferences(a, left, right);
	    }
	    if (comparator.compare(a[right], a[center]) < 0) {
		swapReferences(a, center, right);
	    }

	    // Place one of them at right, the pivot:
	    swapReferences(a, center, right - 1);
	    // The pivot is the median of three, stored at right - 1. Partitioning therefore runs over
	    // left+1..right-2.
	    pivot = a[right - 1];

	    // Begin partitioning:
	    int i = left;
	    int j = right - 1;

	    for (;;) {
		// Find first value from left >= pivot:
		while (comparator.compare(a[++i], pivot) < 0) {
		}

		// Find first value from right <= pivot:
		while (comparator.compare(pivot, a[--j]) < 0) {
		}

		if (i < j) {
		    swapReferences(a, i, j);
		} else {
		    break;
		}
	    }

	    // Puts the pivot into its final position i. Both recursive calls then exclude it.
	    swapReferences(a, i, right - 1);
	    quickSort(a, left, i - 1, comparator);
	    quickSort(a, i + 1, right, comparator);
	} else {
	    insertionSort(a, left, right, comparator);
	}
    }

    /**
     * Sorts the inclusive range left..right in place and is stable. A range where right <= left is
     * left as it is.
     */
    private static void insertionSort(Object[] a, int left, int right, IComparator comparator) {
	for (int p = left + 1; p <= right; p++) {
	    Object tmp = a[p];
	    int j;

	    // Shifts larger elements one slot right until tmp's position is found. The strict < keeps
	    // equal elements in their original order.
	    for (j = p; j > left && comparator.compare(tmp, a[j - 1]) < 0; j--) {
		a[j] = a[j - 1];
	    }
	    a[j] = tmp;
	}
    }
}
