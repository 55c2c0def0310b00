/*
 * Spring Java configuration for the plugin. It imports six Bamboo host services from OSGi as beans
 * and builds a TfsJniLoader from the imported build directory manager.
 */
package com.fenrador.bamboo.repository.config;

import com.atlassian.bamboo.build.BuildLoggerManager;
import com.atlassian.bamboo.build.fileserver.BuildDirectoryManager;
import com.atlassian.bamboo.security.EncryptionService;
import com.atlassian.bamboo.template.TemplateRenderer;
import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.fenrador.tfs.TfsJniLoader;

import java.io.IOException;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MyJavaConfig {

    @Bean
    public TemplateRenderer templateRenderer() {
        return OsgiServices.importOsgiService(TemplateRenderer.class);
    }
    
    @Bean
    public EncryptionService encryptionService() {
        return OsgiServices.importOsgiService(EncryptionService.class);
    }
    
    @Bean
    public I18nBeanFactory i18nBeanFactory() {
        return OsgiServices.importOsgiService(I18nBeanFactory.class);
    }
    
    @Bean
    public BuildLoggerManager buildLoggerManager() {
        return OsgiServices.importOsgiService(BuildLoggerManager.class);
    }
    
    @Bean
    public BuildDirectoryManager buildDirectoryManager() {
        return OsgiServices.importOsgiService(BuildDirectoryManager.class);
    }

    @Bean
    public CustomVariableContext customVariableContext() {
        return OsgiServices.importOsgiService(CustomVariableContext.class);
    }

    /**
     * Spring injects the buildDirectoryManager bean declared above. The loader's constructor
     * clears old native-library directories, then extracts and loads the TFS native libraries. It
     * tries the system temp directory first and falls back to the application home's temp
     * directory. An IOException or InterruptedException fails context startup. Because
     * TfsJniLoader has a public close(), Spring's inferred destroy method releases its directory
     * lock at shutdown.
     */
    @Bean
    public TfsJniLoader tfsJniLoader(BuildDirectoryManager buildDirectoryManager) throws IOException, InterruptedException {
        return new TfsJniLoader(buildDirectoryManager);
    }

}
