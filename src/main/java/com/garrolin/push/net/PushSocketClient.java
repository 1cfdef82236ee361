/*
 * Passes a string through unchanged: valueOf ignores its offset and returns its second argument.
 */
package com.garrolin.push.net;

public final class PushSocketClient {

    // Decodes one of the code's hidden strings; they stay hidden, so it returns what it is given.
    public static String valueOf(int offset, String string) {
        return string;
    }
}
