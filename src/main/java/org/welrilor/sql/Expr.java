/*
 * Evaluates one condition on a named argument and returns true or false. A condition is an
 * argument, an operator code and an optional right-hand constant. Operator 0 with no constant
 * tests whether the argument is present and non-empty. Codes 1 to 6 compare the argument's value
 * with the constant by the argument's declared type: numbers, booleans or strings.
 */
package org.welrilor.sql;

import java.lang.reflect.Array;
import java.math.BigDecimal;

import org.welrilor.datatypes.Arguments;
import org.welrilor.datatypes.BasicType;
import org.welrilor.datatypes.BoolType;
import org.welrilor.datatypes.NumberType;
import org.welrilor.datatypes.StringType;

class Expr {
    
        private final SQLArg left;
        private final Object right;
        private final int op;
        
        Expr(SQLArg left, int op, Object right) {
            this.left = left;
            this.op = op;
            this.right = right;
        }
        
        boolean toBoolean(Arguments args, SQLContext ctx) {

            // Codes 1 to 6 need a right-hand constant, and every other code must have none. For
            // example, op 3 with a null right, or op 0 with a right, throws before any lookup.
            if((left == null) || (op <= 6 && op >= 1 && right == null) || ((op > 6 || op < 1) && right != null)) {
                throw new IllegalArgumentException();
            }
            
            // A presence test is false for a missing key, a null value, an empty string or a
            // zero-length array, and true for any other value, including 0 or false.
            if(op == 0 && right == null ) {
                if(!args.has(left.name)) {
                    return false;
                }
                Object v  = args.get(left.name);
                return v != null && (!(v instanceof String) || ((String) v).length() != 0) && (!v.getClass().isArray() || Array.getLength(v) != 0);
            }

            // A missing or null argument makes every comparison false, so the value read below is
            // never null.
            if(!args.has(left.name) || args.get(left.name) == null) {
                return false;
            }

            Object obj = left.getValue(args, ctx);
            // Both sides are turned into BigDecimal and compared with compareTo, so scale is
            // ignored. For example, 1.0 = 1 is true for op 1.
            if(left.type instanceof NumberType) {
                BigDecimal v = (BigDecimal)BasicType.DECIMAL.cast(obj);
                BigDecimal r = (BigDecimal)BasicType.DECIMAL.cast(right);
                if(op == 1) {
                    return v.compareTo(r) == 0;
                } else if(op == 2) {
                    return v.compareTo(r) != 0;
                } else if(op == 3) {
                    return v.compareTo(r) > 0;
                } else if(op == 4) {
                    return v.compareTo(r) >= 0;
                } else if(op == 5) {
                    return v.compareTo(r) < 0;
                } else if(op == 6) {
                    return v.compareTo(r) <= 0;
                } else {
                    throw new IllegalArgumentException("unsupport operator :" + op);
                }
            } else if(left.type instanceof BoolType) {
                // Only = and != are allowed, and the constant must be a Boolean or the cast fails.
                boolean v = BoolType.valueOf(obj);
                if(op == 1) {
                    return v == ((Boolean)right).booleanValue();
                } else if(op == 2) {
                    return v != ((Boolean)right).booleanValue();
                } else {
                    throw new IllegalArgumentException("booltype argument only support '=' and '!='");
                }
            } else if(left.type instanceof StringType) {
                // String equality is exact and case-sensitive against the raw right-hand object.
                String v = (String)BasicType.STRING.cast(obj);
                if(op == 1) {
                    return v.equals(right);
                } else if(op == 2) {
                    return ! v.equals(right);
                } else {
                    throw new IllegalArgumentException("booltype argument only support '=' and '!='");
                }
            } else {
                throw new IllegalArgumentException("unsupport type: '" + left.type + "'");
            }
        }
    }
