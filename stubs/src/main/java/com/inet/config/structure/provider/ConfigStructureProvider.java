/* Stand-in for the host server's API, which can't be had here. */
package com.inet.config.structure.provider;

import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Builds a part of the settings page; the host calls it from the group down to the properties. */
public interface ConfigStructureProvider {
    void addGroupsTo( Set<ConfigGroup> groups, boolean advanced, ConfigStructureSettings settings );

    void addCategoriesTo( Set<ConfigCategory> categories, String groupKey, boolean advanced, ConfigStructureSettings settings );

    URL getCategoryIcon( String categoryKey );

    void addPropertyGroupsTo( Set<ConfigPropertyGroup> propertyGroups, String categoryKey, boolean advanced, ConfigStructureSettings settings );

    void addPropertiesTo( Set<ConfigProperty> properties, String propertyGroupKey, boolean advanced, ConfigStructureSettings settings );

    void validate( String categoryKey, ArrayList<ConfigValidationMsg> messages, ArrayList<ConfigConditionAction> conditions, ConfigStructureSettings settings );

    void action( String actionKey, ArrayList<ConfigValidationMsg> messages, ConfigStructureSettings settings );

    List<LocalizedKey> getSelectValues( String key, String filter, ConfigStructureSettings settings );
}
