// Stand-in for the studio host: the studio's accessors of one property of a bean.
package org.talend.commons.utils.data.bean;

/**
 * Reads and writes one property of a bean.
 *
 * @param <B> the bean type
 * @param <V> the property type
 */
public interface IBeanPropertyAccessors<B, V> {

    V get(B bean);

    void set(B bean, V value);
}
