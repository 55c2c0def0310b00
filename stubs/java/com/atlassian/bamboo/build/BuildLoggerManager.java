// Stand-in for Bamboo's BuildLoggerManager host service (Bamboo itself is not available here; see README).
package com.atlassian.bamboo.build;

public interface BuildLoggerManager {
}
