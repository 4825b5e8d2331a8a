/*
 * Adds one websource category, with its icon, its property group, a scan-now action and the
 * group's properties, to the configuration structure under "categorygroup.ai". Each step's key
 * feeds the next. addCategoriesTo creates the category key that getCategoryIcon and
 * addPropertyGroupsTo match. addPropertyGroupsTo creates the group key that addPropertiesTo
 * matches, and the action key that action() routes to a crawl. Keys that are not recognised add
 * nothing and yield no icon.
 */
package com.inet.ai.websource.structure;

import com.inet.ai.websource.AiWebsourceServerPlugin;
import com.inet.ai.websource.Websource;
import com.inet.ai.websource.Websources;
import com.inet.ai.websource.scanner.WebsourceCrawler;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.TableConfigProperty;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *
 * A implementation of a structure provider
 */
public class AiWebsourceStructureProvider extends AbstractStructureProvider
{
  @Override
  public void addGroupsTo( @Nonnull Set<ConfigGroup> configGroups, boolean advanced, @Nonnull ConfigStructureSettings guiSettings )
  {
    // in this impl we add no groups
  }

  @Override
  public void addCategoriesTo( @Nonnull Set<ConfigCategory> configCategories, @Nonnull String groupKey, boolean advanced, @Nonnull ConfigStructureSettings guiSettings )
  {
    switch( groupKey )
    {
      case "categorygroup.ai":
        // The key "category.ai.websource" must stay identical to the cases in getCategoryIcon and
        // addPropertyGroupsTo, or the category gets no icon and no content.
        configCategories.add( new ConfigCategory( 100, "category.ai.websource", translate( guiSettings, "category.ai.websource" ), "ai-integration.websource" ) );
        break;
      default:
    }
  }

  @Override
  public URL getCategoryIcon( @Nonnull String categoryKey )
  {
    switch( categoryKey )
    {
      case "category.ai.websource":
        // The SVG is looked up relative to this class's package, and Class.getResource yields null
        // if it is absent.
        return getClass().getResource( "websource_48.svg" );
      default:
        return null;
    }
  }

  @Override
  public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String categoryKey, boolean advanced, @Nonnull ConfigStructureSettings guiSettings )
  {
    switch( categoryKey )
    {
      case "category.ai.websource":
        // The action key "action.scannow" is the one action() switches on to start a crawl.
        ConfigAction action = new ConfigAction( "action.scannow", translate( guiSettings, "action.scannow" ) );
        // The group key created here is the one addPropertiesTo matches to fill in the crawl
        // settings and the websource table.
        propertyGroups.add( new ConfigPropertyGroup( 100, "group.ai.websource", translate( guiSettings, "group.ai.websource" ), action ) );
        break;
      default:
    }
  }

  @Override
  public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String groupKey, boolean advanced, @Nonnull ConfigStructureSettings guiSettings )
  {
    switch( groupKey )
    {
      case "group.ai.websource":
        // Each factor is given relative to minutes, which has factor 1. Hours use 1/60 and days
        // use 1/1440, so, for example, 120 minutes corresponds to 2 hours.
        List<UnitConfigProperty.Unit> units = Arrays.asList(
            new UnitConfigProperty.Unit( 1d, //minutes
                                                            translate(guiSettings, "Minutes" ) ),
            new UnitConfigProperty.Unit( 1d / 60d, //hour
                                                            translate(guiSettings, "Hours" ) ),
            new UnitConfigProperty.Unit( 1d / 60d / 24d, //day
                                                            translate(guiSettings, "Days" ) )
                                                       );
        addUnitTo( configProperties, AiWebsourceServerPlugin.CRAWL_INTERVAL_MINUTES, guiSettings, units );

        // The start time passes the pattern "HH:mm" as the last argument, while the crawl level
        // passes null there.
        addTo( configProperties, AiWebsourceServerPlugin.CRAWL_START_TIME, "SimpleText", guiSettings, "HH:mm" );
        addTo( configProperties, AiWebsourceServerPlugin.CRAWL_LEVEL, "SimpleText", guiSettings, null );

        // The table is filled from the value held in the GUI settings, which is turned into a
        // Websources collection by the property's own convert method.
        String jsonWebsources = guiSettings.getValue( AiWebsourceServerPlugin.AI_WEBSOURCES );
        Websources websources = (Websources)AiWebsourceServerPlugin.AI_WEBSOURCES.convert( jsonWebsources );

        List<String[]> websourceList = new ArrayList<String[]>();
        for (Websource source : websources)
        {
          // Each table row holds a single column, the URL, matching the one column defined in
          // columnProperties.
          websourceList.add(new String[]{source.getUrl()});
        }

        // A single text column titled with the translated "url" label; its empty key matches the
        // single-element rows built above.
        ConfigProperty[] columnProperties =
            new ConfigProperty[]{new ConfigProperty( 0, "", "SimpleText", translate( guiSettings, "url" ), null, null, null ), };

        ConfigAction[] configActions = new ConfigAction[]{new ConfigAction( translate( guiSettings, "addWebsite" ) ), };
        // Builds the table from the row list, the add-website action and the single column
        // definition.
        addTableTo( configProperties, AiWebsourceServerPlugin.AI_WEBSOURCES, "", guiSettings, websourceList, configActions, columnProperties );

        // The table just added is found again in the set by matching its key with AI_WEBSOURCES,
        // and only that property is marked sortable.
        for (ConfigProperty property : configProperties)
        {
          if (property instanceof TableConfigProperty && Objects.equals( ( (TableConfigProperty)property ).getKey(), AiWebsourceServerPlugin.AI_WEBSOURCES.getKey()))
          {
            ( (TableConfigProperty)property ).setSortable( true );
          }
        }

        break;
      default:
    }
  }

  @Override
  public void validate( @Nullable String categoryName,
                        @Nonnull ArrayList<ConfigValidationMsg> resultCallback,
                        @Nonnull ArrayList<ConfigConditionAction> conditions,
                        @Nonnull ConfigStructureSettings guiSettings )
  {
    // in this impl we don't need to check anything
  }

  @Override
  public void action( @Nonnull String actionKey, @Nonnull ArrayList<ConfigValidationMsg> message, @Nonnull ConfigStructureSettings guiSettings )
  {
    switch( actionKey )
    {
      case "action.scannow":
        // A scan is started directly from the action. Nothing is added to the message list,
        // whatever the outcome.
        WebsourceCrawler.startCrawl();
        break;
      default:
    }
  }
}
