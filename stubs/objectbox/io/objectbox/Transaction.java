// Stand-in for ObjectBox (own code, in-memory).
package io.objectbox;

/** Puts run under the store lock, so a transaction carries nothing. */
public class Transaction {
}
