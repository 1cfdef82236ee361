/*
 * Checks RecordCodec against PushUtils directly. Each stored field must equal
 * PushUtils.encryptString of its plain text, which holds only because the same input always
 * encrypts to the same output, and decrypting must give back the original.
 */
package com.garrolin.ygxq.push.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garrolin.ygxq.push.mod.PushMessage;
import com.garrolin.ygxq.push.mod.PushNotice;
import com.garrolin.ygxq.push.util.PushUtils;

import org.junit.Test;

public class RecordCodecTest {

    /**
     * getInstance does not read this key, so the codec is the one shared instance.
     */
    private final RecordCodec codec = RecordCodec.getInstance(PushUtils.encryptString("key"));

    @Test
    public void storedTaskMatchesTheLookUpAndReadsBack() {
        PushMessage message = new PushMessage();
        message.setHash("d41d8cd9");
        message.setFileName("update.apk");

        PushMessage stored = codec.encryptMessage(message);
        assertEquals(PushUtils.encryptString("d41d8cd9"), stored.getHash());
        assertEquals(PushUtils.encryptString("update.apk"), stored.getFileName());

        // decryptMessage works in place, so read and stored are the same object.
        PushMessage read = codec.decryptMessage(stored);
        assertEquals("d41d8cd9", read.getHash());
        assertEquals("update.apk", read.getFileName());
    }

    @Test
    public void noticeContentStaysAndItsOtherTextIsEncrypted() {
        PushNotice notice = new PushNotice();
        notice.setContent("msg-1");
        notice.setTitle("Hello");

        PushNotice stored = codec.encryptNotice(notice);
        // Content must come back unchanged, since it is the only text a stored notice keeps in the
        // clear.
        assertEquals("msg-1", stored.getContent());
        assertEquals(PushUtils.encryptString("Hello"), stored.getTitle());
        assertEquals("Hello", codec.decryptNotice(stored).getTitle());
    }

    @Test
    public void nullAndUndecryptableTextGiveNull() {
        assertNull(codec.encryptNotice(null));
        assertNull(codec.decryptMessage(null));
        assertNull(PushUtils.encryptString(null));
        assertNull(PushUtils.decryptString("not encrypted"));
        // Valid Base64, but only 3 bytes, which is shorter than one 16-byte block, so decryption
        // fails and gives null.
        assertNull(PushUtils.decryptString("AAAA"));
    }
}
