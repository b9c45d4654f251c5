/*
 * Stand-in for the Mac OS X host's com.apple.mrj.MRJFileUtils, which exists only on a Mac:
 * findFolder gives the folder under the user's home, made when missing, and openURL prints the
 * address that it would open.
 */
package com.apple.mrj;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MRJFileUtils {
	public static final String kPreferencesFolderType = "Library/Preferences";

	public static File findFolder(String folderType) throws FileNotFoundException {
		File folder = new File(System.getProperty("user.home"), folderType);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new FileNotFoundException(folder.getPath());
		}
		return folder;
	}

	public static void openURL(String url) throws IOException {
		System.out.println("openURL " + url);
	}
}
