// Stand-in for the host (brigadier): a kind of command syntax error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
