package org.ralmemex.example;

import org.ralmemex.web.annotation.MethodArgumentResolver;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Resolves a {@link Caller} parameter from the {@code X-Caller} header; found and registered by
 * the web module through {@link MethodArgumentResolver}.
 */
@MethodArgumentResolver
public class CallerArgumentResolver implements HandlerMethodArgumentResolver {

    /**
     * Who calls, as the {@code X-Caller} header tells.
     */
    public record Caller(String name) {
    }

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        // Exact type comparison, so only a Caller parameter is resolved here.
        return parameter.getParameterType() == Caller.class;
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
                                  NativeWebRequest webRequest, WebDataBinderFactory binderFactory) {
        String name = webRequest.getHeader("X-Caller");
        // A missing header gives guest, so a handler always gets a named Caller. An empty header
        // stays empty, since only null is replaced.
        return new Caller(name == null ? "guest" : name);
    }
}
