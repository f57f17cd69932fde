/*
 * Hands the inherited Guice-aware executable extension factory this plugin's bundle and injector,
 * both taken from the CorePlugin default instance each time they are asked for.
 */
package com.e1c.langtool.microsoft.internal;

import com._1c.g5.wiring.AbstractGuiceAwareExecutableExtensionFactory;
import com.e1c.langtool.microsoft.CorePlugin;
import com.google.inject.Injector;

import org.osgi.framework.Bundle;

/**
 * Generic implementation for all executable extensions provided by this plugin.
 * 
 */
public class ExecutableExtensionFactory extends AbstractGuiceAwareExecutableExtensionFactory {

   /** {@inheritDoc} */
   @Override
   protected Bundle getBundle() {
      return CorePlugin.getDefault().getBundle();
   }

   /** {@inheritDoc} */
   @Override
   protected Injector getInjector() {
      // Looked up on every call rather than stored, so the plugin must already be active when an
      // extension is created.
      return CorePlugin.getDefault().getInjector();
   }

}
