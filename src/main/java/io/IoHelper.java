/*
 * Abstract subclass of IoBase that declares no members of its own.
 */
package io;

public abstract class IoHelper extends IoBase {
}
