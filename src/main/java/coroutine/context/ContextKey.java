package coroutine.context;

/**
 * 协程上下文元素的键
 */
public interface ContextKey {
}
