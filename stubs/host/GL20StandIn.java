// Stand-in for the device's OpenGL ES 2.0 (a renderer, not rebuilt here): nothing is drawn;
// shaders compile and link, every glGen and glCreate call gives a new id, string queries give "".
package host;

import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

/**
 * Unlike a real GL ES driver, all object kinds draw their ids from one shared counter, and any
 * status query except compile or link status reads 0.
 */
public class GL20StandIn {

    public static GL20 create() {
        return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] { GL20.class },
                new InvocationHandler() {
                    private int nextId = 1;

                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        Class<?> type = method.getReturnType();
                        if (name.startsWith("glGen") || name.startsWith("glCreate")) {
                            if (args != null && args.length > 0 && args[args.length - 1] instanceof IntBuffer) {
                                IntBuffer ids = (IntBuffer) args[args.length - 1];
                                while (ids.hasRemaining()) ids.put(nextId++);
                                return null;
                            }
                            return type == int.class ? nextId++ : null;
                        }
                        if ((name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) && args[2] instanceof IntBuffer) {
                            IntBuffer out = (IntBuffer) args[2];
                            out.put(out.position(), (Integer) args[1] == GL20.GL_COMPILE_STATUS
                                    || (Integer) args[1] == GL20.GL_LINK_STATUS ? 1 : 0);
                            return null;
                        }
                        if (type == String.class) return "";
                        if (type == int.class) return 0;
                        if (type == boolean.class) return false;
                        if (type == float.class) return 0f;
                        return null;
                    }
                });
    }
}
