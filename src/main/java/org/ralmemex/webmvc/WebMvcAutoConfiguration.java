/*
 * Auto-configuration that wires the web layer. It registers the MVC configurer and a
 * highest-priority Spring Security filter chain that opens the error page, the favicon and the
 * configured paths to anonymous access. It also adds a strict HTTP firewall, the error controller,
 * and a customizer that maps security and MVC errors to status codes. It runs before Spring Boot's
 * ErrorMvcAutoConfiguration, so the controller registered here as errorController already exists
 * when Boot looks for an ErrorController, and Boot's own one backs off. Four of the beans step
 * aside when the application defines its own.
 */
package org.ralmemex.webmvc;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.ralmemex.aop.resource.ResourceLoaderEnhancer;
import org.ralmemex.utils.exception.BaseExceptionCustomizer;
import org.ralmemex.utils.exception.ExceptionProcessResponse;
import org.ralmemex.web.WebProperties;
import org.ralmemex.webmvc.exception.ExceptionAdvice;
import org.ralmemex.webmvc.exception.ExceptionController;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.SearchStrategy;
import org.springframework.boot.autoconfigure.web.servlet.error.ErrorMvcAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.lang.Nullable;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.firewall.HttpFirewall;
import org.springframework.security.web.firewall.HttpStatusRequestRejectedHandler;
import org.springframework.security.web.firewall.RequestRejectedHandler;
import org.springframework.security.web.firewall.StrictHttpFirewall;
import org.springframework.security.web.header.writers.XXssProtectionHeaderWriter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.ErrorResponse;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@AutoConfiguration(before = ErrorMvcAutoConfiguration.class)
@EnableWebMvc
@EnableConfigurationProperties(WebProperties.class)
@Import(ExceptionAdvice.class)
public class WebMvcAutoConfiguration {


    /**
     * Resolved from server.error.path, then error.path, then the literal /error.
     * ExceptionController's mapping uses the same expression, so the permitted path and the
     * handled path stay aligned.
     */
    @Value("${server.error.path:${error.path:/error}}")
    private String errorPath;


    @Bean
    public WebMvcConfigurer webMvcConfigurer(WebProperties webProperties) {
        return new CattleWebMvcConfigurer(webProperties);
    }


    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public SecurityFilterChain webMvcSecurityFilterChain(HttpSecurity httpSecurity, WebProperties webProperties) throws Exception {
        List<RequestMatcher> requestMatchers = new ArrayList<>();
        // Only GET requests to the error path are matched here.
        requestMatchers.add(AntPathRequestMatcher.antMatcher(HttpMethod.GET, errorPath));
        requestMatchers.add(AntPathRequestMatcher.antMatcher(HttpMethod.GET, "/favicon.ico"));
        // Static resource ignore paths are limited to GET, while the general ignore paths in the
        // next step match any HTTP method.
        if (CollectionUtils.isNotEmpty(webProperties.getSecurityIgnoreStaticResourcePaths())) {
            webProperties.getSecurityIgnoreStaticResourcePaths().forEach(securityIgnoreStaticResourcePath -> {
                requestMatchers.add(AntPathRequestMatcher.antMatcher(HttpMethod.GET, securityIgnoreStaticResourcePath));
            });
        }
        if (CollectionUtils.isNotEmpty(webProperties.getSecurityIgnorePaths())) {
            webProperties.getSecurityIgnorePaths().forEach(securityIgnorePath -> {
                requestMatchers.add(AntPathRequestMatcher.antMatcher(securityIgnorePath));
            });
        }
        // A request belongs to this chain if any one matcher matches. With nothing configured, the
        // chain still covers the error path and the favicon.
        RequestMatcher requestMatcher = new OrRequestMatcher(requestMatchers);
        // securityMatcher limits this chain to the matched requests, so inside it they are all
        // permitted and exempt from CSRF; requests outside the matcher are left to other filter
        // chains. Responses handled here get X-Frame-Options SAMEORIGIN, X-XSS-Protection "1;
        // mode=block" and X-Content-Type-Options nosniff.
        httpSecurity.securityMatcher(requestMatcher)
                .authorizeHttpRequests(authorize -> authorize.requestMatchers(requestMatcher).permitAll().anyRequest().authenticated())
                .csrf(csrf -> csrf.ignoringRequestMatchers(requestMatcher))
                .headers(headers -> headers
                        .frameOptions(frameOptions -> frameOptions.sameOrigin())
                        .xssProtection(xssProtection -> xssProtection.headerValue(XXssProtectionHeaderWriter.HeaderValue.ENABLED_MODE_BLOCK))
                        .contentTypeOptions(Customizer.withDefaults())
                );
        return httpSecurity.build();
    }


    @Bean
    @ConditionalOnMissingBean
    public HttpFirewall httpFirewall(WebProperties webProperties) {
        StrictHttpFirewall firewall = new StrictHttpFirewall();
        // With no configured methods the firewall keeps its built-in allowed set; a configured
        // list replaces that set entirely rather than adding to it.
        if (CollectionUtils.isNotEmpty(webProperties.getAllowedHttpMethods())) {
            firewall.setAllowedHttpMethods(webProperties.getAllowedHttpMethods());
        }
        return firewall;
    }

    @Bean
    @ConditionalOnMissingBean
    public RequestRejectedHandler requestRejectedHandler() {
        // Requests the firewall rejects get an HTTP status response, 400 by default, instead of an
        // exception escaping the filter chain.
        return new HttpStatusRequestRejectedHandler();
    }


    @Bean
    @ConditionalOnMissingBean
    public ResourceLoaderEnhancer resourceLoaderEnhancer(ResourceLoader resourceLoader) {
        return new ResourceLoaderEnhancer(resourceLoader);
    }


    /**
     * 错误信息处理
     */
    @Bean("errorController")
    @ConditionalOnMissingBean(value = ErrorController.class, search = SearchStrategy.CURRENT)
    public ExceptionController exceptionController(Environment environment,
                                                   ResourceLoaderEnhancer resourceLoader,
                                                   ErrorAttributes errorAttributes,
                                                   WebProperties webProperties,
                                                   @Nullable Set<BaseExceptionCustomizer> baseExceptionCustomizers) {
        // The customizer set is marked nullable, so the context still starts when no customizer
        // beans can be injected.
        return new ExceptionController(environment, resourceLoader, errorAttributes, webProperties, baseExceptionCustomizers);
    }


    @Bean
    public BaseExceptionCustomizer webmvcExceptionCustomizer() {
        // Registered with the two exception types it converts. AccessDeniedException becomes 403,
        // and an ErrorResponse keeps its own status code, e.g. a method-not-supported error stays
        // 405. Both carry the exception message and no error code or response body.
        return new BaseExceptionCustomizer(AccessDeniedException.class, ErrorResponse.class) {
            @Override
            protected ExceptionProcessResponse processException(Throwable exception) {
                if (exception instanceof AccessDeniedException) {
                    return new ExceptionProcessResponse(HttpStatus.FORBIDDEN.value(), null, exception.getMessage(), null);
                } else if (exception instanceof ErrorResponse errorResponse) {
                    return new ExceptionProcessResponse(errorResponse.getStatusCode().value(), null, exception.getMessage(), null);
                }
                // Any other exception gets null from this customizer.
                return null;
            }
        };
    }

}
