/*
 * Context with no elements: folds return the initial value unchanged, lookups return null, and
 * removing any key returns the same instance.
 */
package coroutine.context;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function2;

import java.io.Serializable;

/**
 * 空的协程上下文
 */
public final class EmptyContext implements CoroutineContext, Serializable {

    /**
     * plus and the merge fold test for emptiness by identity against this instance.
     */
    public final static EmptyContext INSTANCE = new EmptyContext();

    @Override
    public <R> R fold(R initial, Function2 operation) {
        return initial;
    }

    @Override
    public ContextElement get(ContextKey key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return null;
    }

    @Override
    public CoroutineContext minusKey(ContextKey key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        return "EmptyCoroutineContext";
    }

}
