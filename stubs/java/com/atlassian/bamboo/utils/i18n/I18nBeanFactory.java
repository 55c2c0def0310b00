// Stand-in for Bamboo's I18nBeanFactory host service (Bamboo itself is not available here; see README).
package com.atlassian.bamboo.utils.i18n;

public interface I18nBeanFactory {
}
