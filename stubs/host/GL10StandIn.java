/*
 * Builds a GL10 proxy whose calls all do nothing and return zero, false or an empty string, and
 * null for any other return type.
 */
package host;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GL context, which Robolectric does not have: every GL10 call does nothing and
 * answers its type's default ("" for strings). Texture names stay 0, so nothing is uploaded.
 */
public final class GL10StandIn {
    private GL10StandIn() {
    }

    public static GL10 create() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == String.class) {
                        return "";
                    }
                    if (type == boolean.class) {
                        return false;
                    }
                    if (type == int.class) {
                        return 0;
                    }
                    if (type == float.class) {
                        return 0f;
                    }
                    if (type == long.class) {
                        return 0L;
                    }
                    return null;
                });
    }
}
