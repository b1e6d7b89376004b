/* Stand-in for the casting SDK (com.eshare.api), which can't be had here: its types as the app calls them. */
package com.eshare.api.bean;

/** A box on the network: its shown name and its address. */
public class Device {
    private final String name;
    private final String ipAddress;

    public Device(String name, String ipAddress) {
        this.name = name;
        this.ipAddress = ipAddress;
    }

    public String getName() {
        return name;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    @Override
    public String toString() {
        return "Device{name=" + name + ", ipAddress=" + ipAddress + "}";
    }
}
