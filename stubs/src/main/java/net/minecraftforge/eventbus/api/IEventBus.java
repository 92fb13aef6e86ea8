// Stand-in for Forge 47 (net.minecraftforge.eventbus.api.IEventBus): an event bus.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** A Class: its static @SubscribeEvent methods; an object: its instance @SubscribeEvent methods. */
    void register(Object target);

    /** Delivers the events of the consumer's parameter type to it. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Calls every listener whose event type the event is. */
    void post(Event event);
}
