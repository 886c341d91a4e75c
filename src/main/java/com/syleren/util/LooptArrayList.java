package com.syleren.util;

import com.syleren.framework.inf.IComparator;

import java.util.Random;

/**
 * A growable array of objects. If an ordering comparator is set, elements
 * are kept sorted and duplicates are not added.
 *
 */
public class LooptArrayList {

	/** Amount by which the Vector is to grow if it overflows */
	private static final int GROWTH_INCREMENT = 20;
	/** How large should the Vector be by default? */
	private static final int DEFAULT_CAPACITY = 5;
	// number of data elements currently in the vector
	private int size;
	// array of data elements
	private Object[] data;

	/**
	 * When set, data[0..size) must stay sorted by this comparator, and no two elements may compare
	 * equal.
	 */
	private IComparator sortComparator = null;

	/**
	 * Constructs a new ArrayList with the given capacity
	 * @param startingElemCount
	 *            capacity of the constructed ArrayList
	 */
	public LooptArrayList(int startingElemCount) {
		data = new Object[startingElemCount];
	}

	/**
	 * Construct a new ArrayList with the default capacity
	 */
	public LooptArrayList() {
		this(DEFAULT_CAPACITY);
	}
	
	public LooptArrayList(IComparator comp) {
		this();
		setOrderingComparator(comp);
	}

	/**
	 * Sets the comparator used to order the ArrayList. If not specified
	 * the ArrayList is unordered.
	 *
	 * @param cmp
	 */
	public void setOrderingComparator(IComparator cmp) {
		// Setting a comparator does not reorder existing elements, so a list filled while
		// unordered gives wrong binary search results afterwards.
		sortComparator = cmp;
	}

	/**
	 * Gets the field <code>sortComparator</code> which is the field used to sort
	 * the ArrayList by
	 *
	 * @return the cmp
	 */
	public IComparator getOrderingComparator() {
		return sortComparator;
	}

	/**
	 * Return the element at the specied index.
	 * 
	 * @param idx
	 *            the index position, within the array, of the element.
	 * @return Object the element
	 */
	public Object elementAt(int idx) {
		return data[idx];
	}

	/**
	 * Return the last element in the ArrayList
	 *
	 * @return Last element
	 */
	public Object lastElement() {
		// Returns null when empty rather than throwing.
		return (size > 0 ? data[size-1] : null);	
	}

	/**
	 * Very similar to elementAt except it also removes
	 * the element at the provided index.
	 *
	 * @param idx
	 *            the index position, within the array, of the element.
	 * @return Object the element, may be null
	 */
	public Object removeElementAt(int idx) {
		//if the one we are removing is the last element ignore
		Object itemToReturn = data[idx];
		// The index is not checked against size, so an index at or beyond size corrupts size
		// instead of failing.
		if(idx == size - 1) {
			data[idx] = null;
		} else {
			// otherwise, copy over the remaining objects and free the
			// last element.
			System.arraycopy(data, idx + 1, data, idx, size - idx - 1);
			// Clearing the vacated last slot drops the reference so the element can be garbage
			// collected.
			data[size - 1] = null;
		}
		// size is definitely smaller now, so decrement it
		--size;
		return itemToReturn;
	}

	/**
	 * Removes the given element, if it is in the list.
	 *
	 * @param elem the element to remove
	 */
	public void removeElement(Object elem) {
		int index = indexOfElement(elem);
		if(index != -1) {
			removeElementAt(index);
		}
	}

	/**
	 * Removes all of the elements from this LooptArrayList.  The LooptArrayList
	 * will be empty after this call returns (unless it throws an exception).
	 */
	public void removeAllElements() {
		// we must iterate through and null all the data elements.
		// if we do not, then we would leak memory if some object was retained elsewhere
		for(int i = 0; i < size; ++i) {
			data[i] = null;
		}
		size = 0;
	}

	/**
	 * Find the index into the data array of the specified element.
	 * Returns -1 if the element is not in the array.
	 *
	 * @param elem
	 *            Element to search for.
	 * @return int index of the element, or -1 if there is no element.
	 */
	public int indexOfElement(Object elem) {
		if(elem == null) {
			return -1;
		}
		if(sortComparator == null) {
			//if there is no sort comparator we'll just go through the list and
			//sequentially check equals
			for(int i = 0; i < size; ++i) {
				// Relies on no null slot below size; addElement rejects null, but setElementAt and
				// the array copy paths do not.
				if(data[i].equals(elem)) {
					return i;
				}
			}
			return -1;
		// utilize a binary search to get the index of the element in the data
		// array
		} else {
			int result = binarySearch(elem);
			// A negative search result encodes an insertion point, which is not a valid index
			// here.
			return result < 0 ? -1 : result;
		}
	}

	/**
	 * Searches for the specified element in the array. The search is done
	 * if this ArrayList is sorted using the comparator assigned via
	 * setOrderingComparator.
	 * @param searchKey the key sought.
	 */
	public int binarySearch(Object searchKey) {
		// start is the beginning of the search Interval
		int start = 0;
		// end is the end of the search interval in the array
		int end = size - 1;
		// With a comparator set the search covers only data[0..size); with none set it throws
		// NullPointerException.
		int result;
		// Search through the array until start is greater than end
		// such a condition tells us that we ran out of space in our
		// search interval
		while (start <= end) {

			// find the center of our search interval

			int mid = (start + end) >> 1;

			// compare our key with the key at mid
			result = sortComparator.compare(searchKey, data[mid]);

			// if ours is less, search the left side of the interval
			if (result < 0) {
				end = mid - 1;
				// if ours is greater, search the right
			} else if (result > 0) {
				// For size 0 the loop never runs and the method returns -1, meaning insert at 0.
				start = mid + 1;
			} else {
				// else they match, we found it :)
				return mid;
			}
		}
		// we could not find the element, return -(insertion_point + 1)
		return -(start + 1);
	}

	/**
     * Changes the element at a given index.
	 *
	 * @param idx
	 *            the index position, within the array, of the element to
	 *            replace
	 * @param newElem
	 *            This is the new element. Overwrites the old.
	 */
	public void setElementAt(int idx, Object newElem) {
		data[idx] = newElem;
	}

    /**
	 * Adds the element specified to the LooptArrayList, only if the specified
	 * element isn't already in the ArrayList.
	 *
	 * @param newElem
	 *            the Object to add.
	 */
	public void addUniqueElement(Object newElem) {
		// indexOfElement already returns -1 for null, so the null check is what keeps null out.
		if(indexOfElement(newElem) == -1 && newElem != null) {
			addElement(newElem);
		}
	}

	/**
	 * Inserts an element before another element in the array.
	 *
	 * @param newElem
	 *            The element to insert into the array
	 * @param index
	 *            index to place the element before.
	 *
	 */
	public void insertElementBefore(Object newElem, int index) {
		// ensure that we will have the space.
		ensureCapacity(size + 1);

		// this looks a little confusing at first, but we insert before
		// the index passed in. We copy our data to the right for easy indexing
		// Now, lets assume that our elements go from 1 to 7

		// data:  1  2  3  4  5  6  7
		// case 1, insert before 3
		//         ||  ^  ^  ^
		//			\  |  |  |
		//  	 	 \ |  |  |
		// data:  1  2  2  3  4  5  6  7
		// now assign data elem 3 to our new element
		// data:  1  2  a  3  4  5  6  7

		//  move all elements after index to right one
		System.arraycopy(
			data,
			index,
			data,
			index + 1,
			size - index
			);
		// put our new element at index
		data[index] = newElem;

		// increment the size of the array
		++size;
	}

	/**
	 * Appends the specified list of elems to the end of this vector.
	 * @param list the list of elements to add.
	 */
	public void addElements(Object[] list) {
		// In sorted mode capacity is reserved for every element even though duplicates are
		// skipped.
		ensureCapacity(size + list.length);

		if(sortComparator == null) {
			// Unordered appends keep duplicates and any null entries in list.
			System.arraycopy(list, 0, data, size, list.length);
			// update the size to the new array size
			size += list.length;
		} else {
			for(int i = 0; i < list.length; ++i) {
				int index = binarySearch(list[i]);
				if(index < 0) {
					// Converts -(insertion_point + 1) back, e.g. -3 gives insertion point 2.
					insertElementBefore(list[i], (index * -1) - 1);
				}
			}
		}
	}

	/**
	 * Adds all of the elements from otherList into this LooptArrayList.
	 *
	 * @param otherList to get the elements from.
	 */
	public void addElements(LooptArrayList otherList) {
		ensureCapacity(size + otherList.size());

		if(sortComparator == null) {
			// Copies only the first otherList.size slots, not otherList's spare capacity.
			System.arraycopy(otherList.data, 0, data, size, otherList.size);
			// update the size to the new array size
			size += otherList.size;
		} else {
			// Each insert is done one at a time so later binary searches see earlier insertions
			// and skip duplicates.
			for(int i = 0; i < otherList.size; ++i) {
				int index = binarySearch(otherList.elementAt(i));
				if(index < 0) {
					insertElementBefore(otherList.elementAt(i), (index * -1) - 1);
				}
			}
		}
	}

	/**
	 * Adds an element to the end of the Vector, or at its sorted position
	 * if an ordering comparator is set.
	 *
	 * @param newElem
	 *            This is the item you want to add.
	 */
	public void addElement(Object newElem) {
		if (newElem == null) {
			throw new IllegalArgumentException("Can not add null element!");
		}

		if(sortComparator == null) {
			// ensure that we will have the space.
			ensureCapacity(size + 1);
			data[size] = newElem;
			++size;
		} else {
			int index = binarySearch(newElem);
			if(index < 0) {
				// An element comparing equal to an existing one is silently dropped.
				insertElementBefore(newElem, (index * -1) - 1);
			}
		}
	}

	 /**
     * Ensures that the LooptArrayList can hold at least numElems
     * number of elements.
     */
	public void ensureCapacity(int numElems) {
		if (numElems > data.length) {
			// Grows by at least GROWTH_INCREMENT, e.g. capacity 5 needing 6 becomes 25, while a
			// request for 40 gets exactly 40.
			growArray(Math.max(numElems, data.length + GROWTH_INCREMENT));
		}
	}

	/**
     * Grows the internal array to numElem slots. This will reallocate the data[]
     * array.
     */
	private final void growArray(int numElem) {
		Object[] oldData = data;
		data = new Object[numElem];
		// Only the first size slots are copied; the rest stay null.
		System.arraycopy(oldData, 0, data, 0, size);
	}

	 /**
     * Sorts the elements using the supplied comparison and a custom
     * swapper for the data of the list.
     *
     * @param cmp Comparator implementation to compare the data elements.
     * @param swapProvider The object used to perform the data swaps required in
     * the sorting process.
     */
	public void sort(IComparator cmp, ISwapProvider swapProvider) {
		// Only the first size slots are passed, and the stored ordering comparator is left
		// unchanged.
		QuickSort.instance.sort(data, size, cmp, swapProvider);
	}

	 /**
     * Get the capacity of the internal array.
     */
	public int getCapacity() {
		return data.length;
	}

	/**
     * Will dump array data into supplied array for blind copy
     * If objArray is larger than the number of elements then the unused
	 * positions will be overwritten with garbage data. It is recommended
	 * to only use this with array copies with an exact number of elements.
     */
	public void copyInto(Object[] objArray, int listStart, int numElem) {
		// numElem is clipped to the target length, but listStart plus that count is not checked
		// against size, so slots past size copy as null.
		int numElemToCopy = Math.min(objArray.length, numElem);
		System.arraycopy(data, listStart, objArray, 0, numElemToCopy);
	}

	/**
     * Will dump array data into supplied array for blind copy
     * If objArray is larger than the number of elements then the unused
	 * positions will be overwritten with garbage data. It is recommended
	 * to only use this with array copies with an exact number of elements.
     */
	public void copyInto(Object[] objArray) {
		copyInto(objArray, 0, objArray.length);
	}

	/**
	 * Returns the number of data items in the Vector.
	 *
	 * @return Number of items in the vector.
	 */
	public int size() {
		return size;
	}

	 /**
     * Shuffle the ArrayList elements.
     */
	public void shuffle() {
		Random rd = new Random();
		// Fisher-Yates shuffle: each pass swaps slot n-1 with a random slot in [0, n-1], giving
		// each permutation equal odds.
		for(int n = size; n > 0; ) {
			int k = rd.nextInt(n);
			--n;
			Object tmp = data[n];
			data[n] = data[k];
			data[k] = tmp;
		}
	}

	/**
	 * Returns a copy of the elements of this list as an array.
	 * @return Object[]
	 */
	public Object[] asArray() {
		// The result is sized to size, not capacity, so no trailing null slots appear.
		Object[] toReturn = new Object[size];
		for(int i = 0; i < size; ++i) {
			toReturn[i] = data[i];
		}
		return toReturn;
	}
}
