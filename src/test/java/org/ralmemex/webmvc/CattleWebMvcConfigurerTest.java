package org.ralmemex.webmvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.mockito.ArgumentCaptor;
import org.ralmemex.web.WebProperties;
import org.springframework.http.CacheControl;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;

/**
 * The Cache-Control rules applied to static resource mappings.
 */
class CattleWebMvcConfigurerTest {

    /**
     * Rows: a zero max-age with noStore gives no-store alone; zero without it gives no-cache; a
     * negative max-age sets no Cache-Control whatever the flags; one hour with every flag but
     * noStore gives every directive in the order shown.
     */
    @ParameterizedTest
    @CsvSource(nullValues = "none", value = {
            "PT0S,  false, true,  false, false, false, no-store",
            "PT0S,  false, false, false, false, false, no-cache",
            "PT-1S, true,  true,  true,  true,  true,  none",
            "PT1H,  true,  false, true,  true,  true,  'max-age=3600, must-revalidate, no-transform, public, private'"})
    void cacheControl(Duration maxAge, boolean mustRevalidate, boolean noStore, boolean cachePrivate, boolean cachePublic,
                      boolean noTransform, String expected) {
        WebProperties.StaticResourceCache cache = new WebProperties.StaticResourceCache();
        cache.setMaxAge(maxAge);
        cache.setMustRevalidate(mustRevalidate);
        cache.setNoStore(noStore);
        cache.setCachePrivate(cachePrivate);
        cache.setCachePublic(cachePublic);
        cache.setNoTransform(noTransform);
        WebProperties.StaticResource staticResource = new WebProperties.StaticResource();
        staticResource.setUrlPattern("/**");
        staticResource.setDirectoryLocations(List.of("classpath:/static/"));
        WebProperties webProperties = new WebProperties();
        webProperties.setStaticResources(List.of(staticResource));
        webProperties.setStaticResourceCache(cache);

        ResourceHandlerRegistry registry = mock(ResourceHandlerRegistry.class);
        ResourceHandlerRegistration registration = mock(ResourceHandlerRegistration.class);
        when(registry.addResourceHandler("/**")).thenReturn(registration);
        // any(String[].class) matches the varargs call, so the chain returns the same registration
        // whatever locations are passed.
        when(registration.addResourceLocations(any(String[].class))).thenReturn(registration);
        new CattleWebMvcConfigurer(webProperties).addResourceHandlers(registry);

        verify(registration).addResourceLocations("classpath:/static/");
        ArgumentCaptor<CacheControl> cacheControl = ArgumentCaptor.forClass(CacheControl.class);
        // none in the CSV becomes null, meaning the mapping must get no Cache-Control at all.
        if (expected == null) {
            verify(registration, never()).setCacheControl(any());
        } else {
            verify(registration).setCacheControl(cacheControl.capture());
            // getHeaderValue renders the directives as one string, so the comparison covers their
            // order too.
            assertEquals(expected, cacheControl.getValue().getHeaderValue());
        }
    }
}
