/*
 * Renders an HTML resource as a Spring MVC view. It reads the resource in the chosen encoding and
 * drops any text before a lowercase doctype. It then fills each ${name} or ${name:default}
 * placeholder from the model or the Spring environment, and writes the page with no-cache headers.
 * The encoding set through the setter applies to every later render of the same instance.
 */
package org.ralmemex.webmvc.view;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.aop.resource.ResourceEnhancer;
import org.ralmemex.utils.auxiliary.StreamUtils;
import org.ralmemex.utils.auxiliary.StringTemplate;
import org.springframework.core.env.Environment;
import org.springframework.web.servlet.View;
import org.springframework.web.util.ContentCachingResponseWrapper;
import org.springframework.web.util.HtmlUtils;

/**
 * 内置HTML页面视图
 */
public class HtmlPageView implements View {

    /**
     * 系统环境对象
     * <p>
     * 用来读取配置信息
     */
    private final Environment environment;

    /**
     * 资源对象
     */
    private final ResourceEnhancer resource;

    /**
     * 字符编码模式
     */
    private String encodingScheme;

    /**
     * 构造函数
     *
     * @param environment 系统环境对象
     * @param resource    资源对象
     */
    public HtmlPageView(Environment environment, ResourceEnhancer resource) {
        this.environment = environment;
        this.resource = resource;
    }

    /**
     * 设置字符编码
     * <p>
     * 如果不设置，使用请求的字符编码，请求也没有时用 ISO-8859-1 编码
     *
     * @param encodingScheme 字符编码
     */
    public void setEncodingScheme(String encodingScheme) {
        this.encodingScheme = encodingScheme;
    }

    @Override
    public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {

        String enc = encodingScheme;

        if (enc == null) {
            enc = request.getCharacterEncoding();
        }

        if (enc == null) {
            enc = "ISO-8859-1";
        }

        String htmlContent;

        // The stream is closed by try-with-resources once it has been read into a string.
        try (InputStream is = resource.getInputStream()) {
            htmlContent = StreamUtils.inputStream2String(is, enc);
        }

        if (StringUtils.isNotEmpty(htmlContent)) {
            // The search is case-sensitive, so a page starting with "<!DOCTYPE html>" keeps any
            // text that comes before it.
            int pos = htmlContent.indexOf("<!doctype html>");

            if (pos >= 0) {
                htmlContent = htmlContent.substring(pos);
            }
        }

        // Each variable is the text between "${" and the first "}" that follows it, so
        // "${title:Home}" yields "title:Home".
        StringTemplate st = new StringTemplate(htmlContent, "\\$\\{([^\\}]*)\\}");

        Arrays.stream(st.getVariables()).forEach(variable -> {

            if (StringUtils.isNotBlank(variable)) {

                // Every ":" splits the text, so "a:b:c" gives the name "a" and the default "b",
                // and "c" is ignored.
                String[] variableArray = StringUtils.splitByWholeSeparator(variable, ":");

                String variableName = StringUtils.trim(variableArray[0]);

                String variableDefault = variableArray.length > 1 ? StringUtils.trim(variableArray[1]) : null;

                String variableValue;

                // Model entries win over environment properties and are HTML-escaped, since they can
                // carry request text; a key mapped to null gives an empty value. The default applies
                // only when the environment has no value.
                if (model.containsKey(variableName)) {
                    variableValue = HtmlUtils.htmlEscape(Objects.toString(model.get(variableName), ""));
                } else {
                    variableValue = environment.getProperty(variableName, variableDefault);
                }

                // The key is the raw placeholder text with its default, so "${title:Home}" is
                // replaced as a whole.
                st.setVariable(variable, variableValue);
            }
        });

        // The wrapper buffers the body, so nothing reaches the client until copyBodyToResponse
        // runs.
        ContentCachingResponseWrapper responseWrapper = new ContentCachingResponseWrapper(response);

        responseWrapper.setCharacterEncoding(enc);
        responseWrapper.setContentType("text/html;charset=" + enc);
        responseWrapper.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        responseWrapper.setHeader("Pragma", "no-cache");
        // A date of 0 is the epoch, which marks the page as already expired.
        responseWrapper.setDateHeader("Expires", 0);

        try (PrintWriter printWriter = responseWrapper.getWriter()) {
            printWriter.write(st.getParseResult());
        }

        // Without this copy the buffered page would never be written to the real response.
        responseWrapper.copyBodyToResponse();
    }
}
