/*
 * Starts the plugin once through BambooHost, builds its commit-link viewer and checks the HTML
 * links it renders for TFS changesets and files. The context and viewer are static: startPlugin
 * must run before createViewer, because the viewer is autowired from that context, and every test
 * then shares the one viewer until stopPlugin closes the context. Each test builds job or chain
 * results whose custom build data is keyed by repository id 42, renders them and searches the HTML
 * for exact link strings.
 */
package com.fenrador.bamboo.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bamboo.commit.Commit;
import com.atlassian.bamboo.repository.RepositoryData;
import com.atlassian.bamboo.resultsummary.ResultsSummary;
import com.atlassian.bamboo.webrepository.AbstractWebRepositoryViewer;

import host.BambooHost;
import host.BambooHost.ChainResult;
import host.BambooHost.Changeset;
import host.BambooHost.HostCommit;
import host.BambooHost.HostCommitFile;
import host.BambooHost.JobResult;
import host.BambooHost.Repository;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

class TfsWebRepositoryViewerTest {

    /**
     * The 42 in these keys must match REPOSITORY's id, since data stored under another id is
     * passed over, as the chain test shows with id 7.
     */
    private static final String URL_KEY = "repository.42.tfs.repositoryUrl";
    private static final String COLLECTION_URL = "http://tfs:8080/tfs/DefaultCollection";
    private static final RepositoryData REPOSITORY = new Repository(42);
    /**
     * The file path holds $, /, &, # and spaces, which the expected links show encoded as %24,
     * %2F, %26, %23 and +; its revision 100 differs from changeset 101, so file links can be told
     * apart from the changeset link.
     */
    private static final Commit COMMIT = commit("101");

    @TempDir
    static File applicationHome;

    private static ConfigurableApplicationContext plugin;
    private static AbstractWebRepositoryViewer viewer;

    @BeforeAll
    static void startPlugin() throws Exception {
        plugin = BambooHost.startPlugin(applicationHome);
        viewer = BambooHost.createViewer(plugin);
    }

    @AfterAll
    static void stopPlugin() {
        plugin.close();
    }

    private static Commit commit(String changeSetId) {
        return new HostCommit(changeSetId, List.of(new HostCommitFile("$/Proj/R&D #1/a b.cs", "100")));
    }

    private static ResultsSummary job(String guid) {
        return new JobResult(Map.of("repository.42.tfs.guid", guid, URL_KEY, COLLECTION_URL));
    }

    private static String fullView(ResultsSummary resultsSummary) {
        return viewer.getHtmlForCommitsFull(resultsSummary, new Changeset(resultsSummary, List.of(COMMIT)), REPOSITORY);
    }

    @Test
    void jobResultLinksTheCommitAndItsFileToTheServerWithoutTheCollection() {
        String html = fullView(job("g1"));

        assertTrue(html.contains("\"http://tfs:8080/tfs/web/cs.aspx?pcguid=g1&cs=101\""), html);
        assertTrue(html.contains("\"http://tfs:8080/tfs/web/scc.aspx?pcguid=g1&path=%24%2FProj%2FR%26D+%231%2Fa+b.cs\""), html);
        // File links use the file revision 100, as cs in view and as mcs in diff, not changeset
        // 101.
        assertTrue(html.contains("\"http://tfs:8080/tfs/web/view.aspx?pcguid=g1&cs=100&path=%24%2FProj%2FR%26D+%231%2Fa+b.cs\""), html);
        assertTrue(html.contains("\"http://tfs:8080/tfs/web/diff.aspx?pcguid=g1&mcs=100&opath=%24%2FProj%2FR%26D+%231%2Fa+b.cs\""), html);
    }

    @Test
    void chainResultTakesTheFirstJobHoldingTheGuidOfThisRepository() {
        ResultsSummary otherRepository = new JobResult(Map.of("repository.7.tfs.guid", "g7", "repository.7.tfs.repositoryUrl", COLLECTION_URL));

        // Only g1 may appear: the job of repository 7 is skipped and the search stops at the first
        // job for repository 42.
        String html = fullView(new ChainResult(List.of(otherRepository, job("g1"), job("g2"))));

        assertTrue(html.contains("pcguid=g1&cs=101"), html);
        assertFalse(html.contains("g7") || html.contains("g2"), html);
    }

    @Test
    void summaryViewFindsTheJobThroughTheChangesetAndListsAtMostMaxChanges() {
        Changeset changeset = new Changeset(new ChainResult(List.of(job("g1"))), List.of(COMMIT, commit("102"), commit("103")));

        // The result passed here holds g2, but the links use g1 from the chain inside the
        // changeset; with maxChanges 2, commits 101 and 102 are listed and 103 is dropped.
        String html = viewer.getHtmlForCommitsSummary(job("g2"), changeset, REPOSITORY, 2);

        assertTrue(html.contains("\"http://tfs:8080/tfs/web/cs.aspx?pcguid=g1&cs=101\""), html);
        assertTrue(html.contains("pcguid=g1&cs=102"), html);
        assertFalse(html.contains("103") || html.contains("g2"), html);
    }

    @Test
    void pre2010ServerUrlIsUsedAsGiven() {
        String html = fullView(new JobResult(Map.of("repository.42.tfs.guid", "g1", "repository.42.tfs.pre2010", "true",
                URL_KEY, COLLECTION_URL)));

        // With pre2010 set, the collection segment is kept, so the path runs through
        // DefaultCollection/web/cs.aspx.
        assertTrue(html.contains("\"http://tfs:8080/tfs/DefaultCollection/web/cs.aspx?pcguid=g1&cs=101\""), html);
    }

    @Test
    void missingOrIncompleteDataGivesEmptyLinks() {
        String noGuid = fullView(new JobResult(Map.of(URL_KEY, COLLECTION_URL)));
        String noUrl = fullView(new JobResult(Map.of("repository.42.tfs.guid", "g1")));

        for (String html : List.of(noGuid, noUrl)) {
            // Either missing key gives an empty href rather than a partial link.
            assertTrue(html.contains("href=\"\""), html);
            assertFalse(html.contains("aspx"), html);
        }
        // The cast reaches a method the base class does not declare; given only a commit and a
        // repository, with no result to read a guid from, it returns an empty string.
        assertEquals("", ((TfsWebRepositoryViewer) viewer).getWebRepositoryUrlForCommit(COMMIT, REPOSITORY));
    }
}
