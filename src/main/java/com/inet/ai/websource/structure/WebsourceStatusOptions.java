/*
 * Supplies the status icons shown beside websource select entries: getIcon maps the names
 * "sitemap" and "crawl" to bundled SVG resources, and WebsourceStructureProvider builds icon links
 * that name this extension and one of those names. It offers no selectable values of its own, so
 * value conversion yields null and the select list is always empty.
 */
package com.inet.ai.websource.structure;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.lib.ui.SelectOptionsRequest;
import com.inet.lib.ui.UISelectOptions;

import java.net.URL;
import java.util.Collections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides icons for websource entries based on whether a sitemap or crawl job is used.
 */
public class WebsourceStatusOptions implements UISelectOptions {

    @Override
    public @Nonnull String getExtensionName() {
        return "options.websource.status";
    }

    @Override
    public @Nullable SelectOption convertValue(Object value) {
        return null;
    }

    @Override
    public @Nonnull SelectOptionResult getSelectValues(@Nonnull SelectOptionsRequest payload) {
        return new SelectOptionResult(0, Collections.emptyList());
    }

    @Override
    public @Nullable URL getIcon(@Nonnull String name) {
        switch (name) {
            case "sitemap":
                return getClass().getResource("sitemap_16.svg");
            case "crawl":
                return getClass().getResource("crawl_16.svg");
            default:
                // Any other name, including one the provider never emits, gets no icon.
                return null;
        }
    }
}
