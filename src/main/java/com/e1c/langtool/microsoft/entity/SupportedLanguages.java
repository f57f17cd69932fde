package com.e1c.langtool.microsoft.entity;

import java.util.Map;

/**
 * This is a class that maps the response from the languages service.
 * 
 */
public class SupportedLanguages
{

    /**
     * Keyed by language code, e.g. "de" to a language named "немецкий" when the names are asked
     * for in Russian.
     */
    private Map<String, Language> translation;

    /**
     * @return languages of the translation scope by their codes
     */
    public Map<String, Language> getTranslation()
    {
        return translation;
    }

    /**
     * One supported language.
     */
    public static class Language
    {

        private String name;

        /**
         * @return name
         */
        public String getName()
        {
            return name;
        }
    }
}
