package coroutine.context;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function2;

/**
 * 由多个元素组成的协程上下文：left 在前，element 在后
 */
public final class CombinedContext implements CoroutineContext {

    private final ContextElement element;

    private final CoroutineContext left;

    /**
     * 构造组合上下文
     */
    public CombinedContext(ContextElement element, CoroutineContext left) {
        Intrinsics.checkNotNullParameter(element, "element");
        Intrinsics.checkNotNullParameter(left, "left");
        this.element = element;
        this.left = left;
    }

    @Override
    public <R> R fold(R initial, Function2 operation) {
        Intrinsics.checkNotNullParameter(operation, "operation");
        return (R) operation.invoke(left.fold(initial, operation), element);
    }

    @Override
    public <E extends ContextElement> E get(ContextKey key) {
        Intrinsics.checkNotNullParameter(key, "key");
        E found = element.get(key);
        return found != null ? found : left.<E>get(key);
    }

    @Override
    public CoroutineContext minusKey(ContextKey key) {
        Intrinsics.checkNotNullParameter(key, "key");
        if (element.get(key) != null) {
            return left;
        }
        CoroutineContext newLeft = left.minusKey(key);
        if (newLeft == left) {
            return this;
        }
        return newLeft == EmptyContext.INSTANCE ? element : new CombinedContext(element, newLeft);
    }

    @Override
    public String toString() {
        return "[" + fold("", ContextFoldOperation.STRING_CONCAT) + "]";
    }

}
