/*
 * Transport-neutral session contract to check openness, close, and send text or raw bytes.
 */
package com.garletia.agent.transport.sessions;

import java.io.IOException;

public interface WSSession
{

    boolean isOpen();

    void close();

    void sendString(String s) throws IOException;

    void sendBytes(byte[] bytes) throws IOException;

}
