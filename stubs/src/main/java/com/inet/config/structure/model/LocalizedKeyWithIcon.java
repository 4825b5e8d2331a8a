/* Stand-in for the host server's API, which can't be had here. */
package com.inet.config.structure.model;

/** A value with its label and icon. */
public class LocalizedKeyWithIcon extends LocalizedKey {

    private final String icon;

    /**
     * @param key the value
     * @param label the label
     * @param icon the URL of the icon, relative to the server
     */
    public LocalizedKeyWithIcon( String key, String label, String icon ) {
        super( key, label );
        this.icon = icon;
    }

    /**
     * @return the URL of the icon, relative to the server
     */
    public String getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return super.toString() + " icon " + icon;
    }
}
