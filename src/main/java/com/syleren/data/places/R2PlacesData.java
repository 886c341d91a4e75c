/*
 * Holds one places query's what and where terms, its result groups, and how many popular and
 * nearby rows are currently shown.
 */
package com.syleren.data.places;

/**
 * <p>
 * Holds the results of a places query: popular, nearby and private places
 * and suggested search locations.
 * </p>
 *
 */
public class R2PlacesData {
	/**
	 * Both visible counts start at this step of 3, while Private and SuggestedLocations have no
	 * such counter.
	 */
	public static final int VISIBLE_ROWS_STEP_SIZE = 3;

	public String queryWhat;
	public String queryWhere;

	public R2PlaceItem[] Popular;
		
	public R2PlaceItem[] Nearby;
	public R1SearchLocation[] SuggestedLocations; // Search suggestions
	public R2PlaceItem[] Private;
	
	public int popularVisible;
	public int nearbyVisible;
	
	public R2PlacesData(String queryWhat, String queryWhere,
			R2PlaceItem[] popular, R2PlaceItem[] nearby,
			R1SearchLocation[] suggestedLocations, R2PlaceItem[] aPrivate) {
		// The arrays are kept by reference exactly as passed, so a null group is stored as null.
		this.Popular = popular;
		this.Nearby = nearby;
		this.SuggestedLocations = suggestedLocations;
		this.Private = aPrivate;
		this.queryWhat = queryWhat;
		this.queryWhere = queryWhere;
		this.popularVisible = R2PlacesData.VISIBLE_ROWS_STEP_SIZE;
		this.nearbyVisible = R2PlacesData.VISIBLE_ROWS_STEP_SIZE;
	}

}
