/*
 * Abstract subclass of SequenceSupport that declares no members of its own.
 */
package melreza;

public abstract class SequenceBase extends SequenceSupport {}
