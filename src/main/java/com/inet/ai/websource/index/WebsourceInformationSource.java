/*
 * Answers AI context requests for the "websource" extension by fuzzy-searching the index cache's
 * search engine with the given keywords and returning the text of the best matching chunks, in the
 * order the search returns them.
 */
package com.inet.ai.websource.index;

import com.inet.ai.websource.AiWebsourceServerPlugin;
import com.inet.id.GUID;
import com.inet.plugin.ai.api.AIInformationSource;
import com.inet.search.FuzzySearch;
import com.inet.search.index.IndexSearchEngine;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Provides information about the Websource plugin.
 * This class implements the AIInformationSource interface to provide
 * contextual information about indexed web sources to the AI system.
 */
public class WebsourceInformationSource implements AIInformationSource {

    @Override
    public @Nonnull String getExtensionName() {
        return "websource";
    }

    @Override
    public @Nonnull String getDisplayName() {
        return AiWebsourceServerPlugin.MSG.getMsg("aiInformationSource.displayName");
    }

    @Override
    public @Nonnull List<@Nonnull String> getContext(@Nonnull List<@Nonnull String> keywords, int maxResults) {
        WebsourceIndexCache websourceCache = WebsourceIndexCache.getInstance();
        IndexSearchEngine<GUID> searchEngine = websourceCache.getSearchEngine();
        // The keywords are joined with spaces into one query against the "key" tag, and the hits
        // come back as chunk GUIDs.
        List<GUID> guids = new FuzzySearch<>(searchEngine, "key").search(String.join(" ", keywords));
        // This caps the hits at maxResults: for example, 7 hits with maxResults 5 give 5, and a
        // zero or negative maxResults gives an empty list.
        int count = Math.min(guids.size(), maxResults);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String text = websourceCache.getChunk(guids.get(i));
            // A chunk with no text is skipped and not replaced by a later hit, so fewer than count
            // texts may be returned.
            if (text != null) {
                result.add(text);
            }
        }
        return result;
    }
}
