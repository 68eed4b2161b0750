/*
 * Turns a failed servlet request into an error view. It reads the status code, original URI and
 * throwable left by the container and Spring Boot's ErrorAttributes. If an
 * ExceptionProcessCustomizer matches the throwable or one of its causes, the first such customizer
 * may override the status and message; otherwise code, message and response are copied from the
 * first CattleResponseException or CattleException in the cause chain. The collected map then
 * fills either an HTML page resolved from WebProperties error pages or a Jackson JSON view. The
 * helpers walk cause chains recursively and share only the constant keys below.
 */
package org.ralmemex.webmvc.exception;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.ralmemex.aop.context.SpringContext;
import org.ralmemex.aop.resource.Resource;
import org.ralmemex.exception.CattleException;
import org.ralmemex.exception.CattleResponseException;
import org.ralmemex.exception.web.ExceptionProcessCustomizer;
import org.ralmemex.exception.web.ExceptionProcessResponse;
import org.ralmemex.web.WebProperties;
import org.ralmemex.webmvc.view.HtmlPageView;
import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

/**
 * Holds only static helpers and no instance state; the constants are the model keys and header
 * values written into every error response.
 */
class ExceptionHandlerUtils {

    /**
     * 分隔符
     */
    private static final String SEPARATE = "/";

    /**
     * 异常堆栈中请求路径 key
     */
    private static final String PATH = "path";

    /**
     * 异常堆栈中消息 key
     */
    private static final String MESSAGE = "message";

    /**
     * 异常堆栈中 http 状态码 key
     */
    private static final String STATUS = "status";

    /**
     * 异常堆栈中 http 错误名称 key
     */
    private static final String ERROR = "error";

    /**
     * 异常堆栈中 自定义异常码 key
     */
    private static final String EXCEPTION_CODE = "error-code";

    /**
     * 异常堆栈中 自定义响应 key
     */
    private static final String EXCEPTION_RESPONSE = "response";

    /**
     * 异常堆栈中 处理状态 key
     */
    private static final String MESSAGE_STATUS = "success";

    /**
     * 异常堆栈中 处理来源 key
     */
    private static final String MESSAGE_SOURCE = "source";

    /**
     * http 头中 处理来源 {@link #MESSAGE_SOURCE} 标记
     */
    private static final String SOURCE_OWNER = "cattle";

    /**
     * 异常信息
     *
     * @param request 当前请求
     * @param response 响应
     * @param errorAttributes 异常信息
     * @param webProperties web 属性
     * @param isHtml 是否 html
     * @param pageUseTemplate 是否页面使用模板
     * @param exceptionProcessCustomizers 多个异常自定义配置
     * @return 模型
     */
    public static ModelAndView getExceptionModelAndView (HttpServletRequest request, HttpServletResponse response,
                                                         ErrorAttributes errorAttributes, WebProperties webProperties,
                                                         boolean isHtml, boolean pageUseTemplate,
                                                         ExceptionProcessCustomizer[] exceptionProcessCustomizers) {
        // During an error dispatch the servlet container stores the status code and original URI
        // as request attributes; either may be null, and a null status is later filled from the
        // error attributes or set to 500.
        Integer httpStatusCode = (Integer) request.getAttribute("jakarta.servlet.error.status_code");
        Throwable exception = errorAttributes.getError(new ServletWebRequest(request));
        String path = (String) request.getAttribute("jakarta.servlet.error.request_uri");
        Map<String, Object> exceptionResponseMap = new HashMap<>(3);
        if (StringUtils.isNotBlank(path)) {
            exceptionResponseMap.put(PATH, path);
        }
        if (exception != null) {
            // Unwraps only one level, so the exception carried inside an
            // UndeclaredThrowableException is what the customizer match and the Cattle lookup
            // inspect.
            if (exception instanceof UndeclaredThrowableException) {
                exception = exception.getCause();
            }
            String message = exception.getMessage();
            ExceptionProcessCustomizer exceptionProcessCustomizer = null;
            // Array order decides which customizer applies: the first one whose type matches the
            // exception or any of its causes wins, and later matches are ignored.
            if (ArrayUtils.isNotEmpty(exceptionProcessCustomizers)) {
                for (ExceptionProcessCustomizer customizer : exceptionProcessCustomizers) {
                    if (classEquals(customizer.getType(), exception)) {
                        exceptionProcessCustomizer = customizer;
                        break;
                    }
                }
            }
            if (exceptionProcessCustomizer != null) {
                // The match may have come from a cause, so the nearest exception in the chain that
                // is assignable to the type is handed to customize; for example, a wrapper around
                // an IllegalStateException passes the IllegalStateException itself.
                Throwable targetException = getException(exceptionProcessCustomizer.getType(), exception);
                ExceptionProcessResponse exceptionProcessResponse = exceptionProcessCustomizer.customize(targetException);
                Integer responseStatusCode = exceptionProcessResponse.getHttpStatusCode();
                String responseMessage = exceptionProcessResponse.getMessage();
                // Null, -1 and 0 all mean that the current status is kept, so a customizer
                // returning 0 leaves the container's code in place.
                if (responseStatusCode != null && responseStatusCode != -1 && responseStatusCode != 0) {
                    httpStatusCode = responseStatusCode;
                }
                // A blank customized message keeps the exception's own message.
                if (StringUtils.isNotBlank(responseMessage)) {
                    message = responseMessage;
                }
            } else {
                // Runs only when no customizer matched; a null result means the chain holds no
                // Cattle exception, and MapUtils.isNotEmpty treats that as nothing to copy.
                Map<String, Object> cattleExceptionInfo = getCattleExceptionInfo(exception);
                if (MapUtils.isNotEmpty(cattleExceptionInfo)) {
                    if (cattleExceptionInfo.containsKey(EXCEPTION_CODE)) {
                        exceptionResponseMap.put(EXCEPTION_CODE, cattleExceptionInfo.get(EXCEPTION_CODE));
                    }
                    if (cattleExceptionInfo.containsKey(MESSAGE)) {
                        message = (String) cattleExceptionInfo.get(MESSAGE);
                    }
                    if (cattleExceptionInfo.containsKey(EXCEPTION_RESPONSE)) {
                        exceptionResponseMap.put(EXCEPTION_RESPONSE, cattleExceptionInfo.get(EXCEPTION_RESPONSE));
                    }
                }
            }
            exceptionResponseMap.put(MESSAGE, message);
        } else {
            // With no throwable, falls back to Spring Boot's error attributes with the message
            // included, taking the reason phrase under "error" when the message is blank. Their
            // status is used only if the container attribute was absent.
            Map<String, Object> errorAttr = errorAttributes.getErrorAttributes(new ServletWebRequest(request),
                    ErrorAttributeOptions.of(ErrorAttributeOptions.Include.MESSAGE));
            String message = (String) errorAttr.get(MESSAGE);
            if (StringUtils.isBlank(message)) {
                message = (String) errorAttr.get(ERROR);
            }
            if (httpStatusCode == null) {
                httpStatusCode = (Integer) errorAttr.get(STATUS);
            }
            exceptionResponseMap.put(MESSAGE, message);
        }
        // Final fallback to 500 so that HttpStatusCode.valueOf below always receives a value.
        if (httpStatusCode == null) {
            httpStatusCode = HttpStatus.INTERNAL_SERVER_ERROR.value();
        }
        exceptionResponseMap.put(MESSAGE_STATUS, false);
        // Every error response carries the source header with the fixed owner value, whether it is
        // rendered as HTML or JSON.
        response.addHeader(MESSAGE_SOURCE, SOURCE_OWNER);
        ModelAndView modelAndView = null;
        // A null result (no error page configured or no file found) makes the request fall through
        // to the JSON view below.
        if (isHtml) {
            modelAndView = processExceptionHtmlView(httpStatusCode, webProperties, pageUseTemplate);
        }
        if (modelAndView == null) {
            modelAndView = new ModelAndView(new MappingJackson2JsonView());
        }
        // The collected entries become the JSON body properties or the model of the HTML page or
        // template.
        modelAndView.addAllObjects(exceptionResponseMap);
        modelAndView.setStatus(HttpStatusCode.valueOf(httpStatusCode));

        return modelAndView;
    }

    /**
     * 目标类型 {@code type} 和实际异常 {@code exception} 比较
     *
     * @param type 目标类型
     * @param exception 实际异常
     * @return 异常
     */
    private static Throwable getException (Class<?> type, Throwable exception) {
        // Applies the same assignability test as classEquals but returns the matching exception;
        // it yields null when no exception in the chain matches.
        Class<?> exceptionClass = exception.getClass();
        if (type == exceptionClass || type.isAssignableFrom(exceptionClass)) {
            return exception;
        }
        Throwable causeException = exception.getCause();
        if (causeException != null) {
            return getException(type, causeException);
        }
        return null;
    }

    /**
     * 异常是否为指定类型
     *
     * @param type 异常类型
     * @param exception 异常信息
     * @return 如果是返回 {@code true}, 否则返回 {@code false}
     */
    private static boolean classEquals (Class<?> type, Throwable exception) {
        // A null exception marks the end of the cause chain and stops the recursion.
        if (type == null || exception == null) {
            return false;
        }
        Class<?> exceptionClass = exception.getClass();
        if (type == exceptionClass || type.isAssignableFrom(exceptionClass)) {
            return true;
        }
        Throwable causeException = exception.getCause();
        return classEquals(type, causeException);
    }

    /**
     * 异常页面视图
     *
     * @param httpStatusCode http 状态码
     * @param webProperties web 属性
     * @param pageUseTemplate 是否页面使用模板, 如果使用模板则需要配置为 {@code true}
     * @return 异常页面视图
     */
    private static ModelAndView processExceptionHtmlView (int httpStatusCode, WebProperties webProperties, boolean pageUseTemplate) {
        String page = null;
        WebProperties.ErrorPage errorPage = webProperties.getErrorPage();
        if (errorPage == null) {
            return null;
        }

        // A status-specific page takes priority and the default page is the fallback; for example,
        // a mapped 404 uses its own page, while an unmapped 503 uses the default.
        if (MapUtils.isNotEmpty(errorPage.getStatusCodePages())) {
            page = errorPage.getStatusCodePages().get(httpStatusCode);
        }
        if (StringUtils.isBlank(page)) {
            page = errorPage.getDefaultPage();
        }

        // Removes a single leading slash, so "/error/404.html" becomes "error/404.html" before it
        // is passed to the request matchers and to the resource loader.
        if (StringUtils.isNotBlank(page) && page.startsWith(SEPARATE)) {
            page = page.substring(1);
        }
        ModelAndView modelAndView = null;
        // Static resources must be configured in both modes, because the page is searched for in
        // their directory locations.
        if (StringUtils.isNotBlank(page) && CollectionUtils.isNotEmpty(webProperties.getStaticResources())) {
            final String pageLocation = page;
            // Static mode: the first static resource that has directory locations, accepts the
            // page path and actually yields the file supplies the resource served by HtmlPageView.
            if (!pageUseTemplate) {
                List<WebProperties.StaticResource> staticResources = webProperties.getStaticResources();
                if (CollectionUtils.isEmpty(staticResources)) {
                    return null;
                }
                Resource resource = null;
                for (WebProperties.StaticResource staticResource : staticResources) {
                    // Skips entries without directory locations and entries whose request matcher
                    // rejects the page path.
                    if (!CollectionUtils.isNotEmpty(staticResource.getDirectoryLocations()) ||
                            !staticResource.getRequestMatcher().matches(pageLocation)) {
                        continue;
                    }
                    resource = SpringContext.get().getClassResourceLoader().getResource(staticResource.getDirectoryLocations(),
                            pageLocation, true);
                    if (resource != null) {
                        break;
                    }
                }
                if (resource != null) {
                    modelAndView = new ModelAndView(new HtmlPageView(resource));
                }
            } else {
                // Template mode: the stripped page path is used as the view name, but only if some
                // static resource location holds page plus the template suffix. For example,
                // "error/500" with suffix ".html" requires "error/500.html" to exist.
                WebProperties.TemplateResource templateResource = webProperties.getTemplateResource();
                if (templateResource == null) {
                    return null;
                }
                List<WebProperties.StaticResource> staticResources = webProperties.getStaticResources();
                if (CollectionUtils.isEmpty(staticResources)) {
                    return null;
                }
                // The pageUseTemplate term is always true inside this branch; the check succeeds
                // as soon as one matching location contains the file.
                if (staticResources.stream().anyMatch(staticResource ->
                        pageUseTemplate && CollectionUtils.isNotEmpty(staticResource.getDirectoryLocations()) &&
                            staticResource.getRequestMatcher().matches(pageLocation) &&
                                SpringContext.get().getClassResourceLoader().getResource(staticResource.getDirectoryLocations(),
                                        pageLocation + templateResource.getSuffix()) != null)) {
                    modelAndView = new ModelAndView(page);
                }
            }
        }

        return modelAndView;
    }

    /**
     * 获取自定义返回参数
     *
     * @param e 异常
     * @return 自定义返回参数
     */
    private static Map<String, Object> getCattleExceptionInfo (Throwable e) {
        // CattleResponseException is tested before CattleException. A code of 0 means that no code
        // is set, and a blank message or response is left out, so the returned map may be empty.
        if (e instanceof CattleResponseException exception) {
            Map<String, Object> exceptionInfo = new HashMap<>(0);
            if (exception.getCode() != 0) {
                exceptionInfo.put(EXCEPTION_CODE, exception.getCode());
            }
            if (StringUtils.isNotBlank(exception.getMessage())) {
                exceptionInfo.put(MESSAGE, exception.getMessage());
            }
            if (StringUtils.isNotBlank(exception.getResponse())) {
                exceptionInfo.put(EXCEPTION_RESPONSE, exception.getResponse());
            }
            return exceptionInfo;
        } else if (e instanceof CattleException cattleException) {
            Map<String, Object> exceptionInfo = new HashMap<>(0);
            if (cattleException.getCode() != 0) {
                exceptionInfo.put(EXCEPTION_CODE, cattleException.getCode());
            }
            if (StringUtils.isNotBlank(cattleException.getMessage())) {
                exceptionInfo.put(MESSAGE, cattleException.getMessage());
            }
            return exceptionInfo;
        } else if (e.getCause() != null) {
            return getCattleExceptionInfo(e.getCause());
        }
        return null;
    }

}
