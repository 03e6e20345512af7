/*
 * A Spring MVC argument resolver for handler parameters typed exactly as org.json JSONObject.
 * supportsParameter picks them out, and resolveArgument reads the whole request body as UTF-8 and
 * parses it.
 */
package org.cyberix.softwlc.doors.resolver;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.core.MethodParameter;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Gives a JSONObject parameter the request body; an empty body gives an empty object.
 */
public class HandlerJsonObjectArgumentResolver implements HandlerMethodArgumentResolver {

  @Override
  public boolean supportsParameter(MethodParameter parameter) {
    // An exact type match, so a subclass or Map parameter is left to other resolvers.
    return JSONObject.class.equals(parameter.getParameterType());
  }

  @Override
  public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
      NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
    HttpServletRequest request = webRequest.getNativeRequest(HttpServletRequest.class);
    // Reads the raw input stream, which can be consumed only once. Malformed JSON makes the
    // JSONObject constructor throw.
    String body = StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8);
    // Whitespace counts as blank, so a body of "  \n" also gives {}.
    return body.isBlank() ? new JSONObject() : new JSONObject(body);
  }
}
