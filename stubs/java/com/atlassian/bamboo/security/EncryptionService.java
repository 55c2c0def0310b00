// Stand-in for Bamboo's EncryptionService host service (Bamboo itself is not available here; see README).
package com.atlassian.bamboo.security;

public interface EncryptionService {
}
