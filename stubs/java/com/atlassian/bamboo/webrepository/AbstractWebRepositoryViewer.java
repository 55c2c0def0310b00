// Stand-in for Bamboo's web repository viewer API (Bamboo itself is not available here; see README).
// The abstract methods are the ones the host calls on a viewer module.
package com.atlassian.bamboo.webrepository;

import com.atlassian.bamboo.repository.RepositoryData;
import com.atlassian.bamboo.resultsummary.ResultsSummary;
import com.atlassian.bamboo.resultsummary.vcs.RepositoryChangeset;
import com.atlassian.bamboo.template.TemplateRenderer;

import java.util.Collection;

public abstract class AbstractWebRepositoryViewer {
    protected TemplateRenderer templateRenderer;

    public void setTemplateRenderer(TemplateRenderer templateRenderer) {
        this.templateRenderer = templateRenderer;
    }

    public abstract Collection<String> getSupportedRepositories();

    public abstract String getHtmlForCommitsFull(ResultsSummary resultsSummary, RepositoryChangeset repositoryChangeset,
                                                 RepositoryData repositoryData);

    public abstract String getHtmlForCommitsSummary(ResultsSummary resultsSummary, RepositoryChangeset repositoryChangeset,
                                                    RepositoryData repositoryData, int maxChanges);
}
