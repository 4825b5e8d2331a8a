/* Stand-in for the host server's API, which can't be had here. */
package com.inet.config.structure.provider;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.TableConfigProperty;
import com.inet.config.structure.model.UnitConfigProperty;

import java.util.List;
import java.util.Set;

/** Helpers of a structure provider: labels from its bundle, and properties for configuration keys. */
public abstract class AbstractStructureProvider implements ConfigStructureProvider {

    private final I18nMessages messages = new I18nMessages( getClass().getPackageName() + ".i18n.ConfigStructure", getClass() );

    /**
     * @param settings the settings
     * @param key the key of the label
     * @return the label from the bundle of the provider's package, or the key itself
     */
    protected String translate( ConfigStructureSettings settings, String key ) {
        return messages.getMsg( key );
    }

    /**
     * Adds a property for a configuration key.
     * @param properties the properties
     * @param key the key
     * @param type the type of the field
     * @param settings the settings with the value
     * @param placeholder the hint shown in the empty field, or null
     */
    protected void addTo( Set<ConfigProperty> properties, ConfigKey key, String type, ConfigStructureSettings settings, String placeholder ) {
        properties.add( new ConfigProperty( properties.size(), key.getKey(), type, translate( settings, key.getKey() ), settings.getValue( key ), placeholder, null ) );
    }

    /**
     * Adds a property with units for a configuration key.
     * @param properties the properties
     * @param key the key
     * @param settings the settings with the value
     * @param units the units, each with its factor of the stored value
     */
    protected void addUnitTo( Set<ConfigProperty> properties, ConfigKey key, ConfigStructureSettings settings, List<UnitConfigProperty.Unit> units ) {
        properties.add( new UnitConfigProperty( properties.size(), key.getKey(), translate( settings, key.getKey() ), settings.getValue( key ), units ) );
    }

    /**
     * Adds a table for a configuration key.
     * @param properties the properties
     * @param key the key
     * @param type the type of the field
     * @param settings the settings with the value
     * @param rows the rows of the table
     * @param actions the actions of the table
     * @param columns the columns of the table
     */
    protected void addTableTo( Set<ConfigProperty> properties, ConfigKey key, String type, ConfigStructureSettings settings, List<String[]> rows,
                               ConfigAction[] actions, ConfigProperty[] columns ) {
        properties.add( new TableConfigProperty( properties.size(), key.getKey(), type, translate( settings, key.getKey() ), settings.getValue( key ), rows,
                                                 actions, columns ) );
    }

    @Override
    public List<LocalizedKey> getSelectValues( String key, String filter, ConfigStructureSettings settings ) {
        return null;
    }
}
