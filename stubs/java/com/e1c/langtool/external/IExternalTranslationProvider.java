package com.e1c.langtool.external;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Language Tool's API of an external translation provider: the methods that the
 * Microsoft provider implements.
 */
public interface IExternalTranslationProvider {

	/**
	 * @return the bundle path of the provider's image
	 */
	String getTranslationItemImageName();

	/**
	 * @return the translations of the text
	 */
	List<String> translate(String text, String sourceLocale, String targetLocale);

	/**
	 * @return the translations of each text, by the text
	 */
	Map<String, List<String>> translate(List<String> texts, String sourceLocale, String targetLocale);

	/**
	 * @return the codes of the languages that the provider translates
	 */
	Set<String> getLanguageCodes();

	/**
	 * @return the names of the languages in the target locale, by their codes
	 */
	Map<String, String> getLanguages(String targetLocale);

	/**
	 * @return whether the provider can be used
	 */
	boolean isActive();

}
