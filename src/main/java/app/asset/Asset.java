package app.asset;

/**
 * Every field starts as null and setters accept anything. Code that reads an equipment or user
 * must allow for null unless it was set.
 */
public class Asset {

    private String equipment;
    private String id;
    private String loggedUser;
    private String lastAccess;
    private String alerts;
    private String user;

    public String getLastAccess() {
        return lastAccess;
    }

    public String getEquipment() {
        return equipment;
    }

    public String getId() {
        return id;
    }

    public String getAlerts() {
        return alerts;
    }

    public String getLoggedUser() {
        return loggedUser;
    }

    public String getUser() {
        return user;
    }

    public void setLastAccess(String lastAccess) {
        this.lastAccess = lastAccess;
    }

    public void setEquipment(String equipment) {
        this.equipment = equipment;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAlerts(String alerts) {
        this.alerts = alerts;
    }

    public void setLoggedUser(String loggedUser) {
        this.loggedUser = loggedUser;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
