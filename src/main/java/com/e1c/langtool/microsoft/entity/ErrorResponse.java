package com.e1c.langtool.microsoft.entity;

/**
 * This is a class that maps the error response from the services.
 * 
 */
public class ErrorResponse
{

    /**
     * Holds the "error" object of a body such as {"error":{"code":400036,"message":"The target
     * language is not valid."}}.
     */
    private Error error;

    /**
     * @return error
     */
    public Error getError()
    {
        return error;
    }

    /**
     * The error's code and message.
     */
    public static class Error
    {

        private int code;
        private String message;

        /**
         * @return code
         */
        public int getCode()
        {
            return code;
        }

        /**
         * @return message
         */
        public String getMessage()
        {
            return message;
        }
    }
}
