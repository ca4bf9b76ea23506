/*
 * Boots a minimal Spring MVC context with @EnableCodeResult and checks through MockMvc how each
 * controller return value or thrown exception reaches the client. The endpoints cover an object, a
 * string, a prebuilt CodeResult, raw bytes, a Resource and two exceptions. call() performs a GET
 * and parses the body into a Map, so assertions compare the code, message and data fields. Plain
 * results are expected inside an envelope with code "0" and message "success". Exceptions become
 * envelopes carrying a code and the message, while existing envelopes and binary bodies pass
 * through untouched.
 */
package cloud.alvelor.base.basecode;

import cloud.alvelor.base.basecode.annotation.EnableCodeResult;
import cloud.alvelor.base.basecode.handler.CodeResult;
import cloud.alvelor.base.core.exception.OpenException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import tools.jackson.databind.json.JsonMapper;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

/** MockMvc against a small @EnableWebMvc @EnableCodeResult context; outside the scanned handler package. */
@SpringJUnitWebConfig(CodeResultAdviceTest.Config.class)
class CodeResultAdviceTest {

    record Greeting(String text) {
    }

    @RestController
    static class TestController {
        @GetMapping("/object")
        Greeting object() {
            return new Greeting("hi");
        }

        @GetMapping("/string")
        String string() {
            // The embedded quotes check that the string is escaped as a JSON value inside data
            // rather than written raw.
            return "plain \"text\"";
        }

        @GetMapping("/envelope")
        CodeResult<String> envelope() {
            // The envelope test expects these three values back unchanged as code, message and
            // data.
            return new CodeResult<>("42", "already wrapped", "x");
        }

        @GetMapping("/bytes")
        byte[] bytes() {
            return new byte[]{1, 2, 3};
        }

        @GetMapping("/file")
        Resource file() {
            return new ByteArrayResource(new byte[]{4, 5, 6});
        }

        @GetMapping("/open")
        String open() {
            // wrapsExceptions expects the second argument as the response code and the third as
            // its message.
            throw new OpenException("FLOW", "BASE-FLOW-INST-001", "instance not found");
        }

        @GetMapping("/other")
        String other() {
            // An exception that is not an OpenException is expected to fall back to
            // CodeResult.ERROR_CODE while keeping its own message.
            throw new IllegalStateException("boom");
        }
    }

    @Configuration
    @EnableWebMvc
    @EnableCodeResult
    static class Config {
        @Bean
        TestController testController() {
            return new TestController();
        }
    }

    @Autowired
    WebApplicationContext context;

    MockMvc mvc;

    @BeforeEach
    void setUp() {
        // Building MockMvc from the whole web context, rather than a standalone controller, brings
        // in the advice registered by @EnableCodeResult.
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    Map<?, ?> call(String path) throws Exception {
        String body = mvc.perform(get(path)).andReturn().getResponse().getContentAsString();
        // Comparing parsed Maps ignores field order and whitespace in the JSON text.
        return JsonMapper.builder().build().readValue(body, Map.class);
    }

    @Test
    void wrapsObjectAndStringResults() throws Exception {
        assertEquals(Map.of("code", "0", "message", "success", "data", Map.of("text", "hi")), call("/object"));
        assertEquals(Map.of("code", "0", "message", "success", "data", "plain \"text\""), call("/string"));
        // A String return is written as plain text by Spring's string converter, so this checks
        // that the wrapped string goes out as JSON instead.
        assertEquals("application/json",
                mvc.perform(get("/string")).andReturn().getResponse().getContentType());
    }

    @Test
    void wrapsExceptions() throws Exception {
        Map<?, ?> open = call("/open");
        assertEquals("BASE-FLOW-INST-001", open.get("code"));
        assertEquals("instance not found", open.get("message"));
        Map<?, ?> other = call("/other");
        // ERROR_CODE is compared by value, so changing the constant keeps this assertion in step.
        assertEquals(CodeResult.ERROR_CODE, other.get("code"));
        assertEquals("boom", other.get("message"));
    }

    @Test
    void leavesAnEnvelopeAlone() throws Exception {
        assertEquals(Map.of("code", "42", "message", "already wrapped", "data", "x"), call("/envelope"));
    }

    @Test
    void leavesDownloadsAlone() throws Exception {
        assertArrayEquals(new byte[]{1, 2, 3}, mvc.perform(get("/bytes")).andReturn().getResponse().getContentAsByteArray());
        assertArrayEquals(new byte[]{4, 5, 6}, mvc.perform(get("/file")).andReturn().getResponse().getContentAsByteArray());
        // The range bytes=1-1 selects only the second byte, 5, showing that Resource responses
        // keep Spring's partial-content handling.
        assertArrayEquals(new byte[]{5}, mvc.perform(get("/file").header("Range", "bytes=1-1"))
                .andReturn().getResponse().getContentAsByteArray());
    }
}
