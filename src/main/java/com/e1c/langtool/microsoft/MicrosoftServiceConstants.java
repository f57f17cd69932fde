/*
 * Names the preference keys for the translator's app key, auth location and category, and their
 * defaults.
 */
package com.e1c.langtool.microsoft;

public final class MicrosoftServiceConstants {

	public static final String PREF_APP_KEY = "apiKey"; //$NON-NLS-1$
	public static final String PREF_AUTH_API_LOCATION = "authApiLocation"; //$NON-NLS-1$
	public static final String PREF_CATEGORY_ID = "categoryId"; //$NON-NLS-1$

	private final static String SYSTEM_PROPERTY_PREFFIX = "microsoft.translator."; //$NON-NLS-1$

	/**
	 * Each default is read once, when the class loads, from a system property named with the
	 * prefix plus the key, e.g. microsoft.translator.apiKey; it falls back to "default" for the
	 * key and to an empty string otherwise.
	 */
	public static final String DEFAUTL_APP_KEY = System.getProperty(SYSTEM_PROPERTY_PREFFIX + PREF_APP_KEY, "default"); //$NON-NLS-1$
	public static final String DEFAUTL_AUTH_API_LOCATION = System.getProperty(SYSTEM_PROPERTY_PREFFIX + PREF_AUTH_API_LOCATION, ""); //$NON-NLS-1$
	public static final String DEFAUTL_CATEGORY_ID = System.getProperty(SYSTEM_PROPERTY_PREFFIX + PREF_CATEGORY_ID, ""); //$NON-NLS-1$

}
