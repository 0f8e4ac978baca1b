/*
 * Two-argument fold step whose behaviour depends on mode. Mode 0 joins element descriptions into
 * one string. Any other mode merges an element into a context: it removes an older element with
 * the same key and keeps any interceptor outermost.
 */
package coroutine.context;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function2;

import interception.InterceptorKey;

import kotlin.jvm.internal.Lambda;

/**
 * 拼接描述字符串与合并协程上下文的折叠操作
 */
public final class ContextFoldOperation extends Lambda implements Function2 {

    /**
     * 拼接协程上下文元素的描述字符串
     */
    public final static ContextFoldOperation STRING_CONCAT = new ContextFoldOperation(0);

    /**
     * 合并协程上下文，拦截器元素单独取出放在组合的第一个位置
     */
    public final static ContextFoldOperation MERGE_CONTEXT = new ContextFoldOperation(1);

    public final int mode;

    /**
     * 构造折叠操作
     */
    public ContextFoldOperation(int mode) {
        // Declares arity 2 to the Lambda base, matching the two arguments of invoke.
        super(2);
        this.mode = mode;
    }

    public Object invoke(Object accumulator, Object element) {
        switch (mode) {
            case 0: {
                String acc = (String) accumulator;
                ContextElement context = (ContextElement) element;
                Intrinsics.checkNotNullParameter(acc, "acc");
                Intrinsics.checkNotNullParameter(context, "element");
                // Example: folding elements A then B from "" gives "A", then "A, B".
                return acc.length() == 0 ? context.toString() : acc + ", " + context;
            }
            default: {
                CoroutineContext acc = (CoroutineContext) accumulator;
                ContextElement context = (ContextElement) element;
                CoroutineContext combined = context;
                Intrinsics.checkNotNullParameter(acc, "acc");
                Intrinsics.checkNotNullParameter(combined, "element");
                // Drops any element with the same key first, so the incoming element replaces it;
                // when nothing else remains, the element alone is returned.
                CoroutineContext left = acc.minusKey(context.getKey());
                EmptyContext empty = EmptyContext.INSTANCE;
                if (left != empty) {
                    InterceptorKey interceptorKey = InterceptorKey.INSTANCE;
                    ContextInterceptor interceptor = (ContextInterceptor) left.get(interceptorKey);
                    if (interceptor == null) {
                        combined = new CombinedContext(context, left);
                    } else {
                        // The interceptor is pulled out and wrapped around the rest. With only the
                        // interceptor left, the result is CombinedContext(interceptor, element);
                        // otherwise it is CombinedContext(interceptor, CombinedContext(element,
                        // rest)).
                        left = left.minusKey(interceptorKey);
                        if (left == empty) {
                            combined = new CombinedContext(interceptor, combined);
                        } else {
                            combined = new CombinedContext(interceptor, new CombinedContext(context, left));
                        }
                    }
                }
                return combined;
            }
        }
    }

}
