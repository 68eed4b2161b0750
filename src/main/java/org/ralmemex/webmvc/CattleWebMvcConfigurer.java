/*
 * Plugs two settings into Spring MVC from the framework's own web configuration. Argument
 * resolvers are looked up as classes carrying the MethodArgumentResolver annotation. Static
 * resource handlers, and one Cache-Control setting shared by all of them, are built from the
 * WebProperties given to the constructor. Spring calls both callbacks while it assembles the MVC
 * setup, so the properties must already be bound by then.
 */
package org.ralmemex.webmvc;

import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.ralmemex.aop.utils.ReflectionsFactory;
import org.ralmemex.aop.utils.SimpleReflectUtils;
import org.ralmemex.web.WebProperties;
import org.ralmemex.web.annotation.MethodArgumentResolver;
import org.springframework.http.CacheControl;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

class CattleWebMvcConfigurer implements WebMvcConfigurer {

    private final WebProperties webProperties;

    public CattleWebMvcConfigurer(WebProperties webProperties) {
        this.webProperties = webProperties;
    }

    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
        List<Class<?>> methodArgumentResolverClasses = ReflectionsFactory.getTypesAnnotatedWith(MethodArgumentResolver.class);
        if (CollectionUtils.isNotEmpty(methodArgumentResolverClasses)) {
            methodArgumentResolverClasses.forEach(methodArgumentResolverClass -> {
                // Annotated classes that do not implement HandlerMethodArgumentResolver are
                // skipped silently rather than failing startup.
                if (HandlerMethodArgumentResolver.class.isAssignableFrom(methodArgumentResolverClass)) {
                    // Resolvers are appended in the order the lookup returns them, after any
                    // already in the list, each as a new instance made by
                    // SimpleReflectUtils.instance.
                    resolvers.add((HandlerMethodArgumentResolver) SimpleReflectUtils.instance(methodArgumentResolverClass));
                }
            });
        }
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        List<WebProperties.StaticResource> staticResources = webProperties.getStaticResources();
        if (CollectionUtils.isEmpty(staticResources)) {
            return;
        }
        // 处理缓存控制
        WebProperties.StaticResourceCache cache = webProperties.getStaticResourceCache();
        CacheControl cacheControl = null;
        if (cache != null) {
            // A max age above zero seconds gives max-age, plus must-revalidate when that flag is
            // set, e.g. 3600 seconds gives "max-age=3600, must-revalidate". Exactly zero gives
            // no-store or no-cache. A negative or missing value sends no header at all. A positive
            // duration under one second counts as zero because getSeconds truncates.
            cacheControl = Optional.ofNullable(cache.getMaxAge()).map(maxAge -> {
                CacheControl control = null;
                if (maxAge.getSeconds() > 0) {
                    control = CacheControl.maxAge(maxAge);
                    if (cache.isMustRevalidate()) {
                        control = control.mustRevalidate();
                    }
                } else if (maxAge.getSeconds() == 0) {
                    control = cache.isNoStore() ? CacheControl.noStore() : CacheControl.noCache();
                }
                return control;
            }).orElse(null);
            // The private, public and no-transform flags are applied only on top of a base
            // directive from the step above; when there is none they are ignored.
            cacheControl = Optional.ofNullable(cacheControl).map(control -> {
                if (cache.isCachePrivate()) {
                    control = control.cachePrivate();
                }
                if (cache.isCachePublic()) {
                    control = control.cachePublic();
                }
                if (cache.isNoTransform()) {
                    control = control.noTransform();
                }
                return control;
            }).orElse(null);
        }
        // Entries with a blank URL pattern or no directory locations are skipped without error,
        // and every handler that is registered gets the same cacheControl object.
        for (WebProperties.StaticResource staticResource : staticResources) {
            if (StringUtils.isNotBlank(staticResource.getUrlPattern()) &&
                    CollectionUtils.isNotEmpty(staticResource.getDirectoryLocations())) {
                // 配置静态资源路径
                ResourceHandlerRegistration registration = registry.addResourceHandler(staticResource.getUrlPattern())
                        .addResourceLocations(staticResource.getDirectoryLocations().toArray(String[]::new));
                // 配置缓存
                Optional.ofNullable(cacheControl).ifPresent(registration::setCacheControl);
            }
        }
    }

}
