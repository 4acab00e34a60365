/*
 * Single-method sink that receives one log message with its priority, tag and throwable.
 */
package com.dornevia.comdex.logger;

public interface LogNode {
    public void println(int priority, String tag, String msg, Throwable tr);
}
