/*
 * Describes the AI websource settings page for the configuration UI. Under the AI category group
 * it adds one category, which holds one property group with a scan-now action. That group's
 * properties are the crawl interval, start time and level, plus a sortable table of configured
 * websource URLs. The table rows and the options of its single select column both come from the
 * stored websource JSON setting. Select options are filtered by a lowercase substring match, and
 * each carries an icon link resolved by WebsourceStatusOptions according to whether the index
 * cache reports a sitemap for the URL. Running the scan-now action starts a crawl.
 */
package com.inet.ai.websource.structure;

import com.inet.ai.websource.AiWebsourceServerPlugin;
import com.inet.ai.websource.Websource;
import com.inet.ai.websource.Websources;
import com.inet.ai.websource.index.WebsourceIndexCache;
import com.inet.ai.websource.scanner.WebsourceCrawler;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.LocalizedKeyWithIcon;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.model.TableConfigProperty;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Structure provider for the AI Websource categories and settings.
 */
public class WebsourceStructureProvider extends AbstractStructureProvider {

    /**
     * Contributes no groups, because the category is attached to the existing "categorygroup.ai"
     * group in addCategoriesTo.
     */
    @Override
    public void addGroupsTo(@Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings) {
        // no additional groups required
    }

    @Override
    public void addCategoriesTo(@Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced,
            @Nonnull ConfigStructureSettings settings) {
        // Only the AI group receives the websource category, and its key is the one matched by
        // getCategoryIcon and addPropertyGroupsTo.
        switch (groupKey) {
            case "categorygroup.ai":
                categories.add(new ConfigCategory(142, "category.ai.websource", translate(settings, "category.ai.websource"),
                        "ai-integration.websource"));
                break;
            default:
                break;
        }
    }

    @Override
    public URL getCategoryIcon(@Nonnull String categoryKey) {
        switch (categoryKey) {
            case "category.ai.websource":
                return getClass().getResource("websource_48.svg");
            default:
                break;
        }
        return null;
    }

    @Override
    public void addPropertyGroupsTo(@Nonnull Set<ConfigPropertyGroup> configPropertyGroups, @Nonnull String categoryKey, boolean advanced,
            @Nonnull ConfigStructureSettings settings) {
        switch (categoryKey) {
            case "category.ai.websource":
                // This action key is the one action() dispatches on to start a crawl.
                ConfigAction action = new ConfigAction("action.scannow", translate(settings, "action.scannow"));
                configPropertyGroups.add(new ConfigPropertyGroup(100, "group.ai.websource",
                        translate(settings, "group.ai.websource"), action));
                break;
            default:
                break;
        }
    }

    @Override
    public void addPropertiesTo(@Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupKey, boolean advanced,
            @Nonnull ConfigStructureSettings settings) {
        switch (propertyGroupKey) {
            case "group.ai.websource":
                // Unit factors relate each unit to minutes: an hour is 60 minutes, so its factor
                // is 1/60, and a day is 60 × 24 = 1440 minutes, so its factor is 1/1440.
                List<UnitConfigProperty.Unit> list = Arrays.asList(new UnitConfigProperty.Unit(1.0, translate(settings, "Minutes")),
                        new UnitConfigProperty.Unit(1 / 60.0d, translate(settings, "Hours")),
                        new UnitConfigProperty.Unit(1 / 1440.0d, translate(settings, "Days")));
                addUnitTo(configProperties, AiWebsourceServerPlugin.CRAWL_INTERVAL_MINUTES, settings, list);
                // Start time is entered as text with the HH:mm pattern, for example 02:30, while
                // the level has no pattern.
                addTo(configProperties, AiWebsourceServerPlugin.CRAWL_START_TIME, "SimpleText", settings, "HH:mm");
                addTo(configProperties, AiWebsourceServerPlugin.CRAWL_LEVEL, "SimpleText", settings, null);

                // Build the websource table from the stored setting, one row per entry.
                String websourceJson = settings.getValue(AiWebsourceServerPlugin.AI_WEBSOURCES);
                // convert returns a general object, so the result is cast; getSelectValues repeats
                // the same parsing so that the select options reflect the current setting.
                Websources websources = (Websources)AiWebsourceServerPlugin.AI_WEBSOURCES.convert(websourceJson);
                List<String[]> rows = new ArrayList<>();
                for (Websource websource : websources) {
                    // Each row has one cell, the URL, matching the single column defined below.
                    rows.add(new String[]{websource.getUrl()});
                }

                ConfigAction[] websourceActions = new ConfigAction[]{new ConfigAction(translate(settings, "addWebsite"))};
                // Each table entry row contains a single select box with all websources as values.
                List<LocalizedKey> localizedWebsources = buildSelectValues(websources, "");
                // The empty key is what getSelectValues recognises to rebuild these options when
                // the UI asks with a filter.
                SelectConfigProperty websourceKeyProperty = new SelectConfigProperty(0, "", "Edit", translate(settings, "url"), null, null, localizedWebsources);
                
                // Add table with one select property as its column
                addTableTo(configProperties, AiWebsourceServerPlugin.AI_WEBSOURCES, "SimpleText", settings, rows, websourceActions,
                        new ConfigProperty[]{websourceKeyProperty});

                // The table is found again in the set by its key so it can be marked sortable,
                // which is why this loop has to run after addTableTo.
                for (ConfigProperty property : configProperties) {
                    if (property instanceof TableConfigProperty) {
                        TableConfigProperty tableProperty = (TableConfigProperty)property;
                        if (Objects.equals(tableProperty.getKey(), AiWebsourceServerPlugin.AI_WEBSOURCES.getKey())) {
                            tableProperty.setSortable(true);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void validate(@Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ArrayList<ConfigConditionAction> conditions,
            @Nonnull ConfigStructureSettings settings) {
        // nothing to validate
    }

    @Override
    public void action(@Nonnull String actionKey, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings settings) {
        switch (actionKey) {
            case "action.scannow":
                WebsourceCrawler.startCrawl();
                break;
            default:
                break;
        }
    }

    @Override
    public @Nullable List<LocalizedKey> getSelectValues(@Nonnull String key, String filter, ConfigStructureSettings settings) {
        // Requests for the table column's select box arrive with the empty key; all other keys
        // fall through to the superclass.
        if (key.isEmpty()) {
            String websourceJson = settings.getValue(AiWebsourceServerPlugin.AI_WEBSOURCES);
            Websources websources = (Websources)AiWebsourceServerPlugin.AI_WEBSOURCES.convert(websourceJson);
            // The filter is trimmed and lowercased, and null counts as empty; for example " Docs "
            // becomes "docs" and matches any URL containing docs in any letter case.
            return buildSelectValues(websources, filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT));
        }
        return super.getSelectValues(key, filter, settings);
    }

    private static List<LocalizedKey> buildSelectValues(Websources websources, String filter) {
        List<LocalizedKey> localizedWebsources = new ArrayList<>();
        for (Websource websource : websources) {
            String url = websource.getUrl();
            // Entries without a URL are skipped, and lowercasing both sides makes the match
            // case-insensitive.
            if (url != null && (filter.isEmpty() || url.toLowerCase(Locale.ROOT).contains(filter))) {
                // The chosen value must be one of the names WebsourceStatusOptions.getIcon
                // recognises, otherwise the icon link resolves to nothing.
                String value = isSitemapUrl(url) ? "sitemap" : "crawl";
                // The selectoptions parameter names the extension that WebsourceStatusOptions
                // registers under, together with the status value.
                String icon = "configmanager/?method=settingsui.icon&selectoptions=options.websource.status&name=" + value;
                // The URL serves as both the key and the label of the option.
                localizedWebsources.add(new LocalizedKeyWithIcon(url, url, icon));
            }
        }
        return localizedWebsources;
    }

    private static boolean isSitemapUrl(String url) {
        // Sitemap status comes from the shared index cache, so any URL for which the cache reports
        // no sitemap is shown with the crawl icon.
        return WebsourceIndexCache.getInstance().hasSitemap(url);
    }

}
