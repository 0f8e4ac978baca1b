package coroutine.context;

import checks.Checks;

import functions.TwoArgFunction;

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
    public <R> R fold(R initial, TwoArgFunction operation) {
        Checks.checkParameter(operation, "operation");
        return (R) ((ContextFoldOperation) operation).combine(initial, this);
    }

    @Override
    public <E extends ContextElement> E get(ContextKey key) {
        Checks.checkParameter(key, "key");
        return Checks.areEqual(getKey(), key) ? (E) this : null;
    }

    @Override
    public CoroutineContext minusKey(ContextKey key) {
        Checks.checkParameter(key, "key");
        return Checks.areEqual(getKey(), key) ? EmptyContext.INSTANCE : this;
    }

    public CoroutineContext plus(CoroutineContext context) {
        Checks.checkParameter(context, "context");
        return context == EmptyContext.INSTANCE ? this : context.<CoroutineContext>fold(this, ContextFoldOperation.MERGE_CONTEXT);
    }

}
