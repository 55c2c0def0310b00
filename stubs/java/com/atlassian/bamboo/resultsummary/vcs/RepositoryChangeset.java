// Stand-in for Bamboo's changeset API (Bamboo itself is not available here; see README).
package com.atlassian.bamboo.resultsummary.vcs;

import com.atlassian.bamboo.commit.Commit;
import com.atlassian.bamboo.resultsummary.ResultsSummary;

import java.util.List;

public interface RepositoryChangeset {
    ResultsSummary getResultsSummary();

    List<Commit> getCommits();
}
