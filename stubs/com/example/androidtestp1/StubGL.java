/*
 * The GPU stand-in, not a renderer: a GL10 that is also a GL11, built with java.lang.reflect.Proxy.
 * It draws nothing. It records each call's name and arguments, hands out fresh names from
 * glGenBuffers and glGenTextures, and answers every other call with nothing, zero or false.
 */
package com.example.androidtestp1;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class StubGL implements InvocationHandler {
	public static final class Call {
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
		}
	}

	public final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class, GL11.class }, this);
	private int lastName = 0;

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
		if (method.getDeclaringClass() == Object.class) {
			return method.invoke(this, args);
		}
		String name = method.getName();
		calls.add(new Call(name, args == null ? new Object[0] : args));
		// Only the array-and-offset forms receive names here; the IntBuffer forms of glGenBuffers
		// and glGenTextures are recorded but leave the buffer unfilled, whereas GL writes the new
		// names into it.
		if ((name.equals("glGenBuffers") || name.equals("glGenTextures")) && args[1] instanceof int[]) {
			int[] names = (int[]) args[1];
			for (int i = 0; i < (Integer) args[0]; i++) {
				names[(Integer) args[2] + i] = ++lastName;
			}
		}
		Class<?> type = method.getReturnType();
		return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
	}

	/** The recorded calls of one name, in order. */
	public List<Call> named(String name) {
		List<Call> found = new ArrayList<Call>();
		synchronized (calls) {
			for (Call call : calls) {
				if (call.name.equals(name)) found.add(call);
			}
		}
		return found;
	}
}
