package lambdas;

/**
 * 函数对象的基类
 */
public abstract class LambdaBase {
}
