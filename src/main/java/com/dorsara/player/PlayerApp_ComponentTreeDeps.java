/*
 * Declares an empty final class with no members or behaviour of its own.
 */
package com.dorsara.player;

public final class PlayerApp_ComponentTreeDeps {
}
