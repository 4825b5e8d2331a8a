/*
 * Checks what loading the plug-in through TestHost registered: exactly one class for each of three
 * extension types, and a single help provider with a fixed string form and the group list ai.
 */
package com.inet.ai.websource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.ai.websource.index.WebsourceInformationSource;
import com.inet.ai.websource.structure.WebsourceStatusOptions;
import com.inet.ai.websource.structure.WebsourceStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.lib.ui.UISelectOptions;
import com.inet.plugin.ai.api.AIInformationSource;

import java.util.List;

import org.junit.jupiter.api.Test;

class PluginStartTest {

    @Test
    void registersItsExtensionsAndHelp() {
        assertEquals( List.of( WebsourceStructureProvider.class ), classes( ConfigStructureProvider.class ) );
        assertEquals( List.of( WebsourceStatusOptions.class ), classes( UISelectOptions.class ) );
        assertEquals( List.of( WebsourceInformationSource.class ), classes( AIInformationSource.class ) );
        assertEquals( 1, TestHost.HELP.getProviders().size() );
        // The map holds one entry, as the line above asserts, so the lambda runs once.
        TestHost.HELP.getProviders().forEach( ( provider, groups ) -> {
            assertEquals( "configuration #9549 (CONFIGURATION)", provider.toString() );
            assertEquals( List.of( "ai" ), groups );
        } );
    }

    /**
     * Maps each registered instance of the type to its runtime class, keeping the manager's order,
     * so the result compares to List.of with equals.
     */
    private static List<Class<?>> classes( Class<?> type ) {
        return TestHost.MANAGER.get( type ).stream().<Class<?>> map( Object::getClass ).toList();
    }
}
