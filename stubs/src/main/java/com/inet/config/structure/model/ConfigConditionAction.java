/* Stand-in for the host server's API, which can't be had here. */
package com.inet.config.structure.model;

/** A condition of a validation. */
public class ConfigConditionAction {
}
