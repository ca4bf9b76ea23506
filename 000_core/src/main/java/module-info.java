/**
 * 核心模块描述符
 * Core module descriptor
 *
 * <p>提供各部件共用的异常基类。</p>
 * <p>Provides the exception base class shared by all parts.</p>
 */
module cloud.alvelor.base.core {
    exports cloud.alvelor.base.core.exception;
}
