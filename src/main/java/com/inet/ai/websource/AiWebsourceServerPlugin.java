/*
 * Declares the plugin's configuration keys and registers its extensions with the server plugin
 * manager: a configuration structure provider, status select options and an AI information source.
 * Crawling itself starts from init, which loads the crawler class. Its static setup reads these
 * keys to schedule recurring crawls.
 */
package com.inet.ai.websource;

import com.inet.ai.websource.index.WebsourceInformationSource;
import com.inet.ai.websource.scanner.WebsourceCrawler;
import com.inet.ai.websource.structure.WebsourceStatusOptions;
import com.inet.ai.websource.structure.WebsourceStructureProvider;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.lib.ui.UISelectOptions;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.api.AIInformationSource;
import com.inet.plugin.help.ConfigHelpProvider;

import javax.annotation.Nonnull;

/**
 * Main plugin class for the sheduled indexing of configurable web pages.
 */
@PluginInfo(id = AiWebsourceServerPlugin.PLUGIN_ID, version = "26.10.216", dependencies="ai;htmlengine", group = "communication",
        icon="com/inet/ai/websource/structure/websource_48.svg")
public class AiWebsourceServerPlugin  implements ServerPlugin {

    /**
     * The id is also the prefix for the interval, start time and level keys, giving for example
     * "ai.websource.interval". The websource list key "ai.websources" is built without it.
     */
    public static final String PLUGIN_ID = "ai.websource";

    public static final I18nMessages MSG = new I18nMessages("com.inet.ai.websource.structure.i18n.ConfigStructure", AiWebsourceServerPlugin.class);

    /**
     * Configuration key for the list of websources.
     */
    @Nonnull
    public static final ConfigKey AI_WEBSOURCES = new ConfigKey("ai.websources", "[]", Websources.class);

    /**
     * Configuration key for the crawl interval in minutes.
     */
    @Nonnull
    public static final ConfigKey CRAWL_INTERVAL_MINUTES = new ConfigKey(PLUGIN_ID+".interval", "1440", Integer.class);  // 1440 =^ 24h

    /**
     * Configuration key for the crawl start time, hh:mm (e.g. "03:30").
     */
    @Nonnull
    public static final ConfigKey CRAWL_START_TIME = new ConfigKey(PLUGIN_ID+".starttime", "3:33", String.class);

    /**
     * Configuration key for the link level.
     */
    @Nonnull
    public static final ConfigKey CRAWL_LEVEL = new ConfigKey(PLUGIN_ID+".level", "10", Integer.class);


    @Override
    public void registerHelp( @Nonnull HelpProviderContainer providerManager ) {
        ConfigHelpProvider provider = new ConfigHelpProvider( "configuration", 9549, Permission.CONFIGURATION ) {};
        // The help provider is listed under the "ai" key and is guarded by the configuration
        // permission.
        providerManager.add( provider, new String[] { "ai" } );
    }

    @Override
    public void registerExtension(@Nonnull ServerPluginManager spm) {
        spm.register( ConfigStructureProvider.class, new WebsourceStructureProvider() );
        spm.register( UISelectOptions.class,
                  new WebsourceStatusOptions() );
        spm.register( AIInformationSource.class, new WebsourceInformationSource() );
    }

    @Override
    public void init(@Nonnull ServerPluginManager serverPluginManager) {
        // The new instance is thrown away. Creating it forces the crawler class to initialize, and
        // its static block schedules the crawl timer from the interval and start time keys. If the
        // index cache holds no chunks yet, that block also starts a crawl right away. An interval
        // of zero or less schedules no timer.
        new WebsourceCrawler();
    }

    /**
     * Nothing is torn down here, so the crawl timer keeps running. Later config changes reschedule
     * it through the crawler's own ConfigValue overrides.
     */
    @Override
    public void reset() {
        // nothing to do
    }

    @Override
    public void restart() {
        // nothing to do
    }
}
