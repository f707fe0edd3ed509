/*
 * Builds PhoneManager's private nested Event by reflection and signals it before anyone waits. It
 * then checks that a daemon thread waiting on it ends within five seconds.
 */
package com.jalviro.phone;

import static org.junit.Assert.assertFalse;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * PhoneManager's login thread posts the config or login request, then waits on its Event for the
 * reply, which signals it from the main thread.
 */
public class PhoneManagerEventTest {

	@Test
	public void replyBeforeTheWaitEndsTheWait() throws Exception {
		Class<?> type = Class.forName("com.jalviro.phone.PhoneManager$Event");
		Constructor<?> create = type.getDeclaredConstructor();
		create.setAccessible(true);
		Object event = create.newInstance();
		Method signal = type.getDeclaredMethod("signal");
		// Looked up with its int parameter, which tells Event's own wait apart from Object's wait
		// overloads.
		Method wait = type.getDeclaredMethod("wait", int.class);
		signal.setAccessible(true);
		wait.setAccessible(true);

		signal.invoke(event); // the reply comes before the login thread reaches its wait
		Thread login = new Thread(() -> {
			try {
				wait.invoke(event, -1);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
		// A daemon, so a thread stuck in the wait cannot keep the JVM alive after the failure.
		login.setDaemon(true);
		login.start();
		login.join(5000);
		assertFalse("the reply was lost: the login thread still waits", login.isAlive());
	}
}
