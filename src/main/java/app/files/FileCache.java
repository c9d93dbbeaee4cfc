/*
 * Holds one process-wide map from path to FileEntry in a static field, so every caller shares the
 * same entries. Adding an entry whose path is already present replaces the old entry.
 */
package app.files;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class FileCache {
	private static HashMap<String,FileEntry> entries = new HashMap<String,FileEntry>();
	
	public static void addEntry(FileEntry fe) {
		entries.put(fe.getPath(), fe);
	}
	
	/**
	 * Drops all earlier entries by swapping in a new map, which leaves fe as the only entry.
	 */
	public static void replaceAll(FileEntry fe) {
		entries = new HashMap<String,FileEntry>();
		entries.put(fe.getPath(), fe);
	}

	public static void clear() {
		entries = new HashMap<String,FileEntry>();
	}
	
	public static int size() {
		return entries.size();
	}
	
	/**
	 * Copies the paths into a new array in HashMap iteration order, which is unspecified.
	 */
	public static String[] keys() {
		Set<String> keys = entries.keySet();
		String[] rtn = new String[keys.size()];
		Iterator<String> iterator = keys.iterator();
		int i = 0;
		while (iterator.hasNext()) {
			rtn[i] = iterator.next();
			i++;
		}
		return rtn;
	}
	
	public static boolean contains(String path) {
		return entries.containsKey(path);
	}
	
	public static void remove(String path) {
		entries.remove(path);
	}
}
