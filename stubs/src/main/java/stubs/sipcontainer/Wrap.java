// Stand-in for a SIP servlet container: presents the container's small classes as the large
// javax.servlet.sip interfaces. A call goes to the backing object's method of the same name and
// parameter types; a method the backing class lacks throws UnsupportedOperationException.
package stubs.sipcontainer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Wrap implements InvocationHandler {
	private static final Map<Class<?>, Map<Method, Method>> TARGETS = new ConcurrentHashMap<Class<?>, Map<Method, Method>>();
	private static final Method NONE = Wrap.class.getDeclaredMethods()[0];
	final Object target;

	private Wrap(Object target) {
		this.target = target;
	}

	@SuppressWarnings("unchecked")
	static <T> T make(Class<T> iface, Object target) {
		return (T) Proxy.newProxyInstance(Wrap.class.getClassLoader(), new Class<?>[] {iface}, new Wrap(target));
	}

	/** The backing object of a proxy made here, or the object itself. */
	static Object impl(Object o) {
		if (o != null && Proxy.isProxyClass(o.getClass()) && Proxy.getInvocationHandler(o) instanceof Wrap) {
			return ((Wrap) Proxy.getInvocationHandler(o)).target;
		}
		return o;
	}

	public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
		String name = m.getName();
		if (m.getDeclaringClass() == Object.class) {
			if (name.equals("equals")) {
				return target.equals(impl(args[0]));
			}
			return m.invoke(target, args);
		}
		Map<Method, Method> known = TARGETS.get(target.getClass());
		if (known == null) {
			known = new ConcurrentHashMap<Method, Method>();
			TARGETS.put(target.getClass(), known);
		}
		Method t = known.get(m);
		if (t == null) {
			t = NONE;
			for (Class<?> c = target.getClass(); c != null && t == NONE; c = c.getSuperclass()) {
				try {
					t = c.getDeclaredMethod(name, m.getParameterTypes());
					t.setAccessible(true);
				} catch (NoSuchMethodException e) {
					// look in the superclass
				}
			}
			known.put(m, t);
		}
		if (t == NONE) {
			throw new UnsupportedOperationException(m.getDeclaringClass().getSimpleName() + "." + name);
		}
		try {
			return t.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
