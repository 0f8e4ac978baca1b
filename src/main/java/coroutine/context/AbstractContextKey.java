package coroutine.context;

import checks.Checks;

import functions.SingleArgFunction;

/**
 * 协程上下文键的默认抽象实现
 */
public abstract class AbstractContextKey implements ContextKey {

    public final SingleArgFunction owner;

    public final ContextKey rootKey;

    /**
     * 构造协程键
     */
    public AbstractContextKey(ContextKey baseKey, SingleArgFunction owner) {
        Checks.checkParameter(baseKey, "baseKey");
        this.owner = owner;
        this.rootKey = baseKey instanceof AbstractContextKey ? ((AbstractContextKey) baseKey).rootKey : baseKey;
    }

}
