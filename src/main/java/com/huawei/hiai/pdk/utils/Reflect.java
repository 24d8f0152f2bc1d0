/*
 * Wraps reflection in a fluent chain: Builder.on loads a class by name, create makes and keeps one
 * instance, call selects a declared method by parameter types, and invoke runs it on the kept
 * instance. The steps must run in this order, because invoke uses the method from call and the
 * object from create; each step returns this so the calls can chain.
 */
package com.huawei.hiai.pdk.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class Reflect {
    private Object mObject;
    private Class mClass;
    private Constructor mConstructor;
    private Method mMethod;

    private Reflect(String classPath) throws ReflectiveOperationException {
        ClassLoader classloader = classPath.getClass().getClassLoader();
        if (classloader != null) {
            this.mClass = classloader.loadClass(classPath);
        }
    }

    public Reflect create(Object... conParams) throws ReflectiveOperationException {
        // The instance is built only once; later create calls ignore their arguments and return
        // this without rebuilding.
        if (this.mObject == null) {
            if (conParams.length == 0) {
                this.mConstructor = this.mClass.getDeclaredConstructor();
                // setAccessible lets non-public constructors, and in call non-public methods, be
                // used as well.
                this.mConstructor.setAccessible(true);
                this.mObject = this.mConstructor.newInstance();
            } else {
                // The constructor is looked up by the arguments' own classes, which must match its
                // parameter types exactly.
                Class[] conTypes = new Class[conParams.length];
                for (int i = 0; i < conParams.length; i++) {
                    conTypes[i] = conParams[i].getClass();
                }
                this.mConstructor = this.mClass.getDeclaredConstructor(conTypes);
                this.mConstructor.setAccessible(true);
                this.mObject = this.mConstructor.newInstance(conParams);
            }
        }

        return this;
    }

    public Reflect call(String funcName, Class... params) throws ReflectiveOperationException {
        this.mMethod = this.mClass.getDeclaredMethod(funcName, params);
        this.mMethod.setAccessible(true);
        return this;
    }

    public Object invoke(Object... args) throws ReflectiveOperationException {
        // If create was skipped, mObject is null, which works only when the selected method is
        // static.
        return this.mMethod.invoke(this.mObject, args);
    }

    public static class Builder {
        public Builder() {
        }

        public static Reflect on(String classPaht) throws Exception {
            return new Reflect(classPaht);
        }
    }
}
