/* Stand-in for the host server: a short example host that loads the plug-in and plays the server's part. */
package com.inet.server;

import com.inet.ai.websource.AiWebsourceServerPlugin;
import com.inet.config.Configuration;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.LocalizedKeyWithIcon;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.lib.ui.UISelectOptions;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.api.AIInformationSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads the plug-in as the server does, then reads commands from standard input, one a line:
 * set KEY VALUE, settings, select FILTER, action KEY, context WORD..., quit.
 */
public class ExampleHost {

    private final ServerPluginManager manager = new ServerPluginManager();

    private final ConfigStructureSettings settings = new ConfigStructureSettings();

    /**
     * @param args not used
     * @throws IOException if standard input fails
     */
    public static void main( String[] args ) throws IOException {
        ExampleHost host = new ExampleHost();
        host.start();
        BufferedReader in = new BufferedReader( new InputStreamReader( System.in, StandardCharsets.UTF_8 ) );
        for( String line; (line = in.readLine()) != null && !line.trim().equals( "quit" ); ) {
            try {
                host.command( line.trim() );
            } catch( RuntimeException e ) {
                System.out.println( "error: " + e );
            }
        }
    }

    private void start() {
        AiWebsourceServerPlugin plugin = new AiWebsourceServerPlugin();
        HelpProviderContainer help = new HelpProviderContainer();
        plugin.registerHelp( help );
        plugin.registerExtension( manager );
        plugin.init( manager );
        PluginInfo info = AiWebsourceServerPlugin.class.getAnnotation( PluginInfo.class );
        System.out.println( "plug-in " + info.id() + " " + info.version() );
        help.getProviders().forEach( ( provider, groups ) -> System.out.println( "help " + provider + " in " + groups ) );
        for( Class<?> type : manager.getTypes() ) {
            for( Object extension : manager.get( type ) ) {
                System.out.println( "extension " + type.getSimpleName() + ": " + extension.getClass().getName() );
            }
        }
    }

    private void command( String line ) {
        String[] parts = line.split( "\\s+", 3 );
        switch( parts[0] ) {
            case "set":
                Configuration.put( parts[1], parts.length > 2 ? parts[2] : "" );
                System.out.println( "saved " + parts[1] );
                break;
            case "settings":
                printSettings();
                break;
            case "select":
                String filter = line.substring( parts[0].length() ).trim();
                for( ConfigStructureProvider provider : manager.get( ConfigStructureProvider.class ) ) {
                    List<LocalizedKey> values = provider.getSelectValues( "", filter, settings );
                    for( LocalizedKey value : values == null ? List.<LocalizedKey> of() : values ) {
                        System.out.println( value + ( value instanceof LocalizedKeyWithIcon icon ? " -> " + fileName( resolveIcon( icon.getIcon() ) ) : "" ) );
                    }
                }
                break;
            case "action":
                for( ConfigStructureProvider provider : manager.get( ConfigStructureProvider.class ) ) {
                    ArrayList<ConfigValidationMsg> messages = new ArrayList<>();
                    provider.action( parts[1], messages, settings );
                    System.out.println( "action " + parts[1] + ": " + messages.size() + " messages " + messages );
                }
                break;
            case "context":
                List<String> keywords = Arrays.asList( line.substring( parts[0].length() ).trim().split( "\\s+" ) );
                for( AIInformationSource source : manager.get( AIInformationSource.class ) ) {
                    System.out.println( "== " + source.getDisplayName() );
                    for( String result : source.getContext( keywords, 5 ) ) {
                        System.out.println( "-- " + result.replace( "\n", "\n   " ) );
                    }
                }
                break;
            default:
                System.out.println( "commands: set KEY VALUE, settings, select FILTER, action KEY, context WORD..., quit" );
        }
    }

    private void printSettings() {
        for( ConfigStructureProvider provider : manager.get( ConfigStructureProvider.class ) ) {
            Set<ConfigCategory> categories = new LinkedHashSet<>();
            provider.addCategoriesTo( categories, "categorygroup.ai", false, settings );
            for( ConfigCategory category : categories ) {
                System.out.println( "category " + category + " icon " + fileName( provider.getCategoryIcon( category.getKey() ) ) );
                Set<ConfigPropertyGroup> groups = new LinkedHashSet<>();
                provider.addPropertyGroupsTo( groups, category.getKey(), false, settings );
                for( ConfigPropertyGroup group : groups ) {
                    System.out.println( "  group " + group );
                    Set<ConfigProperty> properties = new LinkedHashSet<>();
                    provider.addPropertiesTo( properties, group.getKey(), false, settings );
                    for( ConfigProperty property : properties ) {
                        System.out.println( "  property " + property );
                    }
                }
            }
        }
    }

    /**
     * Resolves an icon URL of the form "...&amp;selectoptions=NAME&amp;name=X" through the select options registered under NAME.
     * @param iconUrl the icon URL
     * @return the icon, or null
     */
    URL resolveIcon( String iconUrl ) {
        String options = null, name = null;
        for( String param : iconUrl.substring( iconUrl.indexOf( '?' ) + 1 ).split( "&" ) ) {
            options = param.startsWith( "selectoptions=" ) ? param.substring( 14 ) : options;
            name = param.startsWith( "name=" ) ? param.substring( 5 ) : name;
        }
        for( UISelectOptions selectOptions : manager.get( UISelectOptions.class ) ) {
            if( selectOptions.getExtensionName().equals( options ) ) {
                return selectOptions.getIcon( name );
            }
        }
        return null;
    }

    private static String fileName( URL url ) {
        return url == null ? "none" : url.getPath().substring( url.getPath().lastIndexOf( '/' ) + 1 );
    }
}
