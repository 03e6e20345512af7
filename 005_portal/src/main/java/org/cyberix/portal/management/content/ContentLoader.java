package org.cyberix.portal.management.content;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.management.content.video.DisabledVideoProcessor;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Loads the portal content shipped with the application: the default properties of each module
 * (db/modules.json).
 */
public class ContentLoader {

  /** Module defaults hold no video, so the processor has nothing to do here. */
  public ContentLoader(DisabledVideoProcessor videoProcessor) {
  }

  /** The module's default property values, empty when it has none. */
  public JSONObject loadModuleDefaults(Module module) {
    try (InputStream in = ContentLoader.class.getResourceAsStream("/db/modules.json")) {
      JSONObject defaults = new JSONObject(new JSONTokener(in)).optJSONObject(module.name());
      return defaults == null ? new JSONObject() : defaults;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

}
