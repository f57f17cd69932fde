/*
 * Guice module binding ITokenProvider to MicrosoftTokenGenerator as a singleton, so all injections
 * from one injector share one cached token.
 */
package com.e1c.langtool.microsoft.internal;

import com.e1c.langtool.microsoft.ITokenProvider;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

public class ServiceModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(ITokenProvider.class).to(MicrosoftTokenGenerator.class).in(Singleton.class);
    }

}
