/* Stand-in for the host server's API, which can't be had here. */
package com.inet.lib.ui;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;

import java.net.URL;

/** Select values and icons that the settings page asks for by extension name. */
public interface UISelectOptions {
    String getExtensionName();

    SelectOption convertValue( Object value );

    SelectOptionResult getSelectValues( SelectOptionsRequest request );

    URL getIcon( String name );
}
