package app.symevio;

/**
 * One row of Symevio's lists: an application that can be uninstalled; the adapter may rewrite category and status for display.
 */
public class UninstallInfo {
	String name, version, category, status, extra;

	public UninstallInfo(String name, String version, String category, String status, String extra) {
		this.name = name;
		this.version = version;
		this.category = category;
		this.status = status;
		this.extra = extra;
	}
}
