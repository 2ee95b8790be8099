package dalvelin;

import kotlinx.coroutines.flow.internal.AbortFlowException;

/**
 * Rethrows the given exception unless it belongs to the expected owner.
 */
public abstract class FlowExceptions {
    public static final void checkOwnership(AbortFlowException exception, Object owner) {
        // Compares owners by reference. An abort raised for any other owner keeps propagating.
        if (exception.owner != owner) {
            throw exception;
        }
    }
}
