package com.e1c.langtool.microsoft;

import com.e1c.langtool.microsoft.internal.ServiceModule;
import com.google.inject.Guice;
import com.google.inject.Injector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.BundleContext;

/**
 * The activator of the Microsoft Translator plug-in.
 */
public class CorePlugin extends Plugin {

	public static final String PLUGIN_ID = "com.e1c.langtool.microsoft"; //$NON-NLS-1$

	private static CorePlugin plugin;

	private Injector injector;

	/**
	 * @return the shared instance, or {@code null} when the plug-in is not started
	 */
	public static CorePlugin getDefault() {
		return plugin;
	}

	/**
	 * Writes an error status with the given throwable to the plug-in's log.
	 *
	 * @param throwable the error to log
	 */
	public static void logError(Throwable throwable) {
		// Call only while the plug-in is started: getDefault() returns null otherwise, and this
		// line then throws NullPointerException.
		getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, throwable.getMessage(), throwable));
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Clearing the injector makes getInjector build a new one if the bundle starts again,
		// instead of reusing services of the stopped one.
		plugin = null;
		injector = null;
		super.stop(context);
	}

	/**
	 * @return the plug-in's Guice injector, made once from {@link ServiceModule}
	 */
	public synchronized Injector getInjector() {
		// The method is synchronized, so threads asking at the same time still share one injector.
		if (injector == null) {
			injector = Guice.createInjector(new ServiceModule());
		}
		return injector;
	}

	/**
	 * @return the plug-in's instance-scope preferences
	 */
	public IEclipsePreferences getPreferenceStore() {
		return InstanceScope.INSTANCE.getNode(PLUGIN_ID);
	}

}
