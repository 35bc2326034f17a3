/*
 * Builds JDK dynamic proxies for one interface and passes every call to a handler as an Invocation
 * of method and arguments. The proxy answers equals, hashCode and toString from Object itself, by
 * identity, so those never reach the handler.
 */
package shz.model;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Function;

/**
 * 接口代理
 */
public final class InterfaceProxy {
    private InterfaceProxy() {
    }

    /**
     * 方法调用
     */
    public static final class Invocation {
        private final Method method;
        private final Object[] args;

        Invocation(Method method, Object[] args) {
            this.method = method;
            this.args = args;
        }

        public Method getMethod() {
            return method;
        }

        public Object[] getArgs() {
            return args;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getProxy(Class<T> cls, Function<Invocation, Object> handler) {
        return (T) Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{cls}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                // A proxy is equal only to itself.
                if ("equals".equals(method.getName())) return proxy == args[0];
                if ("hashCode".equals(method.getName())) return System.identityHashCode(proxy);
                if ("toString".equals(method.getName())) return cls.getName() + "$Proxy";
            }
            // For methods without parameters, JDK proxies pass args as null.
            return handler.apply(new Invocation(method, args));
        });
    }
}
