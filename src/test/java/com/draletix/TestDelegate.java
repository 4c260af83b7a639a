package com.draletix;

import com.draletix.android.SmartToyApplication;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Shared test helper: a SmartToyApplicationDelegate (java.lang.reflect.Proxy) that answers
 * getApplicationContext() with the Robolectric application and getContentProviderAuthority() with
 * the manifest's provider authority; every other method does nothing and returns null/false/0.
 */
public final class TestDelegate {

	public static final String AUTHORITY = "com.zalvivo.zalvivo.provider";

	/** SmartToyApplication.initialize(delegate, SMART_TOY_APP_ZALVIVO) for the current test. */
	public static void install() {
		SmartToyApplication.getInstance().initialize(create(), SmartToyApplication.SMART_TOY_APP_ZALVIVO);
	}

	public static SmartToyApplication.SmartToyApplicationDelegate create() {
		return (SmartToyApplication.SmartToyApplicationDelegate) Proxy.newProxyInstance(
				TestDelegate.class.getClassLoader(),
				new Class<?>[] { SmartToyApplication.SmartToyApplicationDelegate.class },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("getApplicationContext"))
							return RuntimeEnvironment.getApplication();
						if (method.getName().equals("getContentProviderAuthority"))
							return AUTHORITY;
						Class<?> type = method.getReturnType();
						return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
					}
				});
	}
}
