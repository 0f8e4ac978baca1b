package functions;

/**
 * 单个参数的函数
 */
public interface SingleArgFunction {
}
