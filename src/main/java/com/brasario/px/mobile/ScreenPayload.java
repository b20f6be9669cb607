/*
 * Builds SCREEN events whose payload holds the screen's ScreenEventData under the key
 * screenEventData. The builder needs screen data with a non-blank name before it creates one.
 */
package com.brasario.px.mobile;

import com.brasario.px.mobile.internal.PxUtils;

import java.util.Date;
import java.util.Map;

class ScreenPayload extends Event {

  ScreenPayload(String id, Date timestamp, Map<String, Object> context, String sessionId,
      String accountId, String userId, ScreenEventData screenEventData,
      boolean autoTrack) {
    super(EventType.SCREEN, id, timestamp, context, sessionId, accountId, userId,
        autoTrack);
    EventPayload payload = null;
    // With no screen data the payload is null, and getScreenEventData then returns null.
    if (!PxUtils.isNull(screenEventData)) {
      payload = new EventPayload();
      payload.put("screenEventData", screenEventData);
    }
    setPayload(payload);
  }

  public ValueMap getScreenEventData() {
    return getPayload() == null ? null
        : getPayload().getValueMap("screenEventData", ScreenEventData.class);
  }

  @Override
  public String toString() {
    return "ScreenPayload{"
        + "payload=\""
        + ((ScreenEventData) getScreenEventData()).screenName() + "\""
        + '}';
  }


  public static class ScreenPayloadBuilder extends
      EventBuilder<ScreenPayload, ScreenPayloadBuilder> {

    private ScreenEventData screenEventData;

    public ScreenPayloadBuilder setScreenEventData(ScreenEventData screenEventData) {
      PxUtils.requireNonNull(screenEventData, "ScreenEventData");
      this.screenEventData = screenEventData;
      return self();
    }

    @Override
    ScreenPayloadBuilder self() {
      return this;
    }

    @Override
    protected ScreenPayload build(String id, Date timestamp,
        Map<String, Object> context, String sessionId,
        String accountId, String userId, boolean autoTrack) {
      // A missing screen or a blank name fails the build with NullPointerException.
      if (screenEventData == null || PxUtils.isBlank(screenEventData.screenName())) {
        throw new NullPointerException("Name is required");
      }
      return new ScreenPayload(id, timestamp, context, sessionId, accountId, userId,
          screenEventData, autoTrack);
    }
  }


}
