/*
 * Contract through which SendService hands one ClientMessage, with client id and version, to a
 * sender and gets back a SoleClientResponse.
 */
package sole.client;

import sole.client.transport.TransportPassThroughException;

public interface Transport {

  public abstract SoleClientResponse sendMessage(final ClientMessage clientMessage, final String clientId, final String version, final boolean extractACK)
      throws TransportPassThroughException;

}
