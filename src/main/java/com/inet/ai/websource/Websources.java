package com.inet.ai.websource;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

/**
 * A list of {@link Websource} configuration entries, serialized as a JSON
 * array and stored under the plugin configuration key
 * {@link AiWebsourceServerPlugin#AI_WEBSOURCES}. Defines all source URLs the
 * WebSource crawler should index when it runs.
 */
@JsonData
public class Websources extends ArrayList<Websource> {

}
