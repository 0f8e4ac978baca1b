/*
 * Base for a context holding exactly one element under a fixed key: lookups and removals compare
 * against that key, folding visits only this element, and plus merges another context into it.
 */
package coroutine.context;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function2;

/**
 * 协程上下文元素的默认实现
 */
public abstract class AbstractContextElement implements ContextElement {

    private final ContextKey key;

    /**
     * 构造协程元素
     */
    public AbstractContextElement(ContextKey key) {
        this.key = key;
    }

    @Override
    public ContextKey getKey() {
        return key;
    }

    @Override
    public <R> R fold(R initial, Function2 operation) {
        Intrinsics.checkNotNullParameter(operation, "operation");
        return (R) operation.invoke(initial, this);
    }

    @Override
    public <E extends ContextElement> E get(ContextKey key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return Intrinsics.areEqual(getKey(), key) ? (E) this : null;
    }

    @Override
    public CoroutineContext minusKey(ContextKey key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Removing its own key yields the shared empty context; removing any other key leaves this
        // element unchanged.
        return Intrinsics.areEqual(getKey(), key) ? EmptyContext.INSTANCE : this;
    }

    public CoroutineContext plus(CoroutineContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Folds the other context's elements into this one with the merge step, so an incoming
        // element replaces one with the same key; adding the empty context returns this unchanged.
        return context == EmptyContext.INSTANCE ? this : context.<CoroutineContext>fold(this, ContextFoldOperation.MERGE_CONTEXT);
    }

}
