/* Stand-in for the host server's API, which can't be had here. */
package com.inet.plugin;

/** A plug-in, as the host server loads it. */
public interface ServerPlugin {
    void registerHelp( HelpProviderContainer container );

    void registerExtension( ServerPluginManager manager );

    void init( ServerPluginManager manager );

    void reset();

    void restart();
}
