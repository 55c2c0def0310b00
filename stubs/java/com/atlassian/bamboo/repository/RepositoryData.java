// Stand-in for Bamboo's repository API (Bamboo itself is not available here; see README).
package com.atlassian.bamboo.repository;

public interface RepositoryData {
    long getId();
}
