/*
 * A scope coroutine that treats a child's ChildCancelledException as handled, returning true
 * without cancelling itself. Any other cause from a child cancels this scope through
 * cancelCoroutine.
 */
package dalvelin;

import kotlinx.coroutines.flow.internal.ChildCancelledException;

import kotlin.coroutines.CoroutineContext;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.internal.ScopeCoroutine;

final class FlowChildScope extends ScopeCoroutine {
    public FlowChildScope(CoroutineContext context, Continuation completion) {
        super(context, completion);
    }

    @Override
    public boolean childCancelled(Throwable cause) {
        if (cause instanceof ChildCancelledException) {
            return true;
        } else {
            return this.cancelCoroutine(cause);
        }
    }
}
