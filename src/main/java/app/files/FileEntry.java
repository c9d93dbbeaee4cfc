/*
 * Describes one file or directory, and orders entries so that directories come before files and
 * names within each group compare without regard to case.
 */
package app.files;

import java.util.Locale;

public class FileEntry implements Comparable<FileEntry> {
	private String name;
	private boolean hidden;
	private boolean directory;
	private String path;
	private long size;
	
	@Override
	public int compareTo(FileEntry another) {
		if ((another.isDirectory() && isDirectory()) || (!another.isDirectory() && !isDirectory())) {
			// Both are directories or both are files, so the lowercased names decide: "alpha"
			// sorts before "Zeta", although 'Z' comes before 'a' in plain string order.
			return name.toLowerCase().compareTo(another.getName().toLowerCase(Locale.getDefault()));
		} else if (another.isDirectory() && !isDirectory()) {
			// This entry is a file and the other is a directory, so this one sorts after it; the
			// else branch handles the reverse case.
			return 1;
		} else {
			return -1;
		}
	}
	
	public String getName() {
		return name;
	}
	
	public String getPath() {
		return path;
	}
	
	public long getSize() {
		return size;
	}
	
	public boolean isDirectory() {
		return directory;
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
