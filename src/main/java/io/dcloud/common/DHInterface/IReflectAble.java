package io.dcloud.common.DHInterface;

/**
 * 标记接口：实现类可被反射调用
 */
public interface IReflectAble {
}
