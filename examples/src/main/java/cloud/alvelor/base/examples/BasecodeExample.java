package cloud.alvelor.base.examples;

import cloud.alvelor.base.basecode.annotation.EnableCodeResult;
import cloud.alvelor.base.core.exception.OpenException;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 返回值封装示例：Spring Boot 应用
 * Result-wrapping example: a Spring Boot application
 *
 * <p>参数：端口。{@code GET /hello?name=} 返回一个小记录，{@code GET /fail} 抛出 OpenException；
 * 两者都以 CodeResult 返回。</p>
 * <p>Argument: the port. {@code GET /hello?name=} returns a small record and {@code GET /fail}
 * throws an OpenException; both come back as a CodeResult.</p>
 */
@SpringBootApplication
@EnableCodeResult
public class BasecodeExample {

    /**
     * 问候 / A greeting
     *
     * @param greeting 问候语 / the greeting
     */
    public record Hello(String greeting) {
    }

    /** 示例控制器 / The example controller */
    @RestController
    public static class HelloController {

        /**
         * 问候 / Greets
         *
         * @param name 名字 / the name
         * @return 问候 / the greeting
         */
        @GetMapping("/hello")
        public Hello hello(@RequestParam(name = "name", defaultValue = "world") String name) {
            // Returns a plain record. @EnableCodeResult makes it come back as a CodeResult.
            return new Hello("Hello, " + name);
        }

        /**
         * 总是失败 / Always fails
         *
         * @return 从不返回 / never returns
         */
        @GetMapping("/fail")
        public Hello fail() {
            // Thrown instead of returned. It also comes back as a CodeResult.
            throw new OpenException("EXAMPLE", "BASE-EXAMPLE-001", "something went wrong");
        }
    }

    /**
     * 启动应用 / Starts the application
     *
     * @param args 端口 / the port
     */
    public static void main(String[] args) {
        // args[0] must be given, or this throws. It is passed as a command-line property, setting
        // server.port.
        SpringApplication.run(BasecodeExample.class, "--server.port=" + args[0]);
    }
}
