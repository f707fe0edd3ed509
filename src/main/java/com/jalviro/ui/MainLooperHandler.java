/*
 * Runs a method named by a string on the main thread. A caller on any thread posts the target
 * object or class, the method name and the arguments, and handleMessage finds and invokes the
 * method by reflection. One shared instance, bound to the main looper, is created lazily under a
 * lock. Lookup needs an exact public signature, and failures are only printed.
 */
package com.jalviro.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.reflect.Method;

public class MainLooperHandler extends Handler{
	/**
	 * Copies the argument array, so later changes to the caller's array do not affect the queued
	 * call.
	 */
	public static class MethodParameters{
		public Object obj;
		public String name;
		public Object[] parameters;
		public MethodParameters(Object obj,String name, Object... parameters){
			this.obj = obj;
			this.name = name;
			this.parameters = new Object[parameters.length];
			for(int i = 0; i < parameters.length; i++){
				this.parameters[i] = parameters[i];
			}
		}
	}
	private static MainLooperHandler handler = null;
	private MainLooperHandler(){
		super(Looper.getMainLooper());
	}
	public synchronized static MainLooperHandler sharedHandler(){		
		if(handler == null){
			handler = new MainLooperHandler();
		}
		return handler;
	}
	@Override
	public void handleMessage(Message msg) {
		MethodParameters mp = (MethodParameters)(msg.obj);
		if(mp != null){
			invokeMethod(mp.obj,mp.name,mp.parameters);
		}
	}
	public void performOnMainLooper(Object obj, String methodName, Object... parameters){
		this.sendMessage(this.obtainMessage(1, new MethodParameters(obj,methodName,parameters)));
	}
	public void performStaticOnMainLooper(Class<?> c, String methodName, Object... parameters){
		this.sendMessage(this.obtainMessage(1, new MethodParameters(c,methodName,parameters)));
	}
	/**
	 * A Class target means a static call, and invoke then ignores the receiver. Boxed arguments
	 * match primitive parameters, and other arguments match their exact runtime class. Example:
	 * ("f", 3, "x") finds public f(int, String), but not f(Integer, String) or f(Object, Object).
	 * A null argument makes the lookup fail, so the call is skipped and false is returned.
	 */
	private boolean invokeMethod(Object obj, String methodName, Object[] parameters){
		boolean result = false;
		Class<?> c = null;
		Method m = null;
		if(obj instanceof Class){
			c = (Class<?>)(obj);
		}else{
			c = obj.getClass();
		}
		try {
			if (parameters.length != 0) {
				// boxed primitives are mapped back to their primitive types for the lookup
				Class[] argsClass = new Class[parameters.length];
				for (int i = 0, j = parameters.length; i < j; i++) {
					if (parameters[i] instanceof Integer) {
						argsClass[i] = int.class;
					} else if (parameters[i] instanceof Long) {
						argsClass[i] = long.class;
					} else if (parameters[i] instanceof Boolean) {
						argsClass[i] = boolean.class;
					} else if (parameters[i] instanceof Byte) {
						argsClass[i] = byte.class;
					} else if (parameters[i] instanceof Short) {
						argsClass[i] = short.class;
					} else if (parameters[i] instanceof Float) {
						argsClass[i] = float.class;
					} else if (parameters[i] instanceof Double) {
						argsClass[i] = double.class;
					} else if (parameters[i] instanceof Character) {
						argsClass[i] = char.class;
					} else {
						argsClass[i] = parameters[i].getClass();
					}
				}

				m = c.getMethod(methodName, argsClass);
			} else {
				m = c.getMethod(methodName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}

		try {
			m.invoke(obj, parameters);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}	
}
