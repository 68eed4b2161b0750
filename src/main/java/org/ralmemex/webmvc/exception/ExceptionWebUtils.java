/*
 * Builds the ModelAndView for an error request. The message and status come from the exception
 * recorded in ErrorAttributes, run through the exception customizers, or from the error attributes
 * themselves when no exception is recorded. That result is merged with the servlet error request
 * attributes into a flat model. The model is rendered as a configured HTML error page, static or
 * template, or as JSON when HTML is not requested or no page is found.
 */
package org.ralmemex.webmvc.exception;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.ralmemex.aop.resource.ResourceEnhancer;
import org.ralmemex.aop.resource.ResourceLoaderEnhancer;
import org.ralmemex.utils.exception.BaseExceptionCustomizer;
import org.ralmemex.utils.exception.ExceptionHandlingUtils;
import org.ralmemex.utils.exception.ExceptionProcessResponse;
import org.ralmemex.web.WebProperties;
import org.ralmemex.webmvc.view.HtmlPageView;
import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

final class ExceptionWebUtils {

    private static final String SEPARATE = "/";
    private static final String STATUS = "status";
    private static final String ERROR = "error";


    private ExceptionWebUtils() {
    }


    /**
     * The model holds path when known, error-code and response when present, message, and success
     * set to false. The status comes from the processed response, then the servlet error status,
     * then 500. Example: an AccessDeniedException on /admin handled by the webmvc customizer gives
     * status 403, the exception's message and path /admin.
     */
    public static ModelAndView getExceptionModelAndView(Environment environment,
                                                        ResourceLoaderEnhancer resourceLoader,
                                                        HttpServletRequest request,
                                                        HttpServletResponse response,
                                                        ErrorAttributes errorAttributes,
                                                        WebProperties webProperties,
                                                        boolean isHtml,
                                                        boolean pageUseTemplate,
                                                        Set<BaseExceptionCustomizer> exceptionCustomizers) {
        Throwable exception = errorAttributes.getError(new ServletWebRequest(request));
        // 优先处理异常
        ExceptionProcessResponse exceptionProcessResponse;
        if (exception != null) {
            exceptionProcessResponse = ExceptionHandlingUtils.processException(exceptionCustomizers, exception);
        } else {
            // Only the message is added to the default attributes, so no stack trace or binding
            // errors are read.
            Map<String, Object> errorAttr = errorAttributes.getErrorAttributes(new ServletWebRequest(request), ErrorAttributeOptions.of(ErrorAttributeOptions.Include.MESSAGE));
            Integer httpStatus = (Integer) errorAttr.get(STATUS);
            String message = (String) errorAttr.get("message");
            // A blank message falls back to the error attribute, which holds the status reason
            // phrase, e.g. "Not Found" for 404.
            if (StringUtils.isBlank(message)) {
                message = (String) errorAttr.get(ERROR);
            }
            exceptionProcessResponse = new ExceptionProcessResponse(httpStatus, null, message, null);
        }

        // Taken from the servlet container's error attributes; this status is only a fallback and
        // is replaced below when the processed response carries one.
        Integer httpStatusCode = (Integer) request.getAttribute(RequestDispatcher.ERROR_STATUS_CODE);
        String path = (String) request.getAttribute(RequestDispatcher.ERROR_REQUEST_URI);
        Map<String, Object> exceptionResponseMap = new HashMap<>(3);
        if (StringUtils.isNotBlank(path)) {
            exceptionResponseMap.put("path", path);
        }
        if (null != exceptionProcessResponse.httpStatus()) {
            httpStatusCode = exceptionProcessResponse.httpStatus();
        }
        if (null != exceptionProcessResponse.exceptionCode()) {
            exceptionResponseMap.put("error-code", exceptionProcessResponse.exceptionCode());
        }

        exceptionResponseMap.put("message", exceptionProcessResponse.message());
        if (StringUtils.isNotBlank(exceptionProcessResponse.response())) {
            exceptionResponseMap.put("response", exceptionProcessResponse.response());
        }

        // Neither source gave a status, so the response defaults to 500.
        if (null == httpStatusCode) {
            httpStatusCode = HttpStatus.INTERNAL_SERVER_ERROR.value();
        }
        exceptionResponseMap.put("success", false);

        // set header
        response.addHeader("source", "cattle");
        ModelAndView modelAndView = null;
        if (isHtml) {
            modelAndView = processExceptionHtmlView(environment, resourceLoader, httpStatusCode, webProperties, pageUseTemplate);
        }
        // JSON is used for non-HTML requests and whenever no HTML page could be resolved, so an
        // HTML request still gets an error body.
        if (modelAndView == null) {
            modelAndView = new ModelAndView(new MappingJackson2JsonView());
        }
        modelAndView.addAllObjects(exceptionResponseMap);
        // HttpStatusCode.valueOf accepts any three-digit code, so a custom status from a
        // customizer passes through unchanged.
        modelAndView.setStatus(HttpStatusCode.valueOf(httpStatusCode));
        return modelAndView;
    }


    /**
     * Returns null whenever no page applies, which the caller takes as the cue to fall back to
     * JSON.
     */
    private static ModelAndView processExceptionHtmlView(Environment environment,
                                                         ResourceLoaderEnhancer resourceLoader,
                                                         int httpStatusCode,
                                                         WebProperties webProperties,
                                                         boolean pageUseTemplate) {
        // 查询页面
        String page = null;
        WebProperties.ErrorPage errorPage = webProperties.getErrorPage();
        if (errorPage == null) {
            return null;
        }
        // 根据编码查询
        if (MapUtils.isNotEmpty(errorPage.getStatusCodePages())) {
            // Exact status lookup, e.g. {404: "/errors/404.html"} with status 404 selects
            // "/errors/404.html", while a 500 with no entry falls through to the default page.
            page = errorPage.getStatusCodePages().get(httpStatusCode);
        }
        if (StringUtils.isBlank(page)) {
            // 查找default
            page = errorPage.getDefaultPage();
        }
        // One leading slash is removed, so "/errors/404.html" becomes "errors/404.html". This is
        // the form matched against static resource patterns and appended to the template
        // directory.
        if (StringUtils.isNotBlank(page) && page.startsWith(SEPARATE)) {
            page = page.substring(1);
        }
        // 处理页面
        ModelAndView modelAndView = null;
        if (StringUtils.isNotBlank(page)) {
            String pageLocation = page;
            if (!pageUseTemplate) {
                // 静态资源
                List<WebProperties.StaticResource> staticResources = webProperties.getStaticResources();
                if (CollectionUtils.isEmpty(staticResources)) {
                    return null;
                }
                ResourceEnhancer resource = null;
                // Static resources are tried in configuration order. The first one whose pattern
                // matches the page and whose directories yield the file wins.
                for (WebProperties.StaticResource staticResource : staticResources) {
                    if (!CollectionUtils.isNotEmpty(staticResource.getDirectoryLocations())) {
                        continue;
                    }
                    if (!staticResource.getRequestMatcher().matches(pageLocation)) {
                        continue;
                    }
                    resource = resourceLoader.getResource(staticResource.getDirectoryLocations(), pageLocation, true);
                    if (resource != null) {
                        break;
                    }
                }
                if (resource != null) {
                    // The located resource is wrapped with the Environment in an HtmlPageView.
                    modelAndView = new ModelAndView(new HtmlPageView(environment, resource));
                }
                return modelAndView;
            }
            // 模板
            WebProperties.TemplateResource templateResource = webProperties.getTemplateResource();
            if (templateResource == null) {
                return null;
            }
            // 优先处理静态资源
            boolean templatePageResource = webProperties.getStaticResources().stream().anyMatch(staticResource -> {
                if (!CollectionUtils.isNotEmpty(staticResource.getDirectoryLocations())) {
                    return false;
                }
                if (!staticResource.getRequestMatcher().matches(pageLocation)) {
                    return false;
                }
                return resourceLoader.getResource(staticResource.getDirectoryLocations(), pageLocation + templateResource.getSuffix()) != null;
            });
            // 再处理模板
            if (!templatePageResource) {
                // The template directory is joined by plain concatenation. For example,
                // "classpath:/templates/" with page "error/500" and suffix ".html" probes
                // "classpath:/templates/error/500.html", so the directory must end with a slash.
                templatePageResource = resourceLoader.getResource(templateResource.getDirectoryLocation() + pageLocation + templateResource.getSuffix()) != null;
            }
            if (templatePageResource) {
                // The view name is the page without its suffix, left for the configured view
                // resolver to turn into a template.
                modelAndView = new ModelAndView(pageLocation);
            }
        }

        return modelAndView;
    }

}
