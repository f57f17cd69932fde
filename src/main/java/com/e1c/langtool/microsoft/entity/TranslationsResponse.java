package com.e1c.langtool.microsoft.entity;

import java.util.List;

/**
 * This is a class that maps one item of the response from the translate service.
 * 
 */
public class TranslationsResponse
{

    /**
     * The translate service answers with an array of these, one for each text sent, each with its
     * own list.
     */
    private List<TranslationResult> translations;

    /**
     * @return translations of the text
     */
    public List<TranslationResult> getTranslations()
    {
        return translations;
    }

    /**
     * One translation of the text.
     */
    public static class TranslationResult
    {

        private String text;

        /**
         * @return text
         */
        public String getText()
        {
            return text;
        }
    }
}
