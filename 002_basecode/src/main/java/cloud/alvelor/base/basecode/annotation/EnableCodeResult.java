package cloud.alvelor.base.basecode.annotation;

import cloud.alvelor.base.basecode.config.CodeExceptionAutoConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 启用返回值自动封装注解
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(CodeExceptionAutoConfiguration.class)
@Documented
@Inherited
public @interface EnableCodeResult {
}
