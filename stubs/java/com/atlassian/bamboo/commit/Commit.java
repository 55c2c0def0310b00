// Stand-in for Bamboo's commit API (Bamboo itself is not available here; see README).
package com.atlassian.bamboo.commit;

import java.util.List;

public interface Commit {
    String getChangeSetId();

    List<CommitFile> getFiles();
}
