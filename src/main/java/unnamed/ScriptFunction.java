/*
 * Script function value that keeps parameter names, a body expression and the scope it was defined
 * in. Each call builds a ChildScope of that defining scope bound to the this value, declares
 * arguments and the parameters, evaluates the body and takes the result from a ValueException.
 * invoke handles call and apply by name; other properties, including prototype, sit in the
 * inherited property map.
 */
package unnamed;

public final class ScriptFunction extends ScriptObject {
	private Expression body;
	private String[] paramNames;
	private ScriptValue prototypeObj;
	private static final String[] reservedNames = new String[]{"call", "apply", "prototype"};
	private Scope context;

	public ScriptFunction(String[] paramNames, Expression body, Scope context) {
		this.body = body;
		this.paramNames = paramNames;
		this.context = context;
	}

	/**
	 * prototype is created on first read as an empty ScriptObject and kept in the field, not in
	 * the map.
	 */
	public final ScriptValue get(String key) {
		if ("prototype".equals(key)) {
			return this.getPrototype();
		} else {
			return super.properties.get(key);
		}
	}

	public final double toNumber() {
		return Double.NaN;
	}

	public final void put(String key, ScriptValue value) {
		if ("prototype".equals(key)) {
			this.prototypeObj = value;
		}

		super.properties.put(key, value);
	}

	public final String toStringValue() {
		return "[Function]";
	}

	/**
	 * A name other than call or apply must hold a ScriptFunction property, which is called with
	 * this function as this; otherwise code 14 is thrown with the name prefixed. f.call(o, 1, 2)
	 * passes [1, 2]. apply reads the length and elements "0", "1" and so on of an ArrayValue
	 * second argument, else it throws code 7. A first argument that is not a ScriptObject gives a
	 * fresh empty this.
	 */
	public final ScriptValue invoke(String methodName, ScriptValue[] args, Scope scope) throws ScriptException {
		ScriptValue func;
		if (!"call".equals(methodName) && !"apply".equals(methodName)) {
			if ((func = super.properties.get(methodName)) != null && func instanceof ScriptFunction) {
				return ((ScriptFunction) func).invoke(args, this);
			} else {
				throw new ScriptException((short) 14, new StringBuffer().append(methodName).append(": ").append(ScriptException.messageFor(14)).toString());
			}
		} else {
			if (args != null && args.length > 0) {
				ScriptValue[] funcArgs = null;
				if ("call".equals(methodName)) {
					funcArgs = new ScriptValue[args.length - 1];

					for (int i = 1; i < args.length; ++i) {
						funcArgs[i - 1] = args[i];
					}
				} else if (args.length > 1) {
					if (!(args[1] instanceof ArrayValue)) {
						throw new ScriptException((short) 7);
					}

					ArrayValue dataArray;
					funcArgs = new ScriptValue[(dataArray = (ArrayValue) args[1]).get("length").toInt()];

					for (int i = 0; i < funcArgs.length; ++i) {
						funcArgs[i] = dataArray.get(new Integer(i).toString());
					}
				}

				ScriptObject thisObj = new ScriptObject();
				if (args[0] instanceof ScriptObject) {
					thisObj = (ScriptObject) args[0];
				}

				return this.invoke(funcArgs, thisObj);
			} else {
				// With no arguments the function runs with a null this.
				return this.invoke(args, null);
			}
		}
	}

	public final ScriptValue invoke(ScriptValue[] args, ScriptValue thisObj) throws ScriptException {
		Scope funcScope = new ChildScope(this.context, thisObj);
		ArrayValue arguments = null;
		if (args == null) {
			arguments = new ArrayValue();
		} else {
			arguments = new ArrayValue(args);
		}

		funcScope.declare("arguments", arguments);
		int paramCount;
		if (this.paramNames != null) {
			paramCount = this.paramNames.length;

			// Parameters beyond the given arguments are undefined; extra arguments are reachable
			// only through arguments.
			for (int i = 0; i < paramCount; ++i) {
				if (args != null && args.length > i) {
					funcScope.declare(this.paramNames[i], args[i]);
				} else {
					funcScope.declare(this.paramNames[i], ScriptValue.undefinedValue);
				}
			}
		}

		if (this.body != null) {
			try {
				this.body.evaluate(funcScope);
			} catch (ValueException ex) {
				// A ValueException ends the body and its value is the result; normal completion
				// gives undefined.
				return ex.value;
			} finally {
				// Clears the arguments object's property map once the body ends, whether it
				// returned or threw.
				arguments.properties.map.clear();
			}
		}

		return ScriptValue.undefinedValue;
	}

	public final int toInt() {
		return 0;
	}

	public final ScriptValue getPrototype() {
		if (this.prototypeObj == null) {
			this.prototypeObj = new ScriptObject();
		}

		return this.prototypeObj;
	}

	/**
	 * call, apply and prototype are always reported present.
	 */
	public final boolean hasProperty(Object key) {
		return ArrayUtils.indexOf(key, reservedNames) != -1 ? true : super.properties.containsKey(key);
	}
}
