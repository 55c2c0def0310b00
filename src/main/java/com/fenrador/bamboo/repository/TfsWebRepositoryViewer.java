/*
 * Renders Bamboo commit views for the TFS repository type and builds links into the TFS web
 * interface for changesets, files, revisions and diffs. The two HTML methods hand the results
 * summary, changeset and repository data to FreeMarker templates, along with this viewer itself,
 * so the templates can call back into the URL methods while they render. Each URL method resolves
 * a ProjectInfo from custom build data, which it finds through the FreeMarker environment
 * currently rendering, and passes it to WebUrlGenerator to format the link. If no valid project
 * data is found, the URL method returns an empty string instead.
 */
package com.fenrador.bamboo.repository;

import com.atlassian.bamboo.chains.ImmutableChainResultsSummary;
import com.atlassian.bamboo.commit.Commit;
import com.atlassian.bamboo.commit.CommitFile;
import com.atlassian.bamboo.repository.RepositoryData;
import com.atlassian.bamboo.resultsummary.ImmutableResultsSummary;
import com.atlassian.bamboo.resultsummary.ResultsSummary;
import com.atlassian.bamboo.resultsummary.vcs.RepositoryChangeset;
import com.atlassian.bamboo.webrepository.AbstractWebRepositoryViewer;
import com.atlassian.bamboo.webrepository.CommitUrlProvider;
import com.fenrador.tfs.ProjectInfo;
import com.fenrador.tfs.WebUrlGenerator;

import freemarker.core.Environment;
import freemarker.ext.beans.BeanModel;
import freemarker.template.TemplateModelException;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the thing that allows for browsing the tfs url and linking to changesets and diffs and stuff
 */
public class TfsWebRepositoryViewer extends AbstractWebRepositoryViewer implements CommitUrlProvider
{
    private static final Logger LOG = LoggerFactory.getLogger(TfsWebRepositoryViewer.class);

    public Collection<String> getSupportedRepositories()
    {
        // Only repositories registered under this single plugin-and-module key get this viewer.
        return Arrays.asList("com.fenrador.bamboo.tfs-repository-plugin:tfs");
    }

    public String getHtmlForCommitsFull(@NotNull ResultsSummary resultsSummary, @NotNull RepositoryChangeset repositoryChangeset,
                                        @NotNull RepositoryData repositoryData)
    {
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("buildResultsSummary", resultsSummary);
        context.put("repositoryChangeset", repositoryChangeset);
        context.put("repositoryData", repositoryData);
        // Passing the viewer as linkGenerator lets the template call the getWebRepositoryUrlFor*
        // methods. Those methods only find project data while a template is rendering, because
        // they read its variables.
        context.put("linkGenerator", this);

        return templateRenderer.render("templates/plugins/webRepository/defaultCommitView.ftl", context);
    }

    public String getHtmlForCommitsSummary(@NotNull ResultsSummary resultsSummary, @NotNull RepositoryChangeset repositoryChangeset,
                                           @NotNull RepositoryData repositoryData, int maxChanges)
    {
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("buildResultsSummary", resultsSummary);
        context.put("repositoryChangeset", repositoryChangeset);
        context.put("repositoryData", repositoryData);
        context.put("linkGenerator", this);
        context.put("maxChanges", maxChanges);

        return templateRenderer.render("templates/plugins/webRepository/commonCommitSummaryView.ftl", context);
    }

    public String getWebRepositoryUrlForFile(@NotNull CommitFile file, RepositoryData repositoryData)
    {
        final ProjectInfo projectInfo = getProjectInfo(repositoryData.getId());
        // An empty string, never null, is returned when no TFS data is found for this repository
        // or its guid or base URL is null or empty.
        if (projectInfo == null || !projectInfo.isValid()) {
            return "";
        }
        return WebUrlGenerator.createFileUrl(projectInfo, file.getName());
    }

    public String getWebRepositoryUrlForRevision(CommitFile file, RepositoryData repositoryData)
    {
        final ProjectInfo projectInfo = getProjectInfo(repositoryData.getId());
        if (projectInfo == null || !projectInfo.isValid()) {
            return "";
        }
        // The file's own revision is paired with its path, so the link shows the file as of that
        // changeset.
        return WebUrlGenerator.createRevisionUrl(projectInfo, file.getRevision(), file.getName());
    }

    public String getWebRepositoryUrlForDiff(CommitFile file, RepositoryData repositoryData)
    {
        final ProjectInfo projectInfo = getProjectInfo(repositoryData.getId());
        if (projectInfo == null || !projectInfo.isValid()) {
            return "";
        }
        return WebUrlGenerator.createDiffUrl(projectInfo, file.getRevision(), file.getName());
    }

    public String getWebRepositoryUrlForCommit(Commit commit, RepositoryData repositoryData)
    {
        // A commit's link is the changeset link for its change set id.
        return getWebRepositoryUrlForRevision(commit.getChangeSetId(), repositoryData);
    }

    public String getWebRepositoryUrlForRevision(String revision, RepositoryData repositoryData)
    {
        final ProjectInfo projectInfo = getProjectInfo(repositoryData.getId());
        if (projectInfo == null || !projectInfo.isValid()) {
            return "";
        }
        return WebUrlGenerator.createChangesetUrl(projectInfo, revision);
    }

    public Map<Commit, String> getWebRepositoryUrlForCommits(Collection<Commit> commits, RepositoryData repositoryData)
    {
        // The map is keyed by Commit, so commits that are equal under Commit's equals share one
        // entry; an empty collection gives an empty map.
        Map<Commit, String> commitsToUrls = new HashMap<Commit, String>();
        for (Commit commit : commits)
        {
            commitsToUrls.put(commit, getWebRepositoryUrlForCommit(commit, repositoryData));
        }

        return commitsToUrls;
    }

    /**
     * Builds a ProjectInfo from three keys under this repository id in the found summary's custom
     * build data. For example, id 42 reads "repository.42.tfs.guid", "repository.42.tfs.pre2010"
     * and "repository.42.tfs.repositoryUrl". It returns null only when no summary is found;
     * missing keys give null fields, which isValid rejects.
     */
    @Nullable
    private ProjectInfo getProjectInfo(long repositoryId){
        final ImmutableResultsSummary immutableResultsSummary = getImmutableResultsSummary(repositoryId);
        if (immutableResultsSummary == null) {
            return null;
        }

        final Map<String, String> customBuildData = immutableResultsSummary.getCustomBuildData();

        // The pre2010 flag is true whenever its key is present, whatever value it holds.
        return new ProjectInfo(
                customBuildData.get(String.format("repository.%d.tfs.guid", repositoryId)),
                customBuildData.containsKey(String.format("repository.%d.tfs.pre2010", repositoryId)),
                customBuildData.get(String.format("repository.%d.tfs.repositoryUrl", repositoryId))
        );
    }

    /**
     * Finds the results summary that holds TFS data for this repository, using local variables of
     * the FreeMarker template currently rendering on this thread. Outside template rendering there
     * is no current environment, so it returns null. It checks a "resultsSummary" variable first
     * and falls back to a "repositoryChangeset" variable only when the first is absent.
     */
    @Nullable
    private ImmutableResultsSummary getImmutableResultsSummary(long repositoryId)
    {
        Environment env = Environment.getCurrentEnvironment();
        if (env == null) {
            return null;
        }
        try {
            BeanModel resultsSummaryBeanModel = (BeanModel)env.getLocalVariable("resultsSummary");
            if (resultsSummaryBeanModel != null) {
                final ImmutableResultsSummary immutableResultsSummary = (ImmutableResultsSummary)resultsSummaryBeanModel.getWrappedObject();
                if (immutableResultsSummary == null) {
                    return null;
                }
                final Map<String, String> customBuildData = immutableResultsSummary.getCustomBuildData();
                // A summary qualifies only when it carries the guid key for this repository id.
                if (customBuildData.containsKey(String.format("repository.%d.tfs.guid", repositoryId))) {
                    return immutableResultsSummary;
                } else {
                    // it might be a chain and then we need to check the tfs repository config in one of the child projects
                    if (!(immutableResultsSummary instanceof ImmutableChainResultsSummary)) {
                        return null;
                    }
                    final ImmutableChainResultsSummary immutableChainResultsSummary = (ImmutableChainResultsSummary)immutableResultsSummary;

                    // Jobs are scanned in their given order, and the first job with the guid key
                    // wins.
                    for (ResultsSummary resultsSummary : immutableChainResultsSummary.getOrderedJobResultSummaries()) {
                        final Map<String, String> jobCustomBuildData = resultsSummary.getCustomBuildData();
                        if (jobCustomBuildData.containsKey(String.format("repository.%d.tfs.guid", repositoryId))) {
                            return resultsSummary;
                        }
                    }
                }

                return null;
            } else {
                // Without resultsSummary, the summary comes from the changeset. It is cast to a
                // chain summary, and only its jobs are searched, not the chain's own data.
                BeanModel repositoryChangesetBeanModel = (BeanModel)env.getLocalVariable("repositoryChangeset");
                if (repositoryChangesetBeanModel != null) {
                    final RepositoryChangeset repositoryChangeset = (RepositoryChangeset)repositoryChangesetBeanModel.getWrappedObject();
                    if (repositoryChangeset == null) {
                        return null;
                    }

                    final ImmutableChainResultsSummary immutableChainResultsSummary = (ImmutableChainResultsSummary)repositoryChangeset.getResultsSummary();
                    if (immutableChainResultsSummary == null) {
                        return null;
                    }

                    for (ResultsSummary resultsSummary : immutableChainResultsSummary.getOrderedJobResultSummaries()) {
                        final Map<String, String> jobCustomBuildData = resultsSummary.getCustomBuildData();
                        if (jobCustomBuildData.containsKey(String.format("repository.%d.tfs.guid", repositoryId))) {
                            return resultsSummary;
                        }
                    }
                    return null;
                }
                else {
                    return null;
                }
            }
        } catch (TemplateModelException e) {
            // A template model error is logged and treated as no summary, so the URL methods
            // return empty strings instead of failing the render.
            LOG.error("Caught an exception: ", e);
            return null;
        }
    }
}
