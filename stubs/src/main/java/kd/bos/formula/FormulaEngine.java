// Stand-in for the platform's formula engine: extracts variables from and evaluates the Excel-style formulas the module stores.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.UnaryOperator;

import kd.bos.stub.Conv;

/**
 * Formulas: numbers, "text" or 'text' (a doubled quote is a quote), TRUE/FALSE, variables (identifiers that
 * may contain dots, e.g. billentry.qty), + - * / with unary minus and parentheses, comparisons = <> != > >= < <=
 * (yielding Boolean), infix AND / OR (lowest precedence), and the functions SUM COUNT AVG/AVERAGE MAX MIN
 * IF AND OR NOT ROUND ABS (any case).
 * A variable is bound to a scalar or to a column (Object[] / Collection); an unbound variable is null.
 * Operators and scalar functions apply element-wise to columns; aggregates flatten columns and skip nulls.
 * Arithmetic is BigDecimal, null in gives null out, division keeps 10 decimals (HALF_UP, trailing zeros
 * dropped) and division by zero is an error. The result is the formula's value: a BigDecimal, String,
 * Boolean, a bound variable's own value, null, or an Object[] when the value is a column.
 */
public final class FormulaEngine {

    private static final int DIVIDE_SCALE = 10;

    private FormulaEngine() {
    }

    public static String[] extractVariables(String expression) {
        if (expression == null) {
            return new String[0];
        }
        List<Token> tokens = tokenize(expression);
        Set<String> vars = new LinkedHashSet<>();
        for (int i = 0; i < tokens.size(); i++) {
            Token t = tokens.get(i);
            if (t.kind == Kind.IDENT && !isConstant(t.text)
                    && !(i + 1 < tokens.size() && "(".equals(tokens.get(i + 1).text))) {
                vars.add(t.text);
            }
        }
        return vars.toArray(new String[0]);
    }

    public static Object execExcelFormula(String expression, Map<String, Object> variables) {
        if (expression == null || expression.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty formula");
        }
        Parser parser = new Parser(tokenize(expression), variables);
        Object value = parser.parseExpression();
        if (parser.pos < parser.tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + parser.tokens.get(parser.pos).text + "' in formula: " + expression);
        }
        return value;
    }

    // ---------------------------------------------------------------- tokens

    private enum Kind { NUMBER, STRING, IDENT, OP }

    private static final class Token {
        final Kind kind;
        final String text;

        Token(Kind kind, String text) {
            this.kind = kind;
            this.text = text;
        }
    }

    /** TRUE/FALSE, and AND/OR written between operands. */
    private static boolean isConstant(String ident) {
        return "TRUE".equalsIgnoreCase(ident) || "FALSE".equalsIgnoreCase(ident)
                || "AND".equalsIgnoreCase(ident) || "OR".equalsIgnoreCase(ident);
    }

    private static List<Token> tokenize(String s) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                int start = i;
                while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(new Token(Kind.NUMBER, s.substring(start, i)));
            } else if (c == '"' || c == '\'') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) {
                        throw new IllegalArgumentException("Unclosed text in formula: " + s);
                    }
                    char d = s.charAt(i++);
                    if (d == c) {
                        if (i < n && s.charAt(i) == c) {
                            sb.append(c);
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        sb.append(d);
                    }
                }
                tokens.add(new Token(Kind.STRING, sb.toString()));
            } else if (Character.isLetter(c) || c == '_') {
                int start = i;
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(new Token(Kind.IDENT, s.substring(start, i)));
            } else {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                if ("<>".equals(two) || "!=".equals(two) || ">=".equals(two) || "<=".equals(two)) {
                    tokens.add(new Token(Kind.OP, two));
                    i += 2;
                } else if ("+-*/(),=<>".indexOf(c) >= 0) {
                    tokens.add(new Token(Kind.OP, String.valueOf(c)));
                    i++;
                } else {
                    throw new IllegalArgumentException("Unexpected character '" + c + "' in formula: " + s);
                }
            }
        }
        return tokens;
    }

    // ---------------------------------------------------------------- parser / evaluator

    private static final class Parser {
        final List<Token> tokens;
        final Map<String, Object> variables;
        int pos;
        /** Above 0 while parsing an IF branch that is not taken: nothing is computed there. */
        int skipping;

        Parser(List<Token> tokens, Map<String, Object> variables) {
            this.tokens = tokens;
            this.variables = variables;
        }

        private boolean at(String op) {
            return pos < tokens.size() && tokens.get(pos).kind == Kind.OP && tokens.get(pos).text.equals(op);
        }

        private void expect(String op) {
            if (!at(op)) {
                throw new IllegalArgumentException("Expected '" + op + "'" + (pos < tokens.size() ? " before '" + tokens.get(pos).text + "'" : " at end of formula"));
            }
            pos++;
        }

        Object parseExpression() {
            Object left = parseAnd();
            while (atWord("OR")) {
                pos++;
                Object right = parseAnd();
                left = apply(left, right, (a, b) -> truth(a) || truth(b));
            }
            return left;
        }

        private Object parseAnd() {
            Object left = parseComparison();
            while (atWord("AND")) {
                pos++;
                Object right = parseComparison();
                left = apply(left, right, (a, b) -> truth(a) && truth(b));
            }
            return left;
        }

        private boolean atWord(String word) {
            return pos < tokens.size() && tokens.get(pos).kind == Kind.IDENT && tokens.get(pos).text.equalsIgnoreCase(word)
                    && !(pos + 1 < tokens.size() && "(".equals(tokens.get(pos + 1).text));
        }

        private Object parseComparison() {
            Object left = parseAdditive();
            while (pos < tokens.size()) {
                String op = tokens.get(pos).text;
                if (tokens.get(pos).kind != Kind.OP || !("=".equals(op) || "<>".equals(op) || "!=".equals(op)
                        || ">".equals(op) || ">=".equals(op) || "<".equals(op) || "<=".equals(op))) {
                    break;
                }
                pos++;
                Object right = parseAdditive();
                left = apply(left, right, (a, b) -> compare(op, a, b));
            }
            return left;
        }

        private Object parseAdditive() {
            Object left = parseTerm();
            while (at("+") || at("-")) {
                boolean plus = at("+");
                pos++;
                Object right = parseTerm();
                left = apply(left, right, (a, b) -> a == null || b == null ? null
                        : plus ? num(a).add(num(b)) : num(a).subtract(num(b)));
            }
            return left;
        }

        private Object parseTerm() {
            Object left = parseUnary();
            while (at("*") || at("/")) {
                boolean times = at("*");
                pos++;
                Object right = parseUnary();
                left = apply(left, right, (a, b) -> a == null || b == null ? null
                        : times ? num(a).multiply(num(b)) : divide(num(a), num(b)));
            }
            return left;
        }

        private Object parseUnary() {
            if (at("-")) {
                pos++;
                Object v = parseUnary();
                return skipping > 0 ? null : map(v, a -> a == null ? null : num(a).negate());
            }
            if (at("+")) {
                pos++;
                return parseUnary();
            }
            return parsePrimary();
        }

        private Object parsePrimary() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("Unexpected end of formula");
            }
            Token t = tokens.get(pos++);
            switch (t.kind) {
                case NUMBER:
                    return new BigDecimal(t.text);
                case STRING:
                    return t.text;
                case IDENT:
                    if (at("(")) {
                        pos++;
                        return call(t.text);
                    }
                    if ("TRUE".equalsIgnoreCase(t.text)) {
                        return Boolean.TRUE;
                    }
                    if ("FALSE".equalsIgnoreCase(t.text)) {
                        return Boolean.FALSE;
                    }
                    return variable(t.text);
                default:
                    if ("(".equals(t.text)) {
                        Object v = parseExpression();
                        expect(")");
                        return v;
                    }
                    throw new IllegalArgumentException("Unexpected '" + t.text + "' in formula");
            }
        }

        private Object variable(String name) {
            Object v = variables == null ? null : variables.get(name);
            if (v instanceof Collection) {
                return ((Collection<?>) v).toArray();
            }
            return v;
        }

        /** Parses the arguments after '(' through ')' and applies the function. */
        private Object call(String name) {
            String fn = name.toUpperCase(Locale.ROOT);
            if ("IF".equals(fn)) {
                return callIf();
            }
            List<Object> args = new ArrayList<>();
            if (!at(")")) {
                args.add(parseExpression());
                while (at(",")) {
                    pos++;
                    args.add(parseExpression());
                }
            }
            expect(")");
            if (skipping > 0) {
                return null;
            }
            switch (fn) {
                case "SUM": {
                    BigDecimal sum = BigDecimal.ZERO;
                    for (Object v : flatten(args)) {
                        BigDecimal d = numOrSkip(v);
                        if (d != null) {
                            sum = sum.add(d);
                        }
                    }
                    return sum;
                }
                case "COUNT":
                    return BigDecimal.valueOf(flatten(args).size());
                case "AVG":
                case "AVERAGE": {
                    BigDecimal sum = BigDecimal.ZERO;
                    int count = 0;
                    for (Object v : flatten(args)) {
                        BigDecimal d = numOrSkip(v);
                        if (d != null) {
                            sum = sum.add(d);
                            count++;
                        }
                    }
                    return count == 0 ? null : divide(sum, BigDecimal.valueOf(count));
                }
                case "MAX":
                case "MIN": {
                    Object best = null;
                    for (Object v : flatten(args)) {
                        Object c = v instanceof Number || v instanceof Boolean ? num(v) : v;
                        if (best == null || ("MAX".equals(fn) ? order(c, best) > 0 : order(c, best) < 0)) {
                            best = c;
                        }
                    }
                    return best;
                }
                case "AND":
                case "OR": {
                    boolean and = "AND".equals(fn);
                    for (Object v : flatten(args)) {
                        if (truth(v) != and) {
                            return !and;
                        }
                    }
                    return and;
                }
                case "NOT":
                    arity(fn, args, 1, 1);
                    return map(args.get(0), a -> !truth(a));
                case "ABS":
                    arity(fn, args, 1, 1);
                    return map(args.get(0), a -> a == null ? null : num(a).abs());
                case "ROUND": {
                    arity(fn, args, 1, 2);
                    Object digits = args.size() > 1 ? args.get(1) : BigDecimal.ZERO;
                    return broadcast(args.get(0), digits, (a, d) -> a == null || d == null ? null
                            : num(a).setScale(num(d).intValue(), RoundingMode.HALF_UP));
                }
                default:
                    throw new IllegalArgumentException("Unknown function: " + name);
            }
        }

        /** IF(cond, then[, else]): only the chosen branch is computed unless cond is a column. */
        private Object callIf() {
            Object cond = parseExpression();
            expect(",");
            boolean column = cond instanceof Object[];
            boolean taken = skipping > 0 || column || truth(cond);
            Object thenValue = branch(!taken || skipping > 0 && !column);
            Object elseValue = Boolean.FALSE;
            if (at(",")) {
                pos++;
                elseValue = branch(skipping == 0 && !column && taken);
            }
            expect(")");
            if (skipping > 0) {
                return null;
            }
            if (column) {
                Object[] conds = (Object[]) cond;
                Object[] out = new Object[conds.length];
                for (int i = 0; i < conds.length; i++) {
                    out[i] = pick(truth(conds[i]) ? thenValue : elseValue, i, conds.length);
                }
                return out;
            }
            return truth(cond) ? thenValue : elseValue;
        }

        private Object branch(boolean skip) {
            if (skip) {
                skipping++;
            }
            try {
                return parseExpression();
            } finally {
                if (skip) {
                    skipping--;
                }
            }
        }

        private Object apply(Object a, Object b, BinaryOperator<Object> op) {
            return skipping > 0 ? null : broadcast(a, b, op);
        }
    }

    // ---------------------------------------------------------------- values

    private static void arity(String fn, List<Object> args, int min, int max) {
        if (args.size() < min || args.size() > max) {
            throw new IllegalArgumentException("Wrong number of arguments for " + fn);
        }
    }

    private static Object pick(Object v, int i, int len) {
        if (v instanceof Object[]) {
            Object[] a = (Object[]) v;
            if (a.length == 1) {
                return a[0];
            }
            if (a.length != len) {
                throw new IllegalArgumentException("Columns of different lengths: " + a.length + " and " + len);
            }
            return a[i];
        }
        return v;
    }

    private static Object broadcast(Object a, Object b, BinaryOperator<Object> op) {
        if (a instanceof Object[] || b instanceof Object[]) {
            int len = a instanceof Object[] ? ((Object[]) a).length : ((Object[]) b).length;
            if (a instanceof Object[] && b instanceof Object[] && ((Object[]) a).length == 1) {
                len = ((Object[]) b).length;
            }
            Object[] out = new Object[len];
            for (int i = 0; i < len; i++) {
                out[i] = op.apply(pick(a, i, len), pick(b, i, len));
            }
            return out;
        }
        return op.apply(a, b);
    }

    private static Object map(Object a, UnaryOperator<Object> op) {
        if (a instanceof Object[]) {
            Object[] in = (Object[]) a;
            Object[] out = new Object[in.length];
            for (int i = 0; i < in.length; i++) {
                out[i] = op.apply(in[i]);
            }
            return out;
        }
        return op.apply(a);
    }

    /** Non-null values of the arguments, columns flattened. */
    private static List<Object> flatten(List<Object> args) {
        List<Object> out = new ArrayList<>();
        for (Object arg : args) {
            if (arg instanceof Object[]) {
                for (Object v : (Object[]) arg) {
                    if (v != null) {
                        out.add(v);
                    }
                }
            } else if (arg != null) {
                out.add(arg);
            }
        }
        return out;
    }

    private static BigDecimal num(Object v) {
        if (v instanceof Number || v instanceof Boolean || v instanceof String) {
            try {
                BigDecimal d = Conv.toDecimal(v);
                if (d != null) {
                    return d;
                }
            } catch (NumberFormatException e) {
                // not a number: reported below
            }
        }
        throw new IllegalArgumentException("Not a number: " + v);
    }

    /** Aggregates skip values that are not numbers (null, non-numeric text, dates...). */
    private static BigDecimal numOrSkip(Object v) {
        if (v instanceof Number || v instanceof Boolean) {
            return num(v);
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static BigDecimal divide(BigDecimal a, BigDecimal b) {
        if (b.signum() == 0) {
            throw new ArithmeticException("Division by zero");
        }
        BigDecimal r = a.divide(b, Math.max(DIVIDE_SCALE, a.scale()), RoundingMode.HALF_UP).stripTrailingZeros();
        return r.scale() < 0 ? r.setScale(0) : r;
    }

    private static boolean truth(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return num(v).signum() != 0;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if ("true".equalsIgnoreCase(s)) {
                return true;
            }
            if ("false".equalsIgnoreCase(s) || s.isEmpty()) {
                return false;
            }
            return num(s).signum() != 0;
        }
        if (v instanceof Object[]) {
            throw new IllegalArgumentException("A column is not a condition");
        }
        throw new IllegalArgumentException("Not a condition: " + v);
    }

    private static Boolean compare(String op, Object a, Object b) {
        if (a == null || b == null) {
            boolean same = a == b;
            switch (op) {
                case "=":
                    return same;
                case "<>":
                case "!=":
                    return !same;
                default:
                    return false;
            }
        }
        int c = order(a, b);
        switch (op) {
            case "=":
                return c == 0;
            case "<>":
            case "!=":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            default:
                return c <= 0;
        }
    }

    /** Numbers compare by value (text that reads as a number compares with a number), dates and booleans natively, the rest as text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = numOrSkip(a);
            BigDecimal y = numOrSkip(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date && b instanceof Date || a instanceof Boolean && b instanceof Boolean
                || a instanceof String && b instanceof String) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
