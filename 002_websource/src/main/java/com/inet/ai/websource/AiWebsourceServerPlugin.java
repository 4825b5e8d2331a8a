package com.inet.ai.websource;

import com.inet.ai.websource.index.WebsourceInformationSource;
import com.inet.ai.websource.scanner.WebsourceCrawler;
import com.inet.ai.websource.structure.AiWebsourceStructureProvider;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.api.AIInformationSource;
import com.inet.plugin.help.ConfigHelpProvider;

import javax.annotation.Nonnull;

/**
 * The ai.websource plugin indexes external web URLs with
 * the AI plugin. The administrator configures URL scopes; the plugin follows
 * links within those scopes, extracts text from HTML pages, and stores it as
 * searchable markdown chunks.
 */
@PluginInfo(id = AiWebsourceServerPlugin.PLUGIN_ID, version = "26.4.269",
        dependencies = "ai;htmlengine",
        group = "communication",
        icon = "com/inet/ai/websource/structure/websource_48.svg")
public class AiWebsourceServerPlugin implements ServerPlugin {

    /** The unique identifier for this plugin. */
    public static final String PLUGIN_ID = "ai.websource";

    /** Internationalization messages scoped to the {@code ConfigStructure} resource bundle. */
    public static final I18nMessages MSG = new I18nMessages("com.inet.ai.websource.structure.i18n.ConfigStructure", AiWebsourceServerPlugin.class);

    /** Configuration key for the list of source URLs ({@link Websources}). */
    @Nonnull
    public static final ConfigKey AI_WEBSOURCES = new ConfigKey("ai.websources", "[]", Websources.class);
    /**
     * Interval in minutes between full crawl runs.
     * Set to a value &gt; 0 to enable automatic periodic recrawling;
     * set to {@code 0} to disable automatic crawling entirely and rely
     * solely on the startup crawl and on source URL configuration changes.
     */
    @Nonnull
    public static final ConfigKey CRAWL_INTERVAL_MINUTES = new ConfigKey("ai.websource.interval", "1440", Integer.class);
    /**
     * Time of day ({@code HH:mm}) at which the recurring crawl should start.
     * The first scheduled run is computed from the next occurrence of this
     * time, and subsequent runs are then spaced by
     * {@link #CRAWL_INTERVAL_MINUTES}. Defaults to {@code "3:33"}.
     */
    @Nonnull
    public static final ConfigKey CRAWL_START_TIME = new ConfigKey("ai.websource.starttime", "3:33", String.class);
    /**
     * Maximum crawl depth applied to every configured URL and every newly
     * discovered URL. Level {@code 0} indexes only the configured URL itself.
     */
    @Nonnull
    public static final ConfigKey CRAWL_LEVEL = new ConfigKey("ai.websource.level", "10", Integer.class);

    @Override
    public void registerHelp(@Nonnull HelpProviderContainer container) {
        // Registers the configuration help topic under the "ai" group so it appears next to the AI
        // plugin's help. Access requires the configuration permission.
        container.add(new ConfigHelpProvider("configuration", 9549, Permission.CONFIGURATION) {
        }, "ai");
    }

    @Override
    public void registerExtension(@Nonnull ServerPluginManager serverPluginManager) {
        // Contributes the configuration page where administrators edit the web sources, interval,
        // start time and crawl level.
        serverPluginManager.register(ConfigStructureProvider.class, new AiWebsourceStructureProvider());
        // Makes the indexed chunks available as context to the AI plugin. Queries go through the
        // shared WebsourceCache singleton.
        serverPluginManager.register(AIInformationSource.class, new WebsourceInformationSource());
    }


    /**
     * Constructing a crawler forces its class to load. The static initializer then schedules the
     * timer and starts a first crawl if the cache holds no chunks.
     */
    @Override
    public void init(@Nonnull ServerPluginManager serverPluginManager) {
        // loading the crawler class sets up the crawl scheduling
        new WebsourceCrawler();
    }

    /**
     * Scheduling lives in static config listeners, so there is no per-instance state to reset.
     */
    @Override
    public void reset() {
        // Do nothing
    }

    @Override
    public void restart() {
        // Do nothing
    }
}
