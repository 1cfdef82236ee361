package com.garrolin.ygxq.push.util;

public final class DownloadThread {

    // Decodes one of the code's hidden strings; they stay hidden, so it returns what it is given.
    public static String replace(String string, int offset) {
        return string;
    }
}
