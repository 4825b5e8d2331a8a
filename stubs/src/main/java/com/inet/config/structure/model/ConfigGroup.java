/* Stand-in for the host server's API, which can't be had here. */
package com.inet.config.structure.model;

/** A group of categories of the settings page. */
public class ConfigGroup {
}
