/*
 * Handles any Throwable raised by Spring MVC controllers and turns it into a ModelAndView for the
 * error response. The handler only decides whether the client wants HTML and passes that flag, the
 * template setting and every injected collaborator to ExceptionWebUtils.getExceptionModelAndView,
 * which builds the result.
 */
package org.ralmemex.webmvc.exception;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.aop.resource.ResourceLoaderEnhancer;
import org.ralmemex.utils.exception.BaseExceptionCustomizer;
import org.ralmemex.web.WebProperties;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.core.env.Environment;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.ModelAndView;

@ControllerAdvice
public class ExceptionAdvice {

    private final Environment environment;

    private final ResourceLoaderEnhancer resourceLoader;

    private final ErrorAttributes errorAttributes;

    private final WebProperties webProperties;

    private final Set<BaseExceptionCustomizer> exceptionCustomizers;

    /**
     * Defaults to false when the property is absent and is passed through unchanged.
     */
    @Value("${page-use-template:false}")
    private boolean pageUseTemplate;

    public ExceptionAdvice(Environment environment, ResourceLoaderEnhancer resourceLoader, ErrorAttributes errorAttributes,
                           WebProperties webProperties, Set<BaseExceptionCustomizer> exceptionCustomizers) {
        this.environment = environment;
        this.resourceLoader = resourceLoader;
        this.errorAttributes = errorAttributes;
        this.webProperties = webProperties;
        this.exceptionCustomizers = exceptionCustomizers;
    }


    @ExceptionHandler({Throwable.class})
    public ModelAndView processThrowable(HttpServletRequest request, HttpServletResponse response, Throwable exception) {
        String acceptHeader = request.getHeader("Accept");
        boolean isHtml = StringUtils.contains(acceptHeader, "text/html");
        return ExceptionWebUtils.getExceptionModelAndView(environment, resourceLoader, request, response, errorAttributes, webProperties, isHtml, pageUseTemplate,
                exceptionCustomizers);
    }
}
