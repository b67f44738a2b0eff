package com.wm.app.b2b.server.util.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wm.app.b2b.server.ServiceException;
import com.wm.lang.ns.NSRESTResource;
import com.wm.util.Values;
import org.junit.jupiter.api.Test;

/** The URL template rules of a REST v2 resource: repeated parameters, shared methods on one template, OPTIONS. */
class RESTV2ResourceValidatorTest {

    static String check(String... templateAndMethod) {
        Values[] ops = new Values[templateAndMethod.length / 2];
        for (int i = 0; i < ops.length; i++) {
            ops[i] = new Values(new Object[][] {{"urlTemplate", templateAndMethod[2 * i]}, {"serviceName", "svc" + i},
                {"methods", new String[] {templateAndMethod[2 * i + 1]}}});
        }
        NSRESTResource r = NSRESTResource.create(null, new Values(new Object[][] {
            {"restResource", new Values(new Object[][] {{"name", "items"}, {"operations", ops}})}}));
        try {
            new RESTV2ResourceValidator(r).validate();
            return "valid";
        } catch (ServiceException e) {
            return e.getMessage();
        }
    }

    @Test
    void templateRules() {
        assertEquals("valid", check("/items/{id}", "GET", "/items/{id}", "POST", "/items", "GET"));
        assertEquals("URL template /items/{id}/{id} repeats the path parameters [id].", check("/items/{id}/{id}", "GET"));
        assertEquals("HTTP method OPTIONS cannot be mapped to a service.", check("/items", "OPTIONS"));
        assertEquals("URL template /items/{key} is ambiguous with URL template /items/{id} for the HTTP methods [GET].",
                check("/items/{id}", "GET", "/items/{key}", "GET"));
    }

    @Test
    void aLiteralTemplateThatAnEarlierTemplateMatchesIsAmbiguousOnSharedMethods() {
        assertEquals("URL template /items/new is ambiguous with URL template /items/{id} for the HTTP methods [GET].",
                check("/items/{id}", "GET", "/items/new", "GET"));
        assertEquals("valid", check("/items/{id}", "GET", "/items/new", "POST"));
    }
}
