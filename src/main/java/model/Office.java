package model;

/** An office of a company, with its place. */
public class Office {
    private final String id;
    private final String name;
    private final double latitude;
    private final double longitude;

    public Office(String id, String name, double latitude, double longitude) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
