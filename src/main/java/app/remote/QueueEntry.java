package app.remote;

/**
 * A player that can play playlists, from one "name,int,long" entry of R.array.playlist_players:
 * its name, the lowest API level it runs on (-1 when it cannot play playlists) and the time in ms
 * before a track's end within which its playback counts as finished.
 */
class QueueEntry {

	private final String name;
	private final int minApiLevel;
	private final long finishThresholdMs;

	QueueEntry(String name, int minApiLevel, long finishThresholdMs) {
		this.name = name;
		this.minApiLevel = minApiLevel;
		this.finishThresholdMs = finishThresholdMs;
	}

	String getName() {
		return name;
	}

	int getMinApiLevel() {
		return minApiLevel;
	}

	long getFinishThresholdMs() {
		return finishThresholdMs;
	}
}
