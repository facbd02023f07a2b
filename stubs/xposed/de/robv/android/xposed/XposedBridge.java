/*
 * Stand-in for the Xposed framework's XposedBridge (the real API is served by no registry).
 * hookMethod really hooks: the declaring class is retransformed through a Java agent (Byte Buddy)
 * so that each call of a hooked method runs the before-callbacks, then the original unless a
 * callback set a result or throwable, then the after-callbacks in reverse order.
 */
package de.robv.android.xposed;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.ClassFileLocator;
import net.bytebuddy.dynamic.scaffold.MethodGraph;
import net.bytebuddy.dynamic.scaffold.TypeValidation;
import net.bytebuddy.implementation.Implementation;
import net.bytebuddy.implementation.bytecode.assign.Assigner;
import net.bytebuddy.matcher.ElementMatchers;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();
    private static Instrumentation instrumentation;

    private XposedBridge() {
    }

    public static XC_MethodHook.Unhook hookMethod(Member hookMethod, XC_MethodHook callback) {
        if (!(hookMethod instanceof Method)) {
            throw new IllegalArgumentException("Only methods can be hooked: " + hookMethod);
        }
        // A bridge method is not woven itself; its callbacks run around the method it calls.
        Member woven = ((Method) hookMethod).isBridge() ? bridged((Method) hookMethod) : hookMethod;
        List<XC_MethodHook> callbacks = HOOKS.computeIfAbsent(woven, key -> new CopyOnWriteArrayList<>());
        boolean first = callbacks.isEmpty();
        callbacks.add(callback);
        if (first) weave(hookMethod.getDeclaringClass());
        return callback.new Unhook(hookMethod);
    }

    private static Method bridged(Method bridge) {
        for (Method method : bridge.getDeclaringClass().getDeclaredMethods()) {
            if (!method.isBridge() && method.getName().equals(bridge.getName())
                    && method.getParameterCount() == bridge.getParameterCount()) {
                return method;
            }
        }
        return bridge;
    }

    private static synchronized void weave(Class<?> type) {
        try {
            if (instrumentation == null) {
                instrumentation = ByteBuddyAgent.install();
                instrumentation.addTransformer(new Weaver(), true);
            }
            instrumentation.retransformClasses(type);
        } catch (Exception error) {
            throw new IllegalStateException("Cannot hook " + type.getName(), error);
        }
    }

    /** Called from the woven method's start; returns null when the method has no hook. */
    public static XC_MethodHook.MethodHookParam dispatchBefore(Method method, Object thisObject, Object[] args) {
        List<XC_MethodHook> callbacks = HOOKS.get(method);
        if (callbacks == null || callbacks.isEmpty()) return null;
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args;
        for (XC_MethodHook callback : callbacks) {
            try {
                callback.callBefore(param);
            } catch (Throwable error) {
                log(error);
            }
            if (param.returnEarly) break;
        }
        return param;
    }

    public static boolean skipsOriginal(XC_MethodHook.MethodHookParam param) {
        return param.returnEarly;
    }

    /** Called from the woven method's end with what the original returned or threw. */
    public static void dispatchAfter(XC_MethodHook.MethodHookParam param, Object result, Throwable throwable) {
        if (!param.returnEarly) {
            if (throwable != null) param.setThrowable(throwable);
            else param.setResult(result);
        }
        List<XC_MethodHook> callbacks = HOOKS.get(param.method);
        for (int index = callbacks.size() - 1; index >= 0; index--) {
            try {
                callbacks.get(index).callAfter(param);
            } catch (Throwable error) {
                log(error);
            }
        }
    }

    public static void log(Throwable error) {
        System.err.println("[Xposed] hook callback failed");
        error.printStackTrace();
    }

    private static boolean hooked(Class<?> type, MethodDescription method) {
        for (Member member : HOOKS.keySet()) {
            if (member.getDeclaringClass() == type && member.getName().equals(method.getInternalName())
                    && new MethodDescription.ForLoadedMethod((Method) member).getDescriptor()
                    .equals(method.getDescriptor())) {
                return true;
            }
        }
        return false;
    }

    private static final class Weaver implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String name, Class<?> type, ProtectionDomain domain,
                byte[] bytes) {
            if (type == null || !HOOKS.keySet().stream().anyMatch(member -> member.getDeclaringClass() == type)) {
                return null;
            }
            try {
                return new ByteBuddy()
                        .with(TypeValidation.DISABLED)
                        .with(Implementation.Context.Disabled.Factory.INSTANCE)
                        .with(MethodGraph.Compiler.ForDeclaredMethods.INSTANCE)
                        // Synthetic methods (bridges, default-argument stubs) can be hooked too.
                        .ignore(ElementMatchers.none())
                        .redefine(TypeDescription.ForLoadedType.of(type), ClassFileLocator.Simple.of(type.getName(), bytes))
                        .visit(Advice.to(Dispatch.class).on(method -> hooked(type, method)))
                        .make()
                        .getBytes();
            } catch (Throwable error) {
                log(error);
                return null;
            }
        }
    }

    static final class Dispatch {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        static boolean enter(@Advice.Origin Method method, @Advice.This(optional = true) Object self,
                @Advice.AllArguments(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object[] args,
                @Advice.Local("param") XC_MethodHook.MethodHookParam param) {
            param = XposedBridge.dispatchBefore(method, self, args);
            if (param == null) return false;
            args = param.args;
            return XposedBridge.skipsOriginal(param);
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class)
        static void exit(@Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object result,
                @Advice.Thrown(readOnly = false) Throwable thrown,
                @Advice.Local("param") XC_MethodHook.MethodHookParam param) {
            if (param == null) return;
            XposedBridge.dispatchAfter(param, result, thrown);
            result = param.getResult();
            thrown = param.getThrowable();
        }
    }
}
