/*
 * Holds the fields of one device row, set in the constructor and exposed by getters. getName and
 * getEquipment return the same field, and so do getUser and getLoggedUser.
 */
package app.devices2;

import org.json.JSONObject;

/**
 * One row of the devices list, as DevicesFragment reads it from getDevicesData; the name is the
 * equipment and the user the logged user.
 */
public class DeviceItem {
    /**
     * Every field is text, including lastCommunication, which is stored as given and not parsed.
     */
    private String id, icon, equipment, loggedUser, group, others, type, lastCommunication, agentType;
    /**
     * Keeps the JSON object passed in, and no getter here returns it.
     */
    private JSONObject raw;

    /**
     * raw comes before agentType among the arguments, the reverse of their order in the field
     * list, so callers must mind the last two positions.
     */
    public DeviceItem(String id, String icon, String equipment, String loggedUser, String group, String others,
                      String type, String lastCommunication, JSONObject raw, String agentType) {
        this.id = id;
        this.icon = icon;
        this.equipment = equipment;
        this.loggedUser = loggedUser;
        this.group = group;
        this.others = others;
        this.type = type;
        this.lastCommunication = lastCommunication;
        this.raw = raw;
        this.agentType = agentType;
    }

    public String getId() { return id; }
    public String getName() { return equipment; }
    public String getUser() { return loggedUser; }
    public String getEquipment() { return equipment; }
    public String getLoggedUser() { return loggedUser; }
    public String getGroup() { return group; }
    public String getOthers() { return others; }
    public String getType() { return type; }
    public String getLastCommunication() { return lastCommunication; }
    public String getAgentType() { return agentType; }
}
