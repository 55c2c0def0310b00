/*
 * Immutable holder for the TFS project guid, base URL and pre-2010 flag, which WebUrlGenerator
 * reads to build links.
 */
package com.fenrador.tfs;

import org.apache.commons.lang3.StringUtils;

public class ProjectInfo
{
    private final String projectGuid;
    private final String baseUrl;
    private final boolean pre2010;

    public ProjectInfo(String projectGuid, boolean pre2010, String baseUrl) {
        this.projectGuid = projectGuid;
        this.pre2010 = pre2010;
        this.baseUrl = baseUrl;
    }

    public String getProjectGuid() {
        return projectGuid;
    }
    
    public boolean getPre2010() {
        return pre2010;
    }
    
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Both the guid and the base URL must be non-null and non-empty; the pre2010 flag plays no
     * part.
     */
    public boolean isValid() {
        return StringUtils.isNotEmpty(baseUrl) && StringUtils.isNotEmpty(projectGuid);
    }
}
