// Stand-in for Bamboo's build result API (Bamboo itself is not available here; see README).
package com.atlassian.bamboo.resultsummary;

import java.util.Map;

public interface ImmutableResultsSummary {
    Map<String, String> getCustomBuildData();
}
