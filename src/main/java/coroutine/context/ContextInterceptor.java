package coroutine.context;

/**
 * 协程拦截器，在 InterceptorKey 下查找的上下文元素
 */
public interface ContextInterceptor extends ContextElement {
}
