/*
 * Holds the details of one advertised device, set once through the constructor and read through
 * getters, with no setters.
 */
package com.dalbetor.virtuespire.device;

public class DeviceInfo {
    private int code;
    private String version;
    private int level;
    private String subtitle;
    private String name;
    private String address;
    private boolean connectable;

    /**
     * The range argument is stored as code and serialNo as subtitle, so they come back through
     * getCode and getSubtitle.
     */
    public DeviceInfo(String version, String name, int range, int level, String serialNo, String address, boolean connectable) {
        this.version = version;
        this.name = name;
        this.code = range;
        this.level = level;
        this.subtitle = serialNo;
        this.address = address;
        this.connectable = connectable;
    }

    /**
     * Joins name and version, e.g. name "Pod" and version "1.2" give "Pod v1.2"; a null part
     * prints as "null".
     */
    public String getDisplayName() {
        return name + " " + "v" + version;
    }

    public int getCode() {
        return code;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getLevel() {
        return level;
    }

    public String getAddress() {
        return address;
    }

    public String getVersion() {
        return version;
    }

    public boolean isConnectable() {
        return connectable;
    }
}
