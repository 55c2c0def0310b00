// Stand-in for Bamboo's chain (plan) result API (Bamboo itself is not available here; see README).
package com.atlassian.bamboo.chains;

import com.atlassian.bamboo.resultsummary.ImmutableResultsSummary;
import com.atlassian.bamboo.resultsummary.ResultsSummary;

import java.util.List;

public interface ImmutableChainResultsSummary extends ImmutableResultsSummary {
    List<ResultsSummary> getOrderedJobResultSummaries();
}
