package io;

/**
 * Base of IoHelper; nothing calls a member of either.
 */
public abstract class IoBase {
}
