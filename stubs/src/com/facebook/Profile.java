// Stand-in for the Facebook SDK's Profile: the signed-in account's names; null when nobody is signed in.
package com.facebook;

/**
 * This stub only keeps the current profile in memory, while the Facebook SDK also caches it and
 * tells profile trackers.
 */
public class Profile {
	private static Profile current;

	private final String id;
	private final String firstName;
	private final String middleName;
	private final String lastName;
	private final String name;

	public Profile(String id, String firstName, String middleName, String lastName, String name) {
		this.id = id;
		this.firstName = firstName;
		this.middleName = middleName;
		this.lastName = lastName;
		this.name = name;
	}

	public static Profile getCurrentProfile() {
		return current;
	}

	public static void setCurrentProfile(Profile profile) {
		current = profile;
	}

	public String getId() {
		return id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getName() {
		return name;
	}
}
