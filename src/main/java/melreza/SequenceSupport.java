package melreza;

/**
 * Base of SequenceBase; nothing calls a member of either.
 */
public abstract class SequenceSupport {}
