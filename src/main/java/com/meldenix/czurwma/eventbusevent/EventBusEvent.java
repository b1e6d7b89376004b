package com.meldenix.czurwma.eventbusevent;

/**
 * An EventBus message named by its event string.
 */
public class EventBusEvent {

    private final String event;

    public EventBusEvent(String event) {
        this.event = event;
    }

    public String getEvent() {
        return event;
    }
}
