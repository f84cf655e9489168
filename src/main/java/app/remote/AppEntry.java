package app.remote;

import java.util.Locale;

/**
 * An app entry sorted and compared by name, then artist, both without case; source takes no part
 * in ordering or equality.
 */
class AppEntry implements Comparable {
	
	private final String name;
	private final String artist;
	private final int source;

	@Override
	public int compareTo(Object other) {
			return this.compareEntries((AppEntry)other);
	}

	AppEntry(String name, String artist, int source) {
		this.name = name;
		this.artist = artist;
		this.source = source;
	}

	String getName() {
		return name;
	}

	String getArtist() {
		return artist;
	}
	
	int getSource() {
		return source;
	}
	
	public int compareEntries (AppEntry other) {
        if (this == other) {
            return 0;
        }
		int compare = 0;
		// Both names and artists must be non-null here, or compareToIgnoreCase throws.
		compare = this.name.compareToIgnoreCase(other.getName());
		if (compare != 0) return compare;
		compare = this.artist.compareToIgnoreCase(other.getArtist());
		if (compare != 0) return compare;		
		return 0;
	}
	
	//equal when name and artist match, ignoring case
	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
        if ((other == null) || (!(other instanceof AppEntry))) {
			return false;
		}
		AppEntry myOther = (AppEntry)other;
		// A null name or artist makes the entry unequal to every other object but itself.
		return ((name != null) && (name.equalsIgnoreCase(myOther.getName()))) && ((artist != null) && (artist.equalsIgnoreCase(myOther.getArtist())));
	}
	
	@Override
	public int hashCode() {
		int hash = 1;
		// The hash ignores case as equals does, so "App" and "app" hash alike.
		hash = hash*37 + ((name != null) ? name.toLowerCase(Locale.ROOT).hashCode() : 0);
		hash = hash*37 + ((artist != null) ? artist.toLowerCase(Locale.ROOT).hashCode() : 0);
		return hash;
	}
	
}
