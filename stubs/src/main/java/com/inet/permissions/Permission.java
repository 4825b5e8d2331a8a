/* Stand-in for the host server's API, which can't be had here. */
package com.inet.permissions;

/** The permissions of the host server. */
public enum Permission {
    CONFIGURATION
}
