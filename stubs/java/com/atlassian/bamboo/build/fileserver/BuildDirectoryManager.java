// Stand-in for Bamboo's BuildDirectoryManager host service (Bamboo itself is not available here; see README).
package com.atlassian.bamboo.build.fileserver;

import java.io.File;

public interface BuildDirectoryManager {
    File getApplicationHome();
}
