/*
 * Spring MVC error controller whose single handler only decides whether HTML is wanted; the model
 * and view are built by ExceptionWebUtils from the collaborators this class holds. Whether HTML
 * error pages come from templates or static files is read once, after construction, from a JVM
 * system property, and the same value is used for every later request.
 */
package org.ralmemex.webmvc.exception;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.ralmemex.aop.resource.ResourceLoaderEnhancer;
import org.ralmemex.utils.exception.BaseExceptionCustomizer;
import org.ralmemex.web.WebProperties;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * 统一异常处理
 * <p>
 * Serves the error path. The Accept header decides between an HTML page and JSON.
 */
@Controller
@RequestMapping(value = "${server.error.path:${error.path:/error}}")
public class ExceptionController implements ErrorController, InitializingBean {

    private final Environment environment;
    private final ResourceLoaderEnhancer resourceLoader;
    private final ErrorAttributes errorAttributes;
    private final WebProperties webProperties;
    /**
     * May be null, since the auto-configuration injects it as a nullable set.
     */
    private final Set<BaseExceptionCustomizer> exceptionCustomizers;
    /**
     * Not final because it is filled in afterPropertiesSet; it stays false until that callback
     * runs.
     */
    private boolean pageUseTemplate;

    public ExceptionController(Environment environment,
                               ResourceLoaderEnhancer resourceLoader,
                               ErrorAttributes errorAttributes,
                               WebProperties webProperties,
                               Set<BaseExceptionCustomizer> exceptionCustomizers) {
        this.environment = environment;
        this.resourceLoader = resourceLoader;
        this.errorAttributes = errorAttributes;
        this.webProperties = webProperties;
        this.exceptionCustomizers = exceptionCustomizers;
    }


    /**
     * The only handler: it answers every Accept header, with an HTML page or the JSON fallback.
     */
    @RequestMapping
    public ModelAndView errorHtml(HttpServletRequest request, HttpServletResponse response) {

        String acceptHeader = request.getHeader("Accept");
        boolean isHtml = StringUtils.contains(acceptHeader, MediaType.TEXT_HTML_VALUE);

        return ExceptionWebUtils.getExceptionModelAndView(environment, resourceLoader, request, response,
                errorAttributes, webProperties, isHtml, pageUseTemplate, exceptionCustomizers);
    }


    @Override
    public void afterPropertiesSet() throws Exception {
        // Enabled with -Dpage-use-template=true. BooleanUtils also accepts values like "yes" or
        // "on", and any other value, including the default, means false, so static pages are used.
        this.pageUseTemplate = BooleanUtils.toBoolean(System.getProperty("page-use-template", "false"));
    }
}
