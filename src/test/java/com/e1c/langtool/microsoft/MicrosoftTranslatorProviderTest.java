package com.e1c.langtool.microsoft;

import static org.junit.jupiter.api.Assertions.*;

import com.e1c.langtool.external.IExternalTranslationProvider;
import com.e1c.langtool.microsoft.internal.ExecutableExtensionFactory;

import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

class MicrosoftTranslatorProviderTest {

	private static Framework framework;
	private static IExternalTranslationProvider provider;

	@BeforeAll
	static void start() throws Exception {
		framework = Atomos.newAtomos().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, "target/osgi", //$NON-NLS-1$
				Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
		framework.start();
		ExecutableExtensionFactory factory = new ExecutableExtensionFactory();
		factory.setInitializationData(null, "class", MicrosoftTranslatorProvider.class.getName()); //$NON-NLS-1$
		provider = (IExternalTranslationProvider) factory.create();
	}

	@AfterAll
	static void stop() throws Exception {
		framework.stop();
		framework.waitForStop(10_000);
	}

	@Test
	void pluginStartsAndCreatesProvider() {
		assertTrue(provider.isActive());
		assertNotNull(CorePlugin.getDefault().getBundle().getEntry(provider.getTranslationItemImageName()));
	}

}
