package coroutine.context;

import kotlin.jvm.functions.Function2;

/**
 * 协程上下文
 */
public interface CoroutineContext {

    /**
     * 对协程上下文元素执行指定操作
     */
    <R> R fold(R initial, Function2 operation);

    /**
     * 读取指定键的协程元素
     */
    <E extends ContextElement> E get(ContextKey key);

    /**
     * 根据特定键删除对应的协程元素
     */
    CoroutineContext minusKey(ContextKey key);

}
