/* Stand-in for the casting SDK (com.eshare.api), which can't be had here: its types as the app calls them. */
package com.eshare.api.utils;

public class EShareException extends Exception {
    public EShareException(String message) {
        super(message);
    }
}
