<#-- Stand-in for Bamboo's commit summary view (Bamboo itself is not available here; see README). -->
<#macro commitSummary repositoryChangeset>
<#local commitUrls = linkGenerator.getWebRepositoryUrlForCommits(repositoryChangeset.commits, repositoryData)>
<ul>
<#list repositoryChangeset.commits[0..*maxChanges] as commit>
  <li><a href="${commitUrls(commit)}">${commit.changeSetId}</a></li>
</#list>
</ul>
</#macro>
<@commitSummary repositoryChangeset=repositoryChangeset/>
