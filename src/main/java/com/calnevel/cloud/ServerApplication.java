/*
 * Abstract server base class with a static entry point that walks through each startup argument.
 */
package com.calnevel.cloud;

public abstract class ServerApplication {

    public static void argsHandle(String[] args) {
        for (String arg:args) {
        }
    }

}
