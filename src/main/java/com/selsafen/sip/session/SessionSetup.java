/*
 * Mutable holder for call parameters, whose codec field stays null until a caller sets it.
 */
package com.selsafen.sip.session;

public final class SessionSetup {

    public static final class SessionParams {
        public CodecInfo codec;
    }
}
