<#-- Stand-in for Bamboo's full commit view (Bamboo itself is not available here; see README). -->
<#macro commitList resultsSummary repositoryChangeset>
<ul>
<#list repositoryChangeset.commits as commit>
  <li><a href="${linkGenerator.getWebRepositoryUrlForCommit(commit, repositoryData)}">${commit.changeSetId}</a>
    <ul>
<#list commit.files as file>
      <li><a href="${linkGenerator.getWebRepositoryUrlForFile(file, repositoryData)}">${file.name}</a>
        <a href="${linkGenerator.getWebRepositoryUrlForRevision(file, repositoryData)}">${file.revision}</a>
        <a href="${linkGenerator.getWebRepositoryUrlForDiff(file, repositoryData)}">diff</a></li>
</#list>
    </ul></li>
</#list>
</ul>
</#macro>
<@commitList resultsSummary=buildResultsSummary repositoryChangeset=repositoryChangeset/>
