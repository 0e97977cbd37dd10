package com.pelsavia.FnPS;

/**
 * Posts actions, such as "goto:=@previous", to the native engine's action manager.
 */
public class ActionManagerWrapper {
    /**
     * Implemented natively; Java passes the string on without parsing it.
     */
    public static native void postActions(String actions);
}
