/*
 * Turns a parameter list and a body into a ScriptFunction tied to the evaluating scope; a named
 * one is assigned into that scope and yields null, an unnamed one is returned.
 */
package unnamed;

public final class BodyExpression extends Expression {
	private ArgumentList paramsProvider;
	private Expression body;

	private byte[]nameBytes;

	public BodyExpression(String name, ArgumentList paramsProvider, Expression body) {
		this.nameBytes = StringUtil.toBytes(name);
		this.paramsProvider = paramsProvider;
		this.body = body;
	}

	public BodyExpression(ArgumentList paramsProvider, Expression body) {
		this.paramsProvider = paramsProvider;
		this.body = body;
	}

	public final ScriptValue evaluate(Scope scope) {
		String params[] = null;
		ScriptValue cArguments[];
		// Each argument is evaluated and its string form becomes a parameter name; a missing or
		// empty list leaves params null rather than empty.
		if (paramsProvider != null && (cArguments = paramsProvider.evaluateAll(scope)).length > 0) {
			params = new String[cArguments.length];
			for(int i = 0; i < cArguments.length; i++) {
				params[i] = cArguments[i].toStringValue();
			}
		}
		
		ScriptFunction func = new ScriptFunction(params, body, scope);
		if (nameBytes == null) {
			return func;
		}

		scope.assign(new String(nameBytes), func);
		return null;
	}

	public final void reset() {
		body = null;
		if (paramsProvider != null) {
			paramsProvider = null;
		}
		nameBytes = null;
	}
}
