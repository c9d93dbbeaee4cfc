package model;

import org.json.JSONArray;

/**
 * An item of a picker list: its id, its name and the items below it (a company's offices, a
 * category's subcategories, a subcategory's operations), and whether it is the chosen one.
 */
public class Company {
    private final String id;
    private final String name;
    private final JSONArray children;
    private boolean selected;

    public Company(String id, String name, JSONArray children) {
        this.id = id;
        this.name = name;
        this.children = children;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public JSONArray getChildren() {
        return children;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
