/*
 * Expression for a member access on an object. The name is either fixed as bytes when the node is
 * built or computed from an expression on each evaluation. evaluate reads the member and turns a
 * null result into undefined, while assign writes it after rejecting reserved names.
 */
package unnamed;

public final class MemberNode extends Expression {
	Expression object;
	private byte[] nameBytes;
	private Expression nameExpr;

	public MemberNode(Expression object, String name) {
		this.object = object;
		this.nameBytes = StringUtil.toBytes(name);
	}


	public MemberNode(Expression object, Expression nameExpr) {
		this.object = object;
		this.nameExpr = nameExpr;
	}

	public final ScriptValue evaluate(Scope scope) {
		ScriptValue target = this.object.evaluate(scope);
		ScriptValue temp = target.get(this.evaluateName(scope));
		return temp == null ? ScriptValue.undefinedValue : temp;
	}

	public final void assign(ScriptValue value, Scope scope) {
		try {
			ScriptValue target = object.evaluate(scope);
			String name = evaluateName(scope);
			// A reserved name fails with script error code 20 before anything is written.
			if (IdentifierAssign.isReservedWord(name)) throw new ScriptException((short) 20);
			target.put(name, value);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public final String evaluateName(Scope scope) {
		// nameBytes is null when the node was built from an expression or after reset; new
		// String(byte[]) decodes with the platform default charset.
		if (nameBytes == null) return nameExpr.evaluate(scope).toStringValue();
		return new String(nameBytes);
	}

	public final void reset() {
		object.reset();
		object = null;
		nameBytes = null;
		if (nameExpr != null) {
			nameExpr.reset();
			nameExpr = null;
		}
	}

	/**
	 * The unchecked generic cast lets any Throwable, checked or not, escape without wrapping, so a
	 * ScriptException from assign reaches the caller unchanged.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T { throw (T)e; }

}
