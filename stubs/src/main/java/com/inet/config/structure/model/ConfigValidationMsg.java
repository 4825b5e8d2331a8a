/* Stand-in for the host server's API, which can't be had here. */
package com.inet.config.structure.model;

/** A message of a validation or an action. */
public class ConfigValidationMsg {
}
