package app.symevio;

/**
 * One row of Symevio's lists: a software kit that can be installed; the adapter may rewrite category and status for display.
 */
public class InstallItem {
	String name, version, category, status, extra;

	public InstallItem(String name, String version, String category, String status, String extra) {
		this.name = name;
		this.version = version;
		this.category = category;
		this.status = status;
		this.extra = extra;
	}
}
