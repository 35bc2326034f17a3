/*
 * Spring factory bean that builds a proxy of the interface tCls, passing each invoked method and
 * its arguments to a JdbcExecutor's proxyExecute; the executor is fetched from BeanContainer on
 * first getObject and then reused.
 */
package shz.spring.jdbc;

import org.springframework.beans.factory.FactoryBean;

import shz.jdbc.JdbcExecutor;
import shz.model.InterfaceProxy;
import shz.spring.BeanContainer;

public class JdbcRepositoryFactory<T> implements FactoryBean<T> {

    private final Class<T> tCls;
    private JdbcExecutor executor;

    public JdbcRepositoryFactory(Class<T> tCls) {
        this.tCls = tCls;
    }

    @Override
    public final T getObject() {
        // The lookup is deferred to the first getObject call and cached in the field, so later
        // calls skip it.
        if (executor == null)
            executor = BeanContainer.get(JdbcExecutor.class);
        return InterfaceProxy.getProxy(tCls, invocation ->
                executor.proxyExecute(invocation.getMethod(), invocation.getArgs()));
    }

    @Override
    public final Class<?> getObjectType() {
        return tCls;
    }

    @Override
    public final boolean isSingleton() {
        return true;
    }

}
