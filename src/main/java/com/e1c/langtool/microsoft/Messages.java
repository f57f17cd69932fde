/*
 * Holds localized error messages for the translator provider and the key generator, filled from
 * the message bundle when the class loads; the class cannot be instantiated.
 */
package com.e1c.langtool.microsoft;

import org.eclipse.osgi.util.NLS;

@SuppressWarnings("nls")
public final class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.e1c.langtool.microsoft.messages";

    public static String MicrosoftTranslatorProvider_400ErrorMsg;
    public static String MicrosoftTranslatorProvider_401ErrorMsg;
    public static String MicrosoftTranslatorProvider_500ErrorMsg;
    public static String MicrosoftTranslatorProvider_503ErrorMsg;
    public static String MicrosoftTranslatorProvider_UnknownErrorMsg;

	public static String MicrosoftAccessKeyGenerator_401ExceptionMsg;
	public static String MicrosoftAccessKeyGenerator_403ExceptionMsg;
	public static String MicrosoftAccessKeyGenerator_UnknowExcMsg;

    static {
        // Eclipse NLS assigns each public static String field the value of the bundle key with the
        // same name, so field names must match the keys in the bundle.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }

}
