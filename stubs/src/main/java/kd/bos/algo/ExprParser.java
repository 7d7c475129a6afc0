// Stand-in helper of the platform's data set engine: parses filter expression texts into QFilter trees.
package kd.bos.algo;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Grammar (keywords case-insensitive):
 * expr := and (OR and)*; and := factor (AND factor)*; factor := '(' expr ')' | operand cond;
 * operand := field path | number; cond := (=|!=|<>|>|>=|<|<=) value | [NOT] IN '(' [value (',' value)*] ')'
 * | [NOT] LIKE value | IS [NOT] NULL;
 * value := number | 'text' ('' escapes a quote) | to_date('text','java pattern') | null | true | false
 * | a parameter name (its value; a collection inside IN spreads).
 */
public final class ExprParser {

    private final List<String> tokens = new ArrayList<>();
    private final Map<String, Object> params;
    private int pos;

    private ExprParser(String text, Map<String, Object> params) {
        this.params = params;
        tokenize(text);
    }

    public static QFilter parse(String text, Map<String, Object> params) {
        ExprParser p = new ExprParser(text, params);
        QFilter f = p.parseOr();
        if (p.pos < p.tokens.size()) {
            throw new IllegalArgumentException("unexpected '" + p.tokens.get(p.pos) + "' in: " + text);
        }
        return f;
    }

    private void tokenize(String s) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder("'");
                i++;
                while (i < s.length()) {
                    if (s.charAt(i) == '\'') {
                        if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                            sb.append('\'');
                            i += 2;
                            continue;
                        }
                        break;
                    }
                    sb.append(s.charAt(i++));
                }
                i++;
                tokens.add(sb.toString());
            } else if (Character.isDigit(c) || (c == '-' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))) {
                int j = i + 1;
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i + 1;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            } else if (i + 1 < s.length() && (s.startsWith("!=", i) || s.startsWith("<>", i) || s.startsWith(">=", i)
                    || s.startsWith("<=", i))) {
                tokens.add(s.substring(i, i + 2));
                i += 2;
            } else if ("()=<>,".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else {
                throw new IllegalArgumentException("unexpected '" + c + "' in: " + s);
            }
        }
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String word) {
        if (peek().equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("unexpected end of expression");
        }
        return tokens.get(pos++);
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException("expected '" + word + "' but found '" + peek() + "'");
        }
    }

    private QFilter parseOr() {
        QFilter f = parseAnd();
        while (accept("or")) {
            f.or(parseAnd());
        }
        return f;
    }

    private QFilter parseAnd() {
        QFilter f = parseFactor();
        if (peek().equalsIgnoreCase("and") && hasOr(f)) {
            f = new QFilter("1", "=", 1L).and(f);
        }
        while (accept("and")) {
            f.and(parseFactor());
        }
        return f;
    }

    private static boolean hasOr(QFilter f) {
        return f.getNests(false).stream().anyMatch(n -> "OR".equals(n.getOp()));
    }

    private QFilter parseFactor() {
        if (accept("(")) {
            QFilter f = parseOr();
            expect(")");
            return f;
        }
        String property = next();
        if (accept("is")) {
            return new QFilter(property, accept("not") ? "is not null" : "is null", expectNull());
        }
        boolean not = accept("not");
        if (accept("in")) {
            return new QFilter(property, not ? "not in" : "in", parseList());
        }
        if (accept("like")) {
            return new QFilter(property, not ? "not like" : "like", parseValue());
        }
        String op = next();
        if (not || !List.of("=", "!=", "<>", ">", ">=", "<", "<=").contains(op)) {
            throw new IllegalArgumentException("unsupported operator '" + op + "'");
        }
        return new QFilter(property, op, parseValue());
    }

    private Object expectNull() {
        expect("null");
        return null;
    }

    private List<Object> parseList() {
        expect("(");
        List<Object> values = new ArrayList<>();
        if (accept(")")) {
            return values;
        }
        do {
            boolean param = params != null && params.containsKey(peek());
            Object v = parseValue();
            if (param) {
                values.addAll(QFilter.asList(v));
            } else {
                values.add(v);
            }
        } while (accept(","));
        expect(")");
        return values;
    }

    private Object parseValue() {
        String t = next();
        if (t.startsWith("'")) {
            return t.substring(1);
        }
        char c = t.charAt(0);
        if (Character.isDigit(c) || c == '-') {
            BigDecimal d = new BigDecimal(t);
            return d.scale() <= 0 && d.abs().compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0 ? (Object) d.longValue() : d;
        }
        if (t.equalsIgnoreCase("to_date")) {
            expect("(");
            String text = next().substring(1);
            expect(",");
            String pattern = next().substring(1);
            expect(")");
            try {
                return new SimpleDateFormat(pattern).parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException("bad date " + text, e);
            }
        }
        if (params != null && params.containsKey(t)) {
            return params.get(t);
        }
        if (t.equalsIgnoreCase("null")) {
            return null;
        }
        if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
            return Boolean.valueOf(t);
        }
        throw new IllegalArgumentException("unexpected value '" + t + "'");
    }
}
