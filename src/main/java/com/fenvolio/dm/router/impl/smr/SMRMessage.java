/*
 * Adapts a WireMessage to the Message API used for SMR traffic. Destinations, payload type,
 * action, correlation id and the ack flag are written straight into the wrapped wire message. An
 * object payload is held in a field and serialized into the wire message only when getWireMessage
 * is called, so that call must come after the last setObjectPayload. getPayload returns the held
 * object if there is one, and otherwise deserializes the wire bytes or returns them as they are,
 * depending on the payload type.
 */
package com.fenvolio.dm.router.impl.smr;

import com.fenvolio.dm.router.api.Message;
import com.fenvolio.dm.smr.common.Protocol;
import com.fenvolio.dm.smr.common.messaging.CommandRequest;
import com.fenvolio.dm.smr.common.messaging.WireMessage;
import com.fenvolio.dm.smr.common.util.ParserUtils;
import com.fenvolio.dm.smr.common.util.Serializer;
import com.fenvolio.dm.util.logging.Logger;

import java.io.Serializable;
import java.util.List;

/**
 * <p>Implementation of the message that is exchanged with SMR.</p>
 *
 */
public class SMRMessage
  implements Message {
  private static final Logger LOG =
    Logger.getLogger(SMRMessage.class);

  private static final long serialVersionUID = 1L;
  
  public static final String VERSION_ID =
    "$Id: SMRMessage.java 55497 2007-10-11 13:05:32Z builder $";

  private WireMessage wm;
  private Serializable payload;
  private long ackTimeout;

  public SMRMessage() {
    super();

    wm = new WireMessage();
    wm.setAction(Protocol.MESSAGE);
    payload = null;
    ackTimeout = 0;
  }

  /**
   * Works on a clone of the given message. The held payload stays null and the ack timeout stays
   * 0, so getPayload reads from the wire bytes.
   */
  public SMRMessage(WireMessage m) {
    super();

    wm = (WireMessage)m.clone();
  }

  public void setDestinations(String uid) {
    if(uid == null) {
      throw new IllegalArgumentException("Cannot handle a null string of destinations");
    }

    // The whole string is encoded with the platform default charset and becomes the destination
    // bytes.
    wm.setDestinations(uid.getBytes());
  }

  public void setDestinations(List uids) {
    if(uids == null) {
      throw new IllegalArgumentException("Cannot handle a null list of destinations");
    }

    wm.setDestinations(uids);
  }

  /**
   * A CommandRequest switches the action to MANAGE and requires an ack, replacing any earlier
   * setType; a later setType replaces the action again.
   */
  public void setObjectPayload(Serializable payload) {
    if(payload == null) {
      throw new IllegalArgumentException("Cannot handle a null payload");
    }

    wm.setPayloadType(Protocol.JAVA);
    this.payload = payload;

    if(payload instanceof CommandRequest) {
      /*
       * if it is a command request it needs
       * to be routed to the management layer in SMR
       * So...
       */
      wm.setAction(Protocol.MANAGE);
      wm.setNeedsAck(true);
    }
  }

  /**
   * The held object field is not cleared here, so after an earlier setObjectPayload, getPayload
   * still returns that object and getWireMessage replaces these bytes with its serialization.
   */
  public void setBinaryPayload(byte[] payload) {
    if(payload == null) {
      throw new IllegalArgumentException("Cannot handle a null payload");
    }

    wm.setPayloadType(Protocol.BINARY);
    wm.setPayload(payload);
  }

  public void setType(String type) {
    wm.setAction(type.getBytes());
  }

  public List getDestinations() {
    return wm.getDestinations();
  }

  public boolean isObjectPayload() {
    return ParserUtils.equals(Protocol.JAVA, wm.getPayloadType());
  }

  public boolean isBinaryPayload() {
    return ParserUtils.equals(Protocol.BINARY, wm.getPayloadType());
  }

  public Object getPayload() {
    if(payload != null) {
      return payload;
    }

    // An empty payload array means no payload and gives null.
    if(wm.getPayload().length == 0) {
      return null;
    }

    return ParserUtils.equals(Protocol.JAVA,
                              wm.getPayloadType()) ? Serializer.deserialize(wm.getPayload()) : wm.getPayload();
  }

  public String getSender() {
    if(wm.getOrigin().length == 0) {
      return null;
    }

    return new String(wm.getOrigin());
  }

  public String getCorrelationId() {
    if(wm.getCorrelationId().length == 0) {
      return null;
    }

    return new String(wm.getCorrelationId());
  }

  public void setCorrelationId(String id) {
    if(id == null) {
      throw new IllegalArgumentException("Cannot set a null correlation id");
    }

    wm.setCorrelationId(id.getBytes());
  }

  /**
   * A timeout of 0 or below is ignored. Nothing in this class clears the ack flag once it is set.
   */
  public void setAck(long ackTimeout) {
    if(ackTimeout > 0) {
      wm.setNeedsAck(true);
      this.ackTimeout = ackTimeout;
    }
  }

  public long getAckTimeout() {
    return ackTimeout;
  }

  /**
   * The held object is serialized again on every call, so changes made to it after
   * setObjectPayload appear in the bytes.
   */
  public WireMessage getWireMessage() {
    if(payload != null) {
      wm.setPayload(Serializer.serialize(payload));
    }

    return wm;
  }

  public String toString() {
    return new StringBuffer().append("ack-timeout=")
                             .append(ackTimeout)
                             .append(", wire-message=")
                             .append(wm)
                             .toString();
  }
}
