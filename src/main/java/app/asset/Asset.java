package app.asset;

/**
 * Every field starts as null and setters accept anything. Code that reads a name or serial number
 * must allow for null unless it was set.
 */
public class Asset {

    private String name;
    private String tag;
    private String location;
    private String category;
    private String status;
    private String serialNumber;

    public String getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public String getTag() {
        return tag;
    }

    public String getStatus() {
        return status;
    }

    public String getLocation() {
        return location;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
