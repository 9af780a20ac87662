/* Stand-in for WebObjects' Foundation NSNotificationCenter (com.brimemex.foundation), written for this project from its callers. */
package com.brimemex.foundation;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Delivers notifications to observers by calling their selector with the notification, in the posting thread.
 * An observer registered with a null name gets every name; with a null object, notifications from any object.
 */
public class NSNotificationCenter {
	private static final Logger _logger = Logger.getLogger(NSNotificationCenter.class);
	private static final NSNotificationCenter _defaultCenter = new NSNotificationCenter();

	private final List<Registration> _registrations = new ArrayList<Registration>();

	protected NSNotificationCenter() {
	}

	public static NSNotificationCenter defaultCenter() {
		return _defaultCenter;
	}

	private static final class Registration {
		final Object observer;
		final NSSelector<?> selector;
		final String name;
		final Object object;

		Registration(Object observer, NSSelector<?> selector, String name, Object object) {
			this.observer = observer;
			this.selector = selector;
			this.name = name;
			this.object = object;
		}

		boolean matches(String aName, Object anObject) {
			return (name == null || name.equals(aName)) && (object == null || object == anObject);
		}
	}

	/**
	 * This stub has no way to take a registration back out, unlike WebObjects, whose center offers
	 * removeObserver; each observer here stays strongly referenced and keeps receiving matching
	 * notifications for the life of the center.
	 */
	public void addObserver(Object observer, NSSelector<?> selector, String notificationName, Object object) {
		if (observer == null || selector == null) {
			throw new IllegalArgumentException("Observer and selector cannot be null");
		}
		synchronized (_registrations) {
			_registrations.add(new Registration(observer, selector, notificationName, object));
		}
	}

	public void postNotification(String notificationName, Object object) {
		postNotification(new NSNotification(notificationName, object));
	}

	@SuppressWarnings("rawtypes")
	public void postNotification(String notificationName, Object object, NSDictionary userInfo) {
		postNotification(new NSNotification(notificationName, object, userInfo));
	}

	public void postNotification(NSNotification notification) {
		List<Registration> targets = new ArrayList<Registration>();
		synchronized (_registrations) {
			for (Registration r : _registrations) {
				if (r.matches(notification.name(), notification.object())) {
					targets.add(r);
				}
			}
		}
		for (Registration r : targets) {
			try {
				if (r.selector.parameterTypes().length == 0) {
					r.selector.invoke(r.observer);
				} else {
					r.selector.invoke(r.observer, notification);
				}
			} catch (InvocationTargetException e) {
				throw NSForwardException._runtimeExceptionForThrowable(e.getTargetException());
			} catch (IllegalAccessException | NoSuchMethodException e) {
				_logger.error("Unable to deliver " + notification.name() + " to " + r.observer.getClass().getName() + "." + r.selector.name() + ": " + e, e);
				throw NSForwardException._runtimeExceptionForThrowable(e);
			}
		}
	}
}
