package LorbeVel;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Scope;

/**
 * Manages a span and the scope it was made current in.
 */
public class SpanScope implements AutoCloseable
{
	/**
	 * Wraps a span together with its optional current scope so that both are released by
	 * try-with-resources.
	 */
	private final Span span;
	private Scope scope;
	private boolean ended;

	public SpanScope(Span span)
	{
		this.span = span;
		this.ended = false;
	}

	public void activate()
	{
		// A second call without deactivate overwrites the earlier scope, which is then never
		// closed.
		this.scope = span.makeCurrent();
	}

	public void deactivate()
	{
		if (scope != null)
		{
			scope.close();
			scope = null;
		}
	}

	public void setAttribute(String key, String value)
	{
		span.setAttribute(key, value);
	}

	public void recordException(Throwable t)
	{
		span.recordException(t);
	}

	public void setErrorStatus(Throwable t)
	{
		if (t != null)
		{
			span.setAttribute("error.type", t.getClass().getName());
			span.setStatus(StatusCode.ERROR, StringUtils.getMessage(t));
		}
		else
		{
			// A null throwable still marks the span failed, but without a description.
			span.setStatus(StatusCode.ERROR);
		}
	}

	public void markError(String errorMessage)
	{
		span.setStatus(StatusCode.ERROR, errorMessage);
		span.setAttribute("error.type", "_OTHER");
	}

	public void end()
	{
		// Idempotent, so close after an explicit end does no second end.
		if (!ended)
		{
			span.end();
			deactivate();
			ended = true;
		}
	}

	@Override
	public void close()
	{
		end();
	}
}
