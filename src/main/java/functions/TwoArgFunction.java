package functions;

/**
 * 两个参数的函数
 */
public interface TwoArgFunction {
}
