package cloud.alvelor.base.basecode.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 配置自动加载
 */
@Configuration
@ComponentScan(basePackages = {"cloud.alvelor.base.basecode.handler"})
public class CodeExceptionAutoConfiguration {
}
