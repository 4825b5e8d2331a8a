/*
 * Reads the web-source settings page from the registered settings provider: category, property
 * group, properties, select values and their status icons. The data come from one crawl of two
 * sources: a site whose root sitemap lists a page, and a site without a sitemap. The class-level
 * setup crawls both, and teardown empties the sources, restores the link level and closes both
 * servers. The last test follows the extension name carried in an icon URL to the UISelectOptions
 * extension that resolves it.
 */
package com.inet.ai.websource.structure;

import static com.inet.ai.websource.TestHost.crawlSources;
import static com.inet.ai.websource.TestHost.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.ai.websource.Site;
import com.inet.ai.websource.TestHost;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.LocalizedKeyWithIcon;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.model.TableConfigProperty;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.lib.ui.UISelectOptions;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SettingsPageTest {

    /**
     * The plug-in registers one settings provider, so the first is this page's provider.
     */
    private static final ConfigStructureProvider PROVIDER = TestHost.MANAGER.get( ConfigStructureProvider.class ).get( 0 );

    /**
     * One default settings object serves every provider call.
     */
    private static final ConfigStructureSettings SETTINGS = new ConfigStructureSettings();

    private static Site withSitemap, withoutSitemap;

    @BeforeAll
    static void crawl() throws Exception {
        withSitemap = new Site();
        // The sitemap lists p.html, so this source is crawled from its sitemap.
        withSitemap.page( "/sitemap.xml", "text/xml", "<urlset><url><loc>" + withSitemap.url( "/p.html" ) + "</loc></url></urlset>", 0 ).html( "/p.html", "p" );
        // The upper-case D lets the filter test show a match regardless of case.
        withoutSitemap = new Site().html( "/Docs/", "docs" );
        // Both sources are crawled before any test reads statuses.
        crawlSources( withSitemap.url( "/" ), withoutSitemap.url( "/Docs/" ) );
    }

    @AfterAll
    static void reset() {
        set( "ai.websources", "[]" );
        set( "ai.websource.level", "10" );
        withSitemap.close();
        withoutSitemap.close();
    }

    @Test
    void showsCategoryGroupAndProperties() {
        Set<ConfigCategory> categories = new LinkedHashSet<>();
        // The provider adds nothing for a category group other than the AI one.
        PROVIDER.addCategoriesTo( categories, "categorygroup.other", false, SETTINGS );
        assertEquals( Set.of(), categories );
        PROVIDER.addCategoriesTo( categories, "categorygroup.ai", false, SETTINGS );
        // The category's whole string form is compared, including key, title, order number and
        // help anchor.
        assertEquals( "category.ai.websource \"Web Sources\" #142 help ai-integration.websource", categories.iterator().next().toString() );
        // The category icon is matched by its file name only.
        assertTrue( PROVIDER.getCategoryIcon( "category.ai.websource" ).getPath().endsWith( "/websource_48.svg" ) );

        Set<ConfigPropertyGroup> groups = new LinkedHashSet<>();
        PROVIDER.addPropertyGroupsTo( groups, "category.ai.websource", false, SETTINGS );
        assertEquals( "group.ai.websource \"Web Sources\" #100 actions [action.scannow \"Scan now\"]", groups.iterator().next().toString() );

        set( "ai.websource.level", "4" );
        // The level is saved before the properties are built, so the level property shows 4.
        List<ConfigProperty> properties = properties();
        assertEquals( List.of( "ai.websource.interval", "ai.websource.starttime", "ai.websource.level", "ai.websources" ),
                      properties.stream().map( ConfigProperty::getKey ).toList() );
        // The interval property offers three units with factors 1, 1/60 and 1/1440, compared as
        // doubles.
        assertEquals( List.of( 1.0, 1 / 60.0, 1 / 1440.0 ), ((UnitConfigProperty)properties.get( 0 )).getUnits().stream().map( UnitConfigProperty.Unit::getFactor ).toList() );
        assertEquals( "SimpleText ai.websource.starttime \"Start time\" = 3:33 [HH:mm]", properties.get( 1 ).toString() );
        assertEquals( "4", properties.get( 2 ).getValue() );
        // The fourth property is the source table; its rows come from the saved sources.
        TableConfigProperty table = (TableConfigProperty)properties.get( 3 );
        assertTrue( table.isSortable() );
        // Rows keep the order the sources were saved in.
        assertEquals( List.of( withSitemap.url( "/" ), withoutSitemap.url( "/Docs/" ) ), table.getRows().stream().map( row -> row[0] ).toList() );
        // The first column is a select offering two values.
        assertEquals( 2, ((SelectConfigProperty)table.getColumns()[0]).getValues().size() );
    }

    /**
     * The set keeps insertion order, so the list matches the order the provider added the
     * properties.
     */
    private static List<ConfigProperty> properties() {
        Set<ConfigProperty> properties = new LinkedHashSet<>();
        PROVIDER.addPropertiesTo( properties, "group.ai.websource", false, SETTINGS );
        return new ArrayList<>( properties );
    }

    @Test
    void selectValuesFilterTheSourcesAndShowTheirStatus() {
        // An empty filter returns both sources.
        assertEquals( 2, PROVIDER.getSelectValues( "", "", SETTINGS ).size() );
        // The filter " /docs " still matches /Docs/, so surrounding spaces and letter case don't
        // block a match.
        List<LocalizedKey> values = PROVIDER.getSelectValues( "", " /docs ", SETTINGS );
        assertEquals( List.of( withoutSitemap.url( "/Docs/" ) ), values.stream().map( LocalizedKey::getKey ).toList() );
        // A source crawled without a sitemap has the crawl status in its icon URL.
        assertTrue( ((LocalizedKeyWithIcon)values.get( 0 )).getIcon().endsWith( "&name=crawl" ) );
        values = PROVIDER.getSelectValues( "", withSitemap.url( "/" ), SETTINGS );
        // The root source whose sitemap was found has the sitemap status.
        assertTrue( ((LocalizedKeyWithIcon)values.get( 0 )).getIcon().endsWith( "&name=sitemap" ) );
        // Any other property key gives null, not an empty list.
        assertNull( PROVIDER.getSelectValues( "other", "", SETTINGS ) );
    }

    @Test
    void statusIconsResolveThroughTheSelectOptionsNamedInTheirUrl() {
        String icon = ((LocalizedKeyWithIcon)PROVIDER.getSelectValues( "", withSitemap.url( "/" ), SETTINGS ).get( 0 )).getIcon();
        // Pulls the selectoptions query value out of the icon URL.
        String options = icon.replaceAll( ".*selectoptions=([^&]*).*", "$1" );
        // The extension whose name equals that value resolves the status names to icons.
        UISelectOptions selectOptions = TestHost.MANAGER.get( UISelectOptions.class ).stream().filter( o -> o.getExtensionName().equals( options ) ).findFirst().get();
        assertTrue( selectOptions.getIcon( "sitemap" ).getPath().endsWith( "/sitemap_16.svg" ) );
        assertTrue( selectOptions.getIcon( "crawl" ).getPath().endsWith( "/crawl_16.svg" ) );
        // A status name the options do not know gives no icon.
        assertNull( selectOptions.getIcon( "unknown" ) );
    }
}
