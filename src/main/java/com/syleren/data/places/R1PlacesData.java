/*
 * Holds one places search result: the popular, nearby and suggested lists with the query text. It
 * also counts how many popular and nearby rows to show, and both counts start at
 * VISIBLE_ROWS_STEP_SIZE, which is 3.
 */
package com.syleren.data.places;

public class R1PlacesData {

    public static final int VISIBLE_ROWS_STEP_SIZE = 3;
    
    public R1PlaceItem[] Popular;
    public R1PlaceItem[] Nearby;
    public R1SearchLocation[] SuggestedLocations;
    public String queryWhat;
    public int popularVisible;
    public int nearbyVisible;
    
    public R1PlacesData(String queryWhat, R1PlaceItem[] Popular, R1PlaceItem[] Nearby, R1SearchLocation[] SuggestedLocations) {
    	this.Popular = Popular;
        this.Nearby = Nearby;
        this.SuggestedLocations = SuggestedLocations;
        this.queryWhat = queryWhat;
        this.popularVisible = R1PlacesData.VISIBLE_ROWS_STEP_SIZE;
        this.nearbyVisible = R1PlacesData.VISIBLE_ROWS_STEP_SIZE;
    }
    
}
