/* Stand-in for the host server's API, which can't be had here. */
package com.inet.plugin.ai.api;

import java.util.List;

/** A source of context that the AI plug-in asks with the keywords of a question. */
public interface AIInformationSource {
    String getExtensionName();

    String getDisplayName();

    List<String> getContext( List<String> keywords, int maxResults );
}
