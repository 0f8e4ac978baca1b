package interception;

import coroutine.context.ContextKey;

/**
 * 协程拦截器所在的上下文键
 */
public final class InterceptorKey implements ContextKey {

    public final static InterceptorKey INSTANCE = new InterceptorKey();

    private InterceptorKey() {
    }

}
