/*
 * Finds engine methods by their parameter shape rather than by name, using reflection over the
 * public methods of a class. `callback` is the shared test: an interface whose abstract instance
 * methods all take one given type and return void, with exactly one of them. `findRunPackage` and
 * `findSendMessage` collect every non-static, non-bridge method of the wanted shape and pass the
 * list to `unique`. `unique` makes the single match accessible and throws when there is none or
 * more than one.
 */
package io.github.jalsario.bilidanmucheck.chronos;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

final class ChronosRuntime {
	private ChronosRuntime() {
	}

	/** Returns whether the type is an interface with exactly one abstract void method taking the given parameter type. */
	static boolean callback(Class<?> type, Class<?> parameter) {
		if (!type.isInterface()) {
			return false;
		}
		int count = 0;
		for (Method method : type.getMethods()) {
			// Default and static interface methods are skipped, so only the abstract contract is
			// counted.
			if (!Modifier.isAbstract(method.getModifiers()) || Modifier.isStatic(method.getModifiers())) {
				continue;
			}
			Class<?>[] parameters = method.getParameterTypes();
			// Any abstract method of another shape rejects the type at once, including ones
			// inherited from superinterfaces through `getMethods`.
			if (method.getReturnType() != void.class || parameters.length != 1 || parameters[0] != parameter) {
				return false;
			}
			count++;
		}
		return count == 1;
	}

	/** Returns the index of the sole String callback parameter, or -1 if there is none. */
	static int findLoggerIndex(Class<?>[] parameters) {
		int index = -1;
		for (int i = 0; i < parameters.length; i++) {
			if (callback(parameters[i], String.class)) {
				// Two String callbacks would make the logger position ambiguous, so this fails
				// instead of picking one.
				if (index >= 0) {
					throw new IllegalStateException("Multiple logger arguments");
				}
				index = i;
			}
		}
		return index;
	}

	/** Resolves the single public void (request, String, boolean callback) method on the engine. */
	static Method findRunPackage(Class<?> engine, Class<?> request) {
		List<Method> matches = new ArrayList<>();
		for (Method method : engine.getMethods()) {
			Class<?>[] parameters = method.getParameterTypes();
			// Bridge methods are excluded so that a generic or covariant override is not counted
			// twice against the one-match rule.
			if (!Modifier.isStatic(method.getModifiers()) && !method.isBridge() && method.getReturnType() == void.class
					&& parameters.length == 3 && parameters[0] == request && parameters[1] == String.class
					&& callback(parameters[2], boolean.class)) {
				matches.add(method);
			}
		}
		return unique("runPackage", matches);
	}

	/** Resolves the single public void (byte[], byte[] callback) method on the engine. */
	static Method findSendMessage(Class<?> engine) {
		List<Method> matches = new ArrayList<>();
		for (Method method : engine.getMethods()) {
			Class<?>[] parameters = method.getParameterTypes();
			if (!Modifier.isStatic(method.getModifiers()) && !method.isBridge()
					&& method.getReturnType() == void.class && parameters.length == 2
					&& parameters[0] == byte[].class && callback(parameters[1], byte[].class)) {
				matches.add(method);
			}
		}
		return unique("sendMessageAsync", matches);
	}

	/**
	 * `name` only labels the error message; the lookup itself never uses names.
	 */
	private static Method unique(String name, List<Method> matches) {
		if (matches.size() != 1) {
			throw new IllegalStateException(name + ": expected 1 member, actual=" + matches);
		}
		Method method = matches.get(0);
		method.setAccessible(true);
		return method;
	}
}
