// Stand-in for Bamboo's template renderer (Bamboo itself is not available here; see README): renders a
// template from the classpath with the real FreeMarker, so the render is the current Environment
// while the template calls back into the plugin.
package host;

import com.atlassian.bamboo.template.TemplateRenderer;

import freemarker.ext.beans.BeansWrapperBuilder;
import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

public class FreeMarkerTemplateRenderer implements TemplateRenderer {
    private final Configuration configuration = new Configuration(Configuration.VERSION_2_3_34);

    public FreeMarkerTemplateRenderer() {
        configuration.setClassForTemplateLoading(FreeMarkerTemplateRenderer.class, "/");
        configuration.setObjectWrapper(new BeansWrapperBuilder(Configuration.VERSION_2_3_34).build());
    }

    @Override
    public String render(String templateName, Map<String, Object> context) {
        StringWriter out = new StringWriter();
        try {
            configuration.getTemplate(templateName).process(context, out);
        } catch (IOException | TemplateException e) {
            throw new IllegalStateException("Failed to render " + templateName, e);
        }
        return out.toString();
    }
}
