/*
 * Mutable holder for a position, a total, three directories that start at /mnt, and a list of file
 * names.
 */
package app.files;

import java.io.File;

public class FileSelection {
	public int position = 0;
	public int total = 0;
	public File mountPoint = new File("/mnt");
	public File sourceDir = new File("/mnt");
	public File targetDir = new File("/mnt");
	public String[] fileNames = null;
}
