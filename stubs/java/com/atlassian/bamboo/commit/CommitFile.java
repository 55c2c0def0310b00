// Stand-in for Bamboo's commit API (Bamboo itself is not available here; see README).
package com.atlassian.bamboo.commit;

public interface CommitFile {
    String getName();

    String getRevision();
}
