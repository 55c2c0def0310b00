// The stand-in Bamboo host (Bamboo itself is not available here; see README). It does Bamboo's part for
// this plugin and no more: registers the host services, builds the plugin's Spring context from its
// META-INF/spring/*.xml, creates the web-repository-viewer module that atlassian-plugin.xml declares and
// renders a build's commit pages through it.
package host;

import com.atlassian.bamboo.build.BuildLoggerManager;
import com.atlassian.bamboo.build.fileserver.BuildDirectoryManager;
import com.atlassian.bamboo.chains.ImmutableChainResultsSummary;
import com.atlassian.bamboo.commit.Commit;
import com.atlassian.bamboo.commit.CommitFile;
import com.atlassian.bamboo.repository.RepositoryData;
import com.atlassian.bamboo.resultsummary.ResultsSummary;
import com.atlassian.bamboo.resultsummary.vcs.RepositoryChangeset;
import com.atlassian.bamboo.security.EncryptionService;
import com.atlassian.bamboo.template.TemplateRenderer;
import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.atlassian.bamboo.webrepository.AbstractWebRepositoryViewer;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.microsoft.tfs.jni.loader.NativeLoader;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.w3c.dom.Element;

public final class BambooHost {

    public record JobResult(Map<String, String> customBuildData) implements ResultsSummary {
        public Map<String, String> getCustomBuildData() { return customBuildData; }
    }

    public record ChainResult(List<ResultsSummary> jobs) implements ResultsSummary, ImmutableChainResultsSummary {
        public Map<String, String> getCustomBuildData() { return Map.of(); }
        public List<ResultsSummary> getOrderedJobResultSummaries() { return jobs; }
    }

    public record Changeset(ResultsSummary resultsSummary, List<Commit> commits) implements RepositoryChangeset {
        public ResultsSummary getResultsSummary() { return resultsSummary; }
        public List<Commit> getCommits() { return commits; }
    }

    public record HostCommit(String changeSetId, List<CommitFile> files) implements Commit {
        public String getChangeSetId() { return changeSetId; }
        public List<CommitFile> getFiles() { return files; }
    }

    public record HostCommitFile(String name, String revision) implements CommitFile {
        public String getName() { return name; }
        public String getRevision() { return revision; }
    }

    public record Repository(long id) implements RepositoryData {
        public long getId() { return id; }
    }

    private BambooHost() {
    }

    /** Registers the host services and builds the plugin's Spring context, as Bamboo does when it loads the plugin. */
    public static ConfigurableApplicationContext startPlugin(File applicationHome) {
        // Each call registers every service again, replacing the earlier ones in the static
        // OsgiServices map; the four services registered after BuildDirectoryManager are empty
        // objects with no behavior, unlike Bamboo's, which provide real functionality such as
        // encryption.
        OsgiServices.registerService(TemplateRenderer.class, new FreeMarkerTemplateRenderer());
        OsgiServices.registerService(BuildDirectoryManager.class, () -> applicationHome);
        OsgiServices.registerService(EncryptionService.class, new EncryptionService() {});
        OsgiServices.registerService(I18nBeanFactory.class, new I18nBeanFactory() {});
        OsgiServices.registerService(BuildLoggerManager.class, new BuildLoggerManager() {});
        OsgiServices.registerService(CustomVariableContext.class, new CustomVariableContext() {});
        return new ClassPathXmlApplicationContext("classpath*:META-INF/spring/*.xml");
    }

    /** Creates the web-repository-viewer module that atlassian-plugin.xml declares, wired from the plugin's context. */
    public static AbstractWebRepositoryViewer createViewer(ApplicationContext plugin) throws Exception {
        Element module;
        try (InputStream descriptor = BambooHost.class.getResourceAsStream("/atlassian-plugin.xml")) {
            module = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor)
                    .getElementsByTagName("web-repository-viewer").item(0);
        }
        Object viewer = Class.forName(module.getAttribute("class")).getDeclaredConstructor().newInstance();
        plugin.getAutowireCapableBeanFactory().autowireBeanProperties(viewer, AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE, false);
        return (AbstractWebRepositoryViewer) viewer;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: <custom build data .properties> <repository id> <changeset>:<path>@<revision>[,<path>@<revision>...] ...");
            System.exit(2);
        }
        Properties properties = new Properties();
        try (Reader in = new FileReader(args[0])) {
            properties.load(in);
        }
        ResultsSummary job = new JobResult(properties.stringPropertyNames().stream()
                .collect(Collectors.toMap(key -> key, properties::getProperty)));
        ResultsSummary chain = new ChainResult(List.of(job));
        RepositoryData repository = new Repository(Long.parseLong(args[1]));
        List<Commit> commits = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            String[] commit = args[i].split(":", 2);
            List<CommitFile> files = new ArrayList<>();
            for (String file : commit[1].split(",")) {
                int at = file.lastIndexOf('@');
                files.add(new HostCommitFile(file.substring(0, at), file.substring(at + 1)));
            }
            commits.add(new HostCommit(commit[0], files));
        }
        RepositoryChangeset changeset = new Changeset(chain, commits);
        int maxChanges = Integer.getInteger("bamboo.maxChanges", 10);

        File applicationHome = new File(System.getProperty("bamboo.home", "target/bamboo-home"));
        try (ConfigurableApplicationContext plugin = startPlugin(applicationHome)) {
            System.out.println("TFS native base directory: " + System.getProperty(NativeLoader.NATIVE_LIBRARY_BASE_DIRECTORY_PROPERTY));
            AbstractWebRepositoryViewer viewer = createViewer(plugin);
            System.out.println("Supported repositories: " + viewer.getSupportedRepositories());
            System.out.println("== Full view of the plan result ==");
            System.out.println(viewer.getHtmlForCommitsFull(chain, changeset, repository));
            System.out.println("== Full view of the job result ==");
            System.out.println(viewer.getHtmlForCommitsFull(job, changeset, repository));
            System.out.println("== Summary view of the changeset (at most " + maxChanges + " commits) ==");
            System.out.println(viewer.getHtmlForCommitsSummary(chain, changeset, repository, maxChanges));
        }
    }
}
