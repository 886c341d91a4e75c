/*
 * Holds a list of friends' check-ins, a journal list built from it, and a last fetch time set by
 * callers. populateJournalData turns each check-in into a JournalEntry, with its comments as
 * JournalComment objects, and appends it to the journal list. It does not clear the list first, so
 * clearFBJournalList must run before a repeat call or the entries will be duplicated.
 */
package com.facebook.data;

import com.syleren.data.QualifiedCoordinate;
import com.syleren.data.journal.JournalComment;
import com.syleren.data.journal.JournalEntry;
import com.syleren.util.LooptArrayList;

import java.util.ArrayList;
import java.util.Iterator;

public class FBFriendsCheckinsWrapper {
	long lastFetchTime = 0;
	ArrayList<FBCheckin> fbFriendCheckin = new ArrayList<FBCheckin>();
	LooptArrayList fbJournalList = new LooptArrayList();

	public long getLastFetchTime() {
		return lastFetchTime;
	}
	public void setLastFetchTime(long lastFetchTime) {
		this.lastFetchTime = lastFetchTime;
	}
	public ArrayList<FBCheckin> getFbFriendCheckin() {
		return fbFriendCheckin;
	}
	public void setFbFriendCheckin(ArrayList<FBCheckin> list) {
		fbFriendCheckin = list;
	}
	public LooptArrayList getFbJournalList() {
		return fbJournalList;
	}
	public void clearFBJournalList(){
		fbJournalList.removeAllElements();
	}
	public void addJournalEntry(JournalEntry journalEntry) {
		if(journalEntry != null){
			fbJournalList.addElement(journalEntry);
		}		
	}
	public void populateJournalData(){
		Iterator<FBCheckin> friendCheckin = fbFriendCheckin.iterator();
		while(friendCheckin.hasNext()){
			FBCheckin fbCheckin = friendCheckin.next();
			// Any exception while converting a check-in skips just that check-in and moves on to
			// the next one. Examples are a missing author or place, or an id that is not numeric.
			try{
			JournalEntry newEntry = new JournalEntry();
			newEntry.FBjournalId = Long.parseLong(fbCheckin.id);
			newEntry.FBFriendID = Long.parseLong(fbCheckin.from.id);
			newEntry.FBUserName = fbCheckin.from.name;
			// Reads the raw field, so a check-in without a message gives empty text rather than
			// getMessage's default.
			newEntry.text = fbCheckin.message;
			newEntry.locationDescription = fbCheckin.place.name;
			// Coordinates are multiplied by 100000 and truncated toward zero, so 37.123456 becomes
			// 3712345.
			newEntry.coordinates = new QualifiedCoordinate((int)(fbCheckin.place.location.latitude*100000),(int)(fbCheckin.place.location.longitude*100000),0);
			newEntry.timestamp = fbCheckin.createTimeInMills;
			if(fbCheckin.comments != null && fbCheckin.comments.length > 0){
				newEntry.comments = new JournalComment[fbCheckin.comments.length];
				for(int i = 0; i < fbCheckin.comments.length; i++){
					JournalComment newComment = new JournalComment();
					newComment.FBPostId = fbCheckin.comments[i].id;
					newComment.comment = fbCheckin.comments[i].message;
					newComment.timestamp = fbCheckin.comments[i].createTimeInMilliseconds;
					newComment.FBUsername = fbCheckin.comments[i].from.name;
					newComment.FBAuthorId = Long.parseLong(fbCheckin.comments[i].from.id);
					newEntry.comments[i] = newComment;
				}
			}else{
				// An empty array, not null, marks a check-in that has no comments.
				newEntry.comments = new JournalComment[0];
			}
			// Stores the same array reference as the check-in; it is null when the check-in had no
			// tags.
			newEntry.taggedFBFriends = fbCheckin.tags;
			this.addJournalEntry(newEntry);
			}catch(Exception ex){
				
			}
		}
	}
	
}
