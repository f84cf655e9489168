package app.remote;

import android.os.Environment;

import java.io.File;

class StorageUtils {
	
	private static boolean readable = false;
	private static boolean writable = false;

	/**
	 * Checks the state again on every call, because storage can be mounted or removed at any time;
	 * readable and writable are only the result of that last check.
	 */
	static boolean isExternalStorageWritable() {
		updateStorageState();
	    if (readable && writable) {
	        return true;
	    }
	    return false;
	}

	private static void updateStorageState() {
		String state = Environment.getExternalStorageState();
	    switch (state) {
			case Environment.MEDIA_MOUNTED:
				// We can read and write the media
				readable = true;
				writable = true;
				break;
			case Environment.MEDIA_MOUNTED_READ_ONLY:
				// We can only read the media
				readable = true;
				writable = false;
				break;
			default:
				// Something else is going on or we don't have media (e.g. it's being removed at the moment)
				readable = false;
				writable = false;
				break;
		} 
	}

	static File getExternalStorageDir() {
		return Environment.getExternalStorageDirectory();
	}
	
}
