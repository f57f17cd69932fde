package com.e1c.langtool.microsoft.entity;

/**
 * This is a class that maps the request from the translate service. 
 * 
 */
public class TranslationRequest
{

    /**
     * The capital T is kept as it stands; a serializer that maps by field name would emit it as
     * the property name.
     */
    private String Text;

    /**
     * @return Text
     */
	public String getText()
    {
        return Text;
    }

    /**
     * @param text the Text to set
     */
    public void setText(String text)
    {
        this.Text = text;
    }
}
