/* Stand-in for the host server's API, which can't be had here. */
package com.inet.lib.ui;

/** A request of the settings page for select values. */
public class SelectOptionsRequest {
}
