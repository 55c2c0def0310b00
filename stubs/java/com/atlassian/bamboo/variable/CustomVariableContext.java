// Stand-in for Bamboo's CustomVariableContext host service (Bamboo itself is not available here; see README).
package com.atlassian.bamboo.variable;

public interface CustomVariableContext {
}
