package v4;

/**
 * One row of the module chooser: the module's title, three label/value pairs, its glyph in the
 * icon font and its colour resource.
 */
public class ModuleItem {
    final String title;
    final String[] labels;
    final String[] values;
    final String icon;
    final int color;

    public ModuleItem(String title, String label1, String label2, String label3, String value1, String value2,
                      String value3, String icon, int color) {
        this.title = title;
        this.labels = new String[]{label1, label2, label3};
        this.values = new String[]{value1, value2, value3};
        this.icon = icon;
        this.color = color;
    }
}
