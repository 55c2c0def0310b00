// Stand-in for Bamboo's web repository viewer API (Bamboo itself is not available here; see README).
package com.atlassian.bamboo.webrepository;

public interface CommitUrlProvider {
}
