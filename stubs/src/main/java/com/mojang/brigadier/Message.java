// Stand-in for the host (brigadier): a text message of a command error.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
