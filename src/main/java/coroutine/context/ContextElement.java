package coroutine.context;

/**
 * 协程上下文元素
 */
public interface ContextElement extends CoroutineContext {

    /**
     * 获取元素所属上下文键
     */
    ContextKey getKey();

    /**
     * 读取指定键对应的协程元素
     */
    @Override
    <E extends ContextElement> E get(ContextKey key);

}
