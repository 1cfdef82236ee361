/*
 * Declares an unchecked exception with no members beyond those RuntimeException gives.
 */
package com.garrolin.ygxq.push.db;

public class RecordStoreException extends RuntimeException {
}
