/*
 * Looks up one template by numeric id through TemplateService and returns it as a list holding
 * zero or one TemplateItem DTOs. The service is optional at injection, so the handler can be built
 * without it, and process checks for it on every call before reading the request.
 */
package org.cyberix.softwlc.notification.service.handler;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.cyberix.softwlc.notification.service.bean.AsyncHandler;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.cyberix.softwlc.notification.service.object.template.Template;
import org.cyberix.softwlc.notification.service.template.TemplateService;
import org.cyberix.softwlc.notification.template.GetTemplateByIdRequest;
import org.cyberix.softwlc.notification.template.GetTemplateResponse;
import org.cyberix.softwlc.notification.template.TemplateItem;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

@AsyncHandler(request = "getTemplateById")
public class GetTemplateByIdHandler extends SyncRequestHandler<GetTemplateByIdRequest, GetTemplateResponse> {
    private final TemplateService templateService;

    /**
     * required = false lets construction succeed with a null service when no TemplateService bean
     * exists.
     */
    public GetTemplateByIdHandler(@Autowired(required = false) TemplateService templateService) {
        this.templateService = templateService;
    }

    @Override
    public GetTemplateByIdRequest getInstanceOfRequest(JSONObject jsonObject) {
        return new GetTemplateByIdRequest(jsonObject);
    }

    @Override
    protected GetTemplateResponse process(RequestContext<GetTemplateByIdRequest, ?> context) throws Exception {
        // Throws NullPointerException with this message when no service was injected, so a request
        // fails instead of the handler's creation.
        Objects.requireNonNull(templateService, "Template service is not initialized.");
        GetTemplateByIdRequest request = context.getRequest();
        int id = request.getId();
        Template template = templateService.getById(id);
        // An unknown id gives an empty list rather than an error, so a caller tells found from not
        // found by the list's size.
        List<TemplateItem> result = template == null
                ? Collections.emptyList()
                : Collections.singletonList(template.convertToDto());

        return new GetTemplateResponse(result);
    }
}
