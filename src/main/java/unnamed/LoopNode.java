package unnamed;

import java.util.Enumeration;

/**
 * Loop mode Node which represents a script loop
 *
 */


public final class LoopNode extends Expression {

    /**
     * Instructions to be executed when the loop begins
     */
    private Expression init;

    /**
     * Condition to meet every step of the loop
     */
    private Expression condition;

    /**
     * Expressions to execute on every step of the loop
     */
    private Expression step;

    /**
     * Instructions to be executed inside the loop
     */
    private Expression body;

    /**
     * 0 for the for language statement
     * 1 for while statements
     * 2 for do-while statements
     * 3 for the for-in language statement
     * 4 for the for-in language statement declaring its variable
     */
    private short mode;

    /**
     * Always stores mode 0 whatever is passed, so this constructor always builds a for loop. init,
     * condition and step must then be non-null.
     */
    public LoopNode(Expression init, Expression condition, Expression step, Expression body, int mode) {
        this.init = init;
        this.condition = condition;
        this.step = step;
        this.body = body;
        this.mode = 0;
    }

    /**
     * With no init or step set, this fits modes 1 and 2. Modes 0 and 3 would dereference a null
     * init or step.
     */
    public LoopNode(Expression condition, Expression body, int mode) {
        this.condition = condition;
        this.body = body;
        this.mode = (short) mode;
    }

    /**
     * Meant for for-in: condition supplies the object whose property names are iterated. init is
     * the Identifier, IdentifierAssign or MemberNode receiving each name.
     */
    public LoopNode(Expression init, Expression condition, Expression body, int mode) {
        this.init = init;
        this.condition = condition;
        this.body = body;
        this.mode = (short) mode;
    }

    public final ScriptValue evaluate(Scope scope) {
        Enumeration names;
        String name;
        ScriptValue sValue;

        switch (this.mode) {
            // The step runs after the body and also after a continue, so the loop
            // variable still advances. A break skips the step.
            case 0:
                this.init.evaluate(scope);
                while (this.condition.evaluate(scope).toBoolean()) {
                    try {
                        this.body.evaluate(scope);
                        this.step.evaluate(scope);
                    } catch (ContinueException ce) {
                        // In case of a continue instruction the program will continue executing the step expression
                        this.step.evaluate(scope);
                        // It will then jump to the next step
                    } catch (BreakException be) {
                        // In case of a break the loop must be ended
                        break;
                    }
                    // At the end of the loop the step expression will be reevaluated and the condition will be computed again
                }
                return null;
            case 1:
                while (this.condition.evaluate(scope).toBoolean()) {
                    try {
                        this.body.evaluate(scope);
                    } catch (ContinueException ce) {
                        continue;
                    } catch (BreakException be) {
                        break;
                    }
                }
                return null;
            // The body runs once before the first condition check. A continue falls through to the
            // condition test.
            case 2:
                do {
                    try {
                        this.body.evaluate(scope);
                    } catch (ContinueException ce) {
                    } catch (BreakException be) {
                        break;
                    }
                } while (this.condition.evaluate(scope).toBoolean());
                break;
            case 3:
            case 4:
                // A continue or break thrown from the body is not caught in these modes and
                // escapes evaluate.
                names = this.condition.evaluate(scope).propertyNames();
                name = "";
                // Only mode 4 runs the declaring assignment first. For an Identifier, or an
                // IdentifierAssign in mode 3, the name is assigned in the scope on each step.
                if (this.mode == 4 && (this.init instanceof IdentifierAssign)) {
                    ((IdentifierAssign) this.init).evaluate(scope);
                    name = ((IdentifierAssign) this.init).getName();
                } else if (this.init instanceof Identifier) {
                    name = ((Identifier) this.init).asString();
                }
                while (names.hasMoreElements()) {
                    Object nextElement = names.nextElement();
                    // Property names are Strings or Integers. Integers become NumberValues, so
                    // array indices reach the script as numbers. Any other type would fail the
                    // cast.
                    if (nextElement instanceof String) {
                        sValue = new StringValue(nextElement.toString());
                    } else {
                        sValue = new NumberValue(((Integer) nextElement).intValue());
                    }
                    if ((this.init instanceof Identifier) || (this.init instanceof IdentifierAssign)) {
                        scope.assign(name, sValue);
                    } else if (this.init instanceof MemberNode) {
                        ((MemberNode) this.init).assign(sValue, scope);
                    }
                    this.body.evaluate(scope);
                }
                break;
        }
        return null;
    }

    /**
     * Assumes condition and body are non-null, so it cannot be called on a loop built without them
     * or reset twice.
     */
    public final void reset() {
        if (this.init != null) {
            this.init.reset();
            this.init = null;
        }
        if (this.step != null) {
            this.step.reset();
            this.step = null;
        }
        this.condition.reset();
        this.condition = null;
        this.body.reset();
        this.body = null;
    }
}
