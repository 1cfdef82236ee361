/*
 * Turns push notices and task messages into their stored form and back by running selected text
 * fields through PushUtils.encryptString or decryptString. The public methods pick the direction
 * and the record type, and the two private crypt overloads apply one cipher to a fixed list of
 * fields, writing into a target record. Encryption fills a fresh copy, so the caller's record
 * keeps its plain text. Decryption rewrites the record it is given in place. Null records pass
 * through as null.
 */
package com.garrolin.ygxq.push.db;

import com.garrolin.ygxq.push.mod.PushMessage;
import com.garrolin.ygxq.push.mod.PushNotice;
import com.garrolin.ygxq.push.util.PushUtils;

import java.util.List;
import java.util.function.UnaryOperator;

// Encrypts a record's text fields before AppDatabase writes it and decrypts them after it reads it.
// A notice's content stays plain: records are selected by it.
public final class RecordCodec {

    /**
     * One shared object with no fields of its own, so every caller gets the same behaviour.
     */
    private static final RecordCodec INSTANCE = new RecordCodec();

    // The look-ups compare with PushUtils.encryptString, so every key shares the one cipher.
    public static RecordCodec getInstance(String key) {
        // The key argument is not read; every call returns the same INSTANCE.
        return INSTANCE;
    }

    public PushNotice encryptNotice(PushNotice notice) {
        if (notice == null) return null;
        // Content and the numeric fields are copied as they are, and then crypt fills the six
        // encrypted text fields of this new object.
        PushNotice stored = new PushNotice();
        stored.setContent(notice.getContent());
        stored.setCreatedAt(notice.getCreatedAt());
        stored.setScheduledAt(notice.getScheduledAt());
        stored.setBadge(notice.getBadge());
        return crypt(notice, stored, PushUtils::encryptString);
    }

    public PushNotice decryptNotice(PushNotice notice) {
        if (notice == null) return null;
        // Source and target are the same object, so the caller's record itself now holds plain
        // text; a field that cannot be decrypted becomes null.
        return crypt(notice, notice, PushUtils::decryptString);
    }

    public List<PushNotice> decryptNotices(List<PushNotice> notices) {
        // Returns the same list, changed in place; a null list throws NullPointerException, while
        // a null element is skipped by decryptNotice's null check.
        for (PushNotice notice : notices) decryptNotice(notice);
        return notices;
    }

    public PushMessage encryptMessage(PushMessage message) {
        if (message == null) return null;
        PushMessage stored = new PushMessage();
        stored.setKind(message.getKind());
        stored.setTimestamp(message.getTimestamp());
        stored.setStatus(message.getStatus());
        stored.setProgress(message.getProgress());
        stored.setFlags(message.getFlags());
        stored.setRetryCount(message.getRetryCount());
        return crypt(message, stored, PushUtils::encryptString);
    }

    public PushMessage decryptMessage(PushMessage message) {
        if (message == null) return null;
        return crypt(message, message, PushUtils::decryptString);
    }

    /**
     * Each getter runs before its matching setter, which lets from and to be one object; a null
     * field stays null because both ciphers map null to null.
     */
    private static PushNotice crypt(PushNotice from, PushNotice to, UnaryOperator<String> cipher) {
        to.setTitle(cipher.apply(from.getTitle()));
        to.setMessageId(cipher.apply(from.getMessageId()));
        to.setImageUrl(cipher.apply(from.getImageUrl()));
        to.setLinkUrl(cipher.apply(from.getLinkUrl()));
        to.setPackageName(cipher.apply(from.getPackageName()));
        to.setExtra(cipher.apply(from.getExtra()));
        return to;
    }

    /**
     * A new text field of PushMessage must be added here, or it is stored and read back without
     * going through the cipher.
     */
    private static PushMessage crypt(PushMessage from, PushMessage to, UnaryOperator<String> cipher) {
        to.setTitle(cipher.apply(from.getTitle()));
        to.setFilePath(cipher.apply(from.getFilePath()));
        to.setHash(cipher.apply(from.getHash()));
        to.setUrl(cipher.apply(from.getUrl()));
        to.setFileName(cipher.apply(from.getFileName()));
        return to;
    }
}
