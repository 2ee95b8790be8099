/*
 * Abstract subclass of ColorUtils that declares no members of its own.
 */
package melreza;

public abstract class ContextBase extends ColorUtils {}
