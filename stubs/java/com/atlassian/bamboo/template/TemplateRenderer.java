// Stand-in for Bamboo's TemplateRenderer host service (Bamboo itself is not available here; see README).
package com.atlassian.bamboo.template;

import java.util.Map;

public interface TemplateRenderer {
    String render(String templateName, Map<String, Object> context);
}
