// Stand-in for Minecraft 1.20.1 (net.minecraft.network.chat.Component): a chat text, here a plain string.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static Component m_237113_(String text) {
        return new Literal(text);
    }

    record Literal(String getString) implements Component {
        @Override
        public String toString() {
            return getString;
        }
    }
}
