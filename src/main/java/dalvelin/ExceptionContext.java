/*
 * Pairs a Throwable with a coroutine context. Every CoroutineContext call is forwarded to the
 * delegate, so lookups and folds behave exactly as the delegate does, while cause stays readable.
 * plus and minusKey return the delegate's result, so the cause is not carried into the new
 * context.
 */
package dalvelin;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class ExceptionContext implements CoroutineContext {
    private final CoroutineContext delegate;
    public final Throwable cause;

    public ExceptionContext(final Throwable cause, final CoroutineContext delegate) {
        this.delegate = delegate;
        this.cause = cause;
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return this.delegate.plus(context);
    }

    @Override
    public CoroutineContext minusKey(Key key) {
        return this.delegate.minusKey(key);
    }

    @Override
    public Object fold(Object initial, Function2 operation) {
        return this.delegate.fold(initial, operation);
    }

    @Override
    public Element get(Key key) {
        return this.delegate.get(key);
    }
}
