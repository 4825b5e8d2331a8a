/* Stand-in for the host server's API, which can't be had here. */
package com.inet.plugin;

import com.inet.plugin.help.ConfigHelpProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps the help providers that plug-ins register, with their groups. */
public class HelpProviderContainer {

    private final Map<ConfigHelpProvider, List<String>> providers = new LinkedHashMap<>();

    /**
     * Adds a help provider.
     * @param provider the provider
     * @param groups the help groups it belongs to
     */
    public void add( ConfigHelpProvider provider, String... groups ) {
        providers.computeIfAbsent( provider, p -> new ArrayList<>() ).addAll( Arrays.asList( groups ) );
    }

    /**
     * @return the providers with their groups
     */
    public Map<ConfigHelpProvider, List<String>> getProviders() {
        return providers;
    }
}
