/*
 * Reports whether an su binary exists in any of a fixed list of system directories, checking each
 * candidate path with File.exists and returning true if at least one is present. Matching
 * directories are collected in a local list, and progress messages go through log, which produces
 * no output.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RootDetector {

	private static String logTag = "GreeReward";

	public static boolean rooted = false;

	public static void log(String logContent) {
		if (logContent != null) {
			logContent.equals("");
		}
	}

	// Looks for an su binary in common system locations.
	public static boolean isRooted() {
		List<String> foundPaths = new ArrayList<String>();
		log("Checking for " + "su");
		log("Trying second method");
		log("Checking for " + "su");
		String[] filePathsToCheck = { "/sbin/", "/system/bin/", "/system/xbin/", "/system/sbin",
			"/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/", "/data/local/xbin/", "/data/local/bin/", "/vendor/bin" };
		boolean found = false;
		// Every one of the ten directories is checked even after a match is found.
		for (String path : filePathsToCheck) {
			String completePath = path + "su";
			File f = new File(completePath);
			boolean fileExists = f.exists();
			if (fileExists) {
				log("su was found here: " + path);
				foundPaths.add(path);
				found = true;
			} else {
				log("su was NOT found here: " + path);
			}
		}

		Collections.reverse(foundPaths);
		return found;
	}
}
