package org.cyberix.softwlc.notification.service.httpapi;

import java.util.List;

import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.exception.NotConfiguredServiceException;
import org.cyberix.softwlc.notification.service.object.template.Template;
import org.cyberix.softwlc.notification.service.template.TemplateService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Rest controller for management of message templates. Allows getting information about
 * already configured templates and reloading them from external configuration.
 */
@RestController
public class TemplateController {

  private final TemplateService templateService;

  public TemplateController(@Autowired(required = false) TemplateService templateService) {
    this.templateService = templateService;
  }

  /**
   * Reload message templates from configuration.
   *
   * @return Empty body with code {@code 200}
   * @throws NgwException In case of reloading errors
   */
  @PostMapping("/templates/reload")
  public ResponseEntity<?> reload() throws NgwException {
    if (templateService == null) {
      throw new NotConfiguredServiceException(TemplateService.class.getSimpleName());
    }

    templateService.reload();
    return ResponseEntity.ok().build();
  }

  /**
   * Get all configured message templates.
   *
   * @return List of templates
   */
  @GetMapping(value = "/templates", produces = MediaType.APPLICATION_JSON_VALUE)
  public List<Template> getAllTemplates() {
    if (templateService == null) {
      throw new NotConfiguredServiceException(TemplateService.class.getSimpleName());
    }

    return templateService.getAllTemplates();
  }

  /**
   * Get template by given id.
   *
   * @param id Message template id
   * @return Found template
   */
  @GetMapping(value = "/templates/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
  public Template getById(@PathVariable int id) {
    if (templateService == null) {
      throw new NotConfiguredServiceException(TemplateService.class.getSimpleName());
    }

    return templateService.getById(id);
  }
}
