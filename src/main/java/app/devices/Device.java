package app.devices;

import java.io.Serializable;

/**
 * A device affected by a ticket: its id and name, passed between screens.
 */
public class Device implements Serializable {
    private final String id, name;

    public Device(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
