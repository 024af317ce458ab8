/*
 * Plain holder of a state string and a message string.
 */
package com.pellenor.dragonfly2.sdk;

class JSONResponse {
    public String state;
    public String message;
}
