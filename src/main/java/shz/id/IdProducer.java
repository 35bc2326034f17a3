/*
 * Supplies a new id on each call to next.
 */
package shz.id;

/**
 * id生成器
 */
public interface IdProducer<ID, INFO> {
    ID next();
}
