/*
 * Lists all templates of one category. The request's TemplateCategory is passed to TemplateService
 * by its enum constant name, and each returned Template is converted to a TemplateItem DTO,
 * keeping the order in which the service returns them. The service is injected optionally and is
 * checked on each call before the request is read.
 */
package org.cyberix.softwlc.notification.service.handler;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.cyberix.softwlc.notification.service.bean.AsyncHandler;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.cyberix.softwlc.notification.service.object.template.Template;
import org.cyberix.softwlc.notification.service.template.TemplateService;
import org.cyberix.softwlc.notification.template.GetTemplateByCategoryRequest;
import org.cyberix.softwlc.notification.template.GetTemplateResponse;
import org.cyberix.softwlc.notification.template.TemplateCategory;
import org.cyberix.softwlc.notification.template.TemplateItem;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

@AsyncHandler(request = "getTemplatesByCategory")
public class GetTemplatesByCategoryHandler extends SyncRequestHandler<GetTemplateByCategoryRequest, GetTemplateResponse> {
    private final TemplateService templateService;

    /**
     * May receive null when no TemplateService bean is present; the check in process handles that
     * case per request.
     */
    public GetTemplatesByCategoryHandler(@Autowired(required = false) TemplateService templateService) {
        this.templateService = templateService;
    }

    @Override
    public GetTemplateByCategoryRequest getInstanceOfRequest(JSONObject jsonObject) {
        return new GetTemplateByCategoryRequest(jsonObject);
    }

    @Override
    protected GetTemplateResponse process(RequestContext<GetTemplateByCategoryRequest, ?> context) throws Exception {
        // A missing service surfaces here as a NullPointerException with this message, for every
        // request while the bean is absent.
        Objects.requireNonNull(templateService, "Template service is not initialized.");
        GetTemplateByCategoryRequest request = context.getRequest();
        TemplateCategory category = request.getCategory();
        // The lookup key is the enum constant's name(), so renaming a constant changes which
        // stored category it matches.
        List<Template> templates = templateService.findByCategory(category.name());
        // An empty result from the service yields an empty item list in the response rather than
        // an error.
        List<TemplateItem> result = templates.stream()
                .map(Template::convertToDto)
                .collect(Collectors.toList());

        return new GetTemplateResponse(result);
    }
}
