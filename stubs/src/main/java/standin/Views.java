/* Stand-in host: renders Velocity templates from the class path, for the plugin's servlet and its actions' views. */
package standin;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

final class Views implements TemplateRenderer {
    private final VelocityEngine engine;

    Views() {
        Properties properties = new Properties();
        properties.setProperty("resource.loaders", "class");
        properties.setProperty("resource.loader.class.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        engine = new VelocityEngine(properties);
        engine.init();
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) {
        String name = templateName.startsWith("/") ? templateName.substring(1) : templateName;
        engine.getTemplate(name, "UTF-8").merge(new VelocityContext(new HashMap<>(context)), writer);
    }
}
