/*
 * Declares an empty class that holds no state and defines no methods.
 */
package com.quanetor.mllib.collection;

public class LRUBlockCache {
}
