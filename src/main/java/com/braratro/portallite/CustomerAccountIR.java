package com.braratro.portallite;

/**
 * The account screen for reconnection (IR) accounts. It works as the CustomerAccountNR screen,
 * whose record menu and stopRecord it shares.
 */
public class CustomerAccountIR extends CustomerAccountNR {

    public static boolean cancelTimerFlag;
}
