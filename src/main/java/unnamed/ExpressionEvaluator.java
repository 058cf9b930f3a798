/*
 * Combines a static operator evaluator with an ordered list of CaseClause entries driven by a
 * SwitchStatement. evaluateOperator swaps a script object that has a parent for that parent, then
 * branches by operator code into bit operations, a truth test, arithmetic or concatenation,
 * comparisons, or a membership test. Clauses come from the single-item constructor and append, run
 * in order through apply, and are released by dispose.
 */
package unnamed;

public class ExpressionEvaluator {
	/**
	 * Stays null with the no-argument constructor; append, apply and dispose read its length, so
	 * they need the single-item constructor first.
	 */
	CaseClause items[] = null;
	
	public static ScriptValue evaluateOperator(ScriptValue first, ScriptValue second, short type) {
		double n1;
		double n2;
		if (first instanceof ScriptObject) {
			ScriptObject prototypeOf = (ScriptObject)first;
			if (prototypeOf.parent != null) {
				first = prototypeOf.parent;
			}
		}
		if (second instanceof ScriptObject) {
			ScriptObject prototypeOf2 = (ScriptObject)second;
			if (prototypeOf2.parent != null) {
				second = prototypeOf2.parent;
			}
		}
		// Operands become ints through toInt: 23, 24 and 21 give &, | and ^, while 18, 19 and 20
		// give <<, >> and >>>. Code 34 complements only the second operand. For example, 6 and 3
		// under 23 give 2.
		if (type == 18 || type == 19 || type == 20 || type == 23 || type == 24 || type == 21 || type == 34) {
			int b1 = first.toInt();
			int b2 = second.toInt();
			switch (type) {
					case 23:
						return new NumberValue(b1 & b2);
					case 24:
						return new NumberValue(b1 | b2);
					case 21:
						return new NumberValue(b1 ^ b2);
					case 18:
						return new NumberValue(b1 << b2);
					case 19:
						return new NumberValue(b1 >> b2);
					case 20:
						return new NumberValue(b1 >>> b2);
					case 34:
						return new NumberValue(~b2);
				}		}
		else {
			// Only the second operand's truth counts: 31 and 32 yield true when it is truthy, 33
			// when it is falsy, and the first operand is ignored.
			if (type == 31 || type == 32 || type == 33) {
				boolean boolVal = second.toBoolean();
				switch (type) {
						case 31:
							if (!boolVal) {
								return ScriptValue.falseValue;
							}
							break;
						case 32:
							if (!boolVal) {
								return ScriptValue.falseValue;
							}
							break;
						case 33:
							if (boolVal) {
								return ScriptValue.falseValue;
							}
							break;
					}			return ScriptValue.trueValue;
			}
			if (type == 22 || type == 12 || type == 13 || type == 16 || type == 17 || type == 15 || type == 14) {
				// Code 14 concatenates string forms when either side is a string or object, so 1
				// and "2" give "12"; with neither, it adds numbers.
				if (type == 14 && (first instanceof StringValue || first instanceof ScriptObject || second instanceof StringValue || second instanceof ScriptObject)) {
					StringBuffer str = new StringBuffer(first.toStringValue());
					str.append(second.toStringValue());
					return new StringValue(str.toString());
				}
				// 12 and 13 use only the first operand; division follows double rules, so 1 / 0
				// gives Infinity.
				double nr1 = first.toNumber();
				double nr2 = second.toNumber();
				switch (type) {
						case 15:
							return new NumberValue(nr1 - nr2);
						case 14:
							return new NumberValue(nr1 + nr2);
						case 17:
							return new NumberValue(nr1 / nr2);
						case 22:
							return new NumberValue(nr1 % nr2);
						case 16:
							return new NumberValue(nr1 * nr2);
						case 12:
							return new NumberValue(nr1 + 1);
						case 13:
							return new NumberValue(nr1 - 1);
					}		}
			else {
				if (type == 25 || type == 26 || type == 27 || type == 28 || type == 35 || type == 36 || type == 29 || type == 30) {
					// This branch applies only when both operands are strings or both are arrays,
					// compared by string form with String.compareTo, so "10" sorts before "9". Any
					// case that breaks ends in false.
					if (!(!(first instanceof StringValue) || !(second instanceof StringValue)) || !(!(first instanceof ArrayValue) || !(second instanceof ArrayValue))) {
						String strg = first.toStringValue();
						String strg2 = second.toStringValue();
						switch (type) {
								case 30:
									if (strg.compareTo(strg2) <= 0) {
										return ScriptValue.trueValue;
									}
									break;
								case 29:
									if (strg.compareTo(strg2) >= 0) {
										return ScriptValue.trueValue;
									}
									break;
									//todo: compare data type
								case 28:
								case 36:
									if (strg.equals(strg2)) {
										break;
									}
									return ScriptValue.trueValue;
								case 27:
								case 35:
									if (!strg.equals(strg2)) {
										break;
									}
									return ScriptValue.trueValue;
								case 26:
									return (strg.compareTo(strg2) < 0) ? ScriptValue.trueValue : ScriptValue.falseValue;
								case 25:
									return (strg.compareTo(strg2) > 0) ? ScriptValue.trueValue : ScriptValue.falseValue;
							}			return ScriptValue.falseValue;
					}
					// With an undefined operand, equality is by reference: 27 and 28 test
					// identity, 35 and 36 also require the same class, and every ordering code
					// yields false.
					if (first instanceof UndefinedValue || second instanceof UndefinedValue) {
						if (type == 27) {
							return (first == second) ? ScriptValue.trueValue : ScriptValue.falseValue;
						}
						if (type == 35) {
							if (first == second && first.getClass().equals(second.getClass())) {
								return ScriptValue.trueValue;
							}
							return ScriptValue.falseValue;
						}
						if (type == 28) {
							return (first != second) ? ScriptValue.trueValue : ScriptValue.falseValue;
						}
						if (type == 36) {
							if (first == second && first.getClass().equals(second.getClass())) {
								return ScriptValue.falseValue;
							}
							return ScriptValue.trueValue;
						}
						return ScriptValue.falseValue;
					}
					// A NumberFormatException from either conversion makes the result false for
					// every operator, including the inequality codes.
					try {
						n1 = first.toNumber();
						n2 = second.toNumber();
					}
					catch (NumberFormatException e) {
						return ScriptValue.falseValue;
					}
					switch (type) {
							case 30:
								if (n1 <= n2) {
									return ScriptValue.trueValue;
								}
								return ScriptValue.falseValue;
							case 29:
								if (n1 >= n2) {
									return ScriptValue.trueValue;
								}
								return ScriptValue.falseValue;
							// 35 and 36 also compare runtime classes, so equal numbers from
							// different value classes are equal under 27 but not under 35; NaN on
							// either side makes 27 false.
							case 36:
								if (n1 != n2 || first.getClass() != second.getClass()) {
									return ScriptValue.trueValue;
								}
								return ScriptValue.falseValue;
							case 35:
								if (n1 != n2 || first.getClass() != second.getClass()) {
									return ScriptValue.falseValue;
								}
								return ScriptValue.trueValue;
							case 28:
								if (n1 != n2) {
									return ScriptValue.trueValue;
								}
								return ScriptValue.falseValue;
							case 27:
								if (n1 != n2) {
									return ScriptValue.falseValue;
								}
								return ScriptValue.trueValue;
							case 26:
								if (n1 < n2) {
									return ScriptValue.trueValue;
								}
								return ScriptValue.falseValue;
							case 25:
								if (n1 > n2) {
									return ScriptValue.trueValue;
								}
								return ScriptValue.falseValue;
						}
				}
				else if (type == 39) {
					if (!(second instanceof ScriptObject)) {
						throw throwUnchecked(new ScriptException((short) 21));
					}
					String n = first.toStringValue();
					if (!StringUtil.isNumeric(n) || !(second instanceof ArrayValue)) {
						return ((ScriptObject)second).hasProperty(n) ? ScriptValue.trueValue : ScriptValue.falseValue;
					}
					Double nN = Double.valueOf(n);
					return (!((ScriptObject)second).hasProperty(new Integer(nN.intValue()))) ? ScriptValue.falseValue : ScriptValue.trueValue;
				}
			}
		}
		throw throwUnchecked(new ScriptException("Unrecognized operator"));
	}
	
	public ExpressionEvaluator() {
	}
	
	public ExpressionEvaluator(CaseClause item) {
		items = new CaseClause[1];
		items[0] = item;
	}
	
	/**
	 * Copies the whole array on each call, keeping clauses in append order, and returns this for
	 * chaining.
	 */
	public ExpressionEvaluator append(CaseClause caseNode) {
		CaseClause newItems[] = new CaseClause[items.length + 1];
		System.arraycopy(items, 0, newItems, 0, items.length);
		items = newItems;
		items[items.length - 1] = caseNode;
		return this;
	}

	/**
	 * Switch-style matching: once a case matches, every later case runs as well, which gives
	 * fall-through. A case with no key is only recorded as defaultCase and is not run.
	 */
	public void apply(Scope scope, SwitchStatement caller, String key) {
		CaseClause caseNode;
		for(int j=0, len = items.length; j < len; j++) {
			caseNode = items[j];
			if (caller.matched) {
				caseNode.evaluate(scope);
				continue;
			}
			if (caseNode.key == null) {
				caller.defaultCase = caseNode;
				continue;
			}
			// Case keys are evaluated only while nothing has matched, and are compared with key by
			// string form.
			String caseKey = caseNode.key.evaluate(scope).toStringValue();
			if (key.equals(caseKey)) {
				caller.matched = true;
				caseNode.evaluate(scope);
			}
		}
	}

	public void dispose() {
		for(int j=0, len = items.length; j < len; j++) {
			items[j].reset();
		}
		items = null;
	}

	/** Throws a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
