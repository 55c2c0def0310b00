// Stand-in for Bamboo's build result API (Bamboo itself is not available here; see README).
package com.atlassian.bamboo.resultsummary;

public interface ResultsSummary extends ImmutableResultsSummary {
}
