/* Stand-in for the host server's API, which can't be had here. */
package com.inet.field;

/** One value of a select box. */
public class SelectOption {
}
