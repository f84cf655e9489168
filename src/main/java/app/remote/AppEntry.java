package app.remote;

import java.util.Locale;

/**
 * An app entry sorted and compared by name, then title, both without case; priority takes no part
 * in ordering or equality.
 */
class AppEntry implements Comparable {
	
	private final String name;
	private final String title;
	private final int priority;

	@Override
	public int compareTo(Object other) {
			AppEntry myOther = (AppEntry)other;
			return this.compareEntries(myOther);
	}

	AppEntry(String appName, String packageTitle, int priority) {
		this.name = appName;
		this.title = packageTitle;
		this.priority = priority;
	}

	String getName() {
		return name;
	}

	String getTitle() {
		return title;
	}
	
	int getPriority() {
		return priority;
	}
	
	public int compareEntries (AppEntry other) {
        if (this == other) {
            return 0;
        }
		int compare = 0;
		// Both names and titles must be non-null here, or compareToIgnoreCase throws.
		compare = this.name.compareToIgnoreCase(other.getName());
		if (compare != 0) return compare;
		compare = this.title.compareToIgnoreCase(other.getTitle());
		if (compare != 0) return compare;		
		return 0;
	}
	
	//equal when name and title match, ignoring case
	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
        if ((other == null) || (!(other instanceof AppEntry))) {
			return false;
		}
		AppEntry myOther = (AppEntry)other;
		// A null name or title makes the entry unequal to every other object but itself.
		return ((name != null) && (name.equalsIgnoreCase(myOther.getName()))) && ((title != null) && (title.equalsIgnoreCase(myOther.getTitle())));
	}
	
	@Override
	public int hashCode() {
		int hash = 1;
		// The hash ignores case as equals does, so "App" and "app" hash alike.
		hash = hash*37 + ((name != null) ? name.toLowerCase(Locale.ROOT).hashCode() : 0);
		hash = hash*37 + ((title != null) ? title.toLowerCase(Locale.ROOT).hashCode() : 0);
		return hash;
	}
	
}
