/*
 * Gives Java one shared object through which it calls the native luaCallEvent, which passes an
 * event name and its JSON text to Lua.
 */
package com.lanveria.app.core;

/**
 * Hands events to the engine's Lua side. Call it on the Lua thread.
 */
public class HandlerManager {
    private static final HandlerManager handlerManager = new HandlerManager();

    public static HandlerManager getHandlerManager() {
        return handlerManager;
    }

    /**
     * Calls the Lua handler of event with data, a JSON string.
     */
    public native void luaCallEvent(String event, String data);
}
