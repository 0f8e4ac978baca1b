/*
 * Key that records an owner function and the root of its base-key chain.
 */
package coroutine.context;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function1;

/**
 * 协程上下文键的默认抽象实现
 */
public abstract class AbstractContextKey implements ContextKey {

    public final Function1 owner;

    public final ContextKey rootKey;

    /**
     * 构造协程键
     */
    public AbstractContextKey(ContextKey baseKey, Function1 owner) {
        Intrinsics.checkNotNullParameter(baseKey, "baseKey");
        this.owner = owner;
        // Takes the base key's own root when it has one, so keys built on keys all share the first
        // root.
        this.rootKey = baseKey instanceof AbstractContextKey ? ((AbstractContextKey) baseKey).rootKey : baseKey;
    }

}
