/*
 * Declares how translation requests get an authorization token: a provider creates tokens for an
 * app key and returns the text of a current one, and each token carries its text and time to live.
 */
package com.e1c.langtool.microsoft;

public interface ITokenProvider {

    Token getToken();

    String getActiveTokenText(String appKey);

    void generateToken(String appKey);

    public final static class Token {

        private final String text;
        private final long ttl;

        public Token(String text, long ttl) {
            this.text = text;
            this.ttl = ttl;
        }

        public String getText() {
            return text;
        }

        /**
         * @return time to live of the token
         */
        public long getTTL() {
            return ttl;
        }

    }

}
