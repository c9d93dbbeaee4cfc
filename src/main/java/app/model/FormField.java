/*
 * Holds one form field's server-supplied strings unchanged, with getters for most of them; unique
 * and order have no getter, and order is used only by toString.
 */
package app.model;

import java.util.ArrayList;

/** One field of an event's registration form, as the server describes it. */
public class FormField {
    private final String id, type, unique, label, info, required, order;
    private final ArrayList<String> options;

    public FormField(String id, String type, String unique, String label, String info, String required, String order, ArrayList<String> options) {
        this.id = id;
        this.type = type;
        this.unique = unique;
        this.label = label;
        this.info = info;
        this.required = required;
        this.order = order;
        // The options list is stored by reference, so later changes the caller makes to it show
        // through getOptions.
        this.options = options;
    }

    public String getId() { return id; }
    public String getType() { return type; }
    public String getLabel() { return label; }
    public String getInfo() { return info; }
    public String getRequired() { return required; }
    public ArrayList<String> getOptions() { return options; }

    @Override
    public String toString() {
        // For order "3", label "Email" and type "text" this gives "3. Email (text)".
        return order + ". " + label + " (" + type + ")";
    }
}
