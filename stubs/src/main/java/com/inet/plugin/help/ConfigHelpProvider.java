/* Stand-in for the host server's API, which can't be had here. */
package com.inet.plugin.help;

import com.inet.permissions.Permission;

/** A help topic of the configuration. */
public class ConfigHelpProvider {

    private final String topic;

    private final int id;

    private final Permission permission;

    /**
     * @param topic the help topic
     * @param id the id of the help page
     * @param permission the permission needed to read it
     */
    public ConfigHelpProvider( String topic, int id, Permission permission ) {
        this.topic = topic;
        this.id = id;
        this.permission = permission;
    }

    @Override
    public String toString() {
        return topic + " #" + id + " (" + permission + ")";
    }
}
