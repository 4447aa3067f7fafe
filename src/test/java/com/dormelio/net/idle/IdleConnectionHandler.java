package com.dormelio.net.idle;

import com.dormelio.net.ConnectionHandler;
import com.dormelio.net.ProxyEndpoint;

import java.util.LinkedList;

/**
 * The handler that "Idle" names in the tests: it claims no connection, so a listener naming it
 * runs in tunnel mode (accepts through its queue) and accepts nothing.
 */
public class IdleConnectionHandler implements ConnectionHandler
{
    public boolean isUniversal() { return false; }

    public boolean check(ProxyEndpoint ep) { return false; }

    public void accept(ProxyEndpoint ep, LinkedList queue) { }
}
