package com.syleren.data;

/**
 * A person suggested as a new friend, with the friends the user already shares with that person.
 * GetFriendRecommendation fills it from the wire: the constructor takes the id and names, and
 * pictureID and friendsInCommon are set afterwards.
 */
public class FriendRecommendation {

	public Guid id;
	public Guid pictureID;
	public Guid[] friendsInCommon;
	public String firstName;
	public String lastName;

	public FriendRecommendation(Guid id, String firstName, String lastName) {
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
	}

	/**
	 * First and last name separated by one space, as LptFriend shows a name.
	 */
	public String getDisplayName() {
		return new StringBuffer(firstName)
						.append(' ')
						.append(lastName)
						.toString();
	}
}
