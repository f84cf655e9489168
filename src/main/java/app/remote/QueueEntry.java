package app.remote;

/**
 * A player that can play playlists, from one "name,int,long" entry of R.array.playlist_players:
 * its name, the lowest API level it runs on (-1 when it cannot play playlists) and the time in ms
 * before a track's end within which its playback counts as finished.
 */
class QueueEntry {

	private final String name;
	private final int priority;
	private final long finishThresholdMs;

	QueueEntry(String name, int priority, long finishThresholdMs) {
		this.name = name;
		this.priority = priority;
		this.finishThresholdMs = finishThresholdMs;
	}

	String getName() {
		return name;
	}

	int getPriority() {
		return priority;
	}

	long getFinishThresholdMs() {
		return finishThresholdMs;
	}
}
