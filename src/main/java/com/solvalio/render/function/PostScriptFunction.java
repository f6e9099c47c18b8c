/*
 * Parses the calculator program once, at construction, into nested lists: Double is a number,
 * Boolean a boolean, String an operator name and List a procedure. Each compute call starts a
 * fresh stack with the inputs and runs the top list. run handles if and ifelse itself and sends
 * every other name to apply. The outputs are then popped off the top. Every numeric result is
 * pushed as a Double, so num can cast any number. A Boolean where a number is needed, or too few
 * operands, ends in a RuntimeException.
 */
package com.solvalio.render.function;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Type 4: a program in the PostScript calculator language, run on a stack of numbers and booleans.
 */
public class PostScriptFunction extends ShadingFunction {
	/**
	 * The top-level procedure: the tokens between the first '{' and its matching '}'; text before
	 * or after it is never read.
	 */
	private List program;

	public PostScriptFunction(float[] domain, float[] range, String code) {
		super(domain, range);
		// A one-element array, so skipTo and the recursive parseBlock can advance one shared
		// cursor.
		int[] pos = { 0 };
		skipTo(code, pos, '{');
		program = parseBlock(code, pos);
	}

	private static void skipTo(String code, int[] pos, char c) {
		while (pos[0] < code.length() && code.charAt(pos[0]) != c)
			pos[0]++;
		if (pos[0] >= code.length())
			throw new IllegalArgumentException("Missing '" + c + "' in PostScript function");
		pos[0]++;
	}

	/**
	 * Reads tokens up to the closing brace: numbers, booleans, operator names and nested blocks.
	 */
	private static List parseBlock(String code, int[] pos) {
		List block = new ArrayList();
		while (pos[0] < code.length()) {
			char c = code.charAt(pos[0]);
			if (Character.isWhitespace(c)) {
				pos[0]++;
			} else if (c == '{') {
				pos[0]++;
				block.add(parseBlock(code, pos));
			} else if (c == '}') {
				pos[0]++;
				return block;
			} else {
				int start = pos[0];
				// A token ends at a brace or listed whitespace, so in "2.5}" the token is "2.5"
				// and the '}' closes the block next time round.
				while (pos[0] < code.length() && "{} \t\r\n\f\0".indexOf(code.charAt(pos[0])) < 0)
					pos[0]++;
				String token = code.substring(start, pos[0]);
				// The first character decides the kind: "-.5" becomes Double -0.5, "abs" stays a
				// String, and "true" becomes a Boolean.
				if (token.equals("true") || token.equals("false"))
					block.add(Boolean.valueOf(token));
				else if (Character.isDigit(c) || c == '-' || c == '+' || c == '.')
					block.add(Double.valueOf(token));
				else
					block.add(token);
			}
		}
		// Reached when the text ends before the block's closing brace.
		throw new IllegalArgumentException("Missing '}' in PostScript function");
	}

	public int getOutputCount() {
		return range.length / 2;
	}

	protected void compute(float[] in, float[] out) {
		Stack stack = new Stack();
		// Inputs are pushed first to last, so for in {0.2, 0.7} the 0.7 is on top.
		for (int i = 0; i < in.length; i++)
			stack.push(Double.valueOf(in[i]));
		run(program, stack);
		// Outputs fill from the end, so the top of the stack is the last output; any deeper values
		// are dropped with the local stack.
		for (int i = out.length - 1; i >= 0; i--)
			out[i] = (float) num(stack.pop());
	}

	private static double num(Object o) {
		return ((Double) o).doubleValue();
	}

	private static boolean bool(Object o) {
		return ((Boolean) o).booleanValue();
	}

	private static void run(List block, Stack s) {
		for (int i = 0; i < block.size(); i++) {
			Object t = block.get(i);
			// Numbers, booleans and procedures are pushed as they are; only names act.
			if (!(t instanceof String)) {
				s.push(t);
				continue;
			}
			String op = (String) t;
			if (op.equals("if")) {
				// Operand order is "cond {proc} if": the procedure is on top, the condition below
				// it.
				List p = (List) s.pop();
				if (bool(s.pop()))
					run(p, s);
			} else if (op.equals("ifelse")) {
				List p2 = (List) s.pop();
				List p1 = (List) s.pop();
				run(bool(s.pop()) ? p1 : p2, s);
			} else {
				apply(op, s);
			}
		}
	}

	private static void apply(String op, Stack s) {
		switch (op) {
		case "dup": s.push(s.peek()); return;
		case "pop": s.pop(); return;
		case "exch": { Object b = s.pop(), a = s.pop(); s.push(b); s.push(a); return; }
		case "copy": {
			// For example, [1 2 3] then "2 copy" reads from base 1 and gives [1 2 3 2 3].
			int n = (int) num(s.pop());
			int base = s.size() - n;
			for (int i = 0; i < n; i++)
				s.push(s.get(base + i));
			return;
		}
		// Counts down from the top: "a b c 2 index" pushes a, and "0 index" duplicates the top.
		case "index": { int n = (int) num(s.pop()); s.push(s.get(s.size() - 1 - n)); return; }
		case "roll": {
			int j = (int) num(s.pop());
			int n = (int) num(s.pop());
			if (n <= 0)
				return;
			Object[] items = new Object[n];
			for (int i = n - 1; i >= 0; i--)
				items[i] = s.pop();
			// Brings j into 0..n-1 (j -1, n 3 gives 2). "a b c 3 1 roll" leaves c a b.
			j = ((j % n) + n) % n;
			for (int i = 0; i < n; i++)
				s.push(items[(i - j + n) % n]);
			return;
		}
		case "true": s.push(Boolean.TRUE); return;
		case "false": s.push(Boolean.FALSE); return;
		case "not": {
			Object a = s.pop();
			// On a number this is the bitwise complement of its truncated value: 5 gives -6.
			s.push(a instanceof Boolean ? (Object) Boolean.valueOf(!bool(a)) : (Object) Double.valueOf(~(long) num(a)));
			return;
		}
		case "neg": s.push(-num(s.pop())); return;
		case "abs": s.push(Math.abs(num(s.pop()))); return;
		case "ceiling": s.push(Math.ceil(num(s.pop()))); return;
		case "floor": s.push(Math.floor(num(s.pop()))); return;
		// Halves round up: 2.5 gives 3 and -2.5 gives -2.
		case "round": s.push(Math.floor(num(s.pop()) + 0.5)); return;
		case "truncate": case "cvi": { double a = num(s.pop()); s.push(a < 0 ? Math.ceil(a) : Math.floor(a)); return; }
		case "cvr": return;
		case "sqrt": s.push(Math.sqrt(num(s.pop()))); return;
		case "sin": s.push(Math.sin(Math.toRadians(num(s.pop())))); return;
		case "cos": s.push(Math.cos(Math.toRadians(num(s.pop())))); return;
		case "ln": s.push(Math.log(num(s.pop()))); return;
		case "log": s.push(Math.log10(num(s.pop()))); return;
		default:
		}
		// Every remaining operator takes two operands: b was on top, so "7 2 sub" computes a - b =
		// 5.
		Object b = s.pop();
		Object a = s.pop();
		switch (op) {
		case "add": s.push(num(a) + num(b)); return;
		case "sub": s.push(num(a) - num(b)); return;
		case "mul": s.push(num(a) * num(b)); return;
		case "div": s.push(num(a) / num(b)); return;
		// Both operands are truncated to long: "-7 3 mod" gives -1, and a zero divisor throws
		// ArithmeticException.
		case "idiv": s.push((double) ((long) num(a) / (long) num(b))); return;
		case "mod": s.push((double) ((long) num(a) % (long) num(b))); return;
		case "exp": s.push(Math.pow(num(a), num(b))); return;
		case "atan": {
			// Returns degrees in 0..360: "-1 1 atan" gives -45, which becomes 315.
			double d = Math.toDegrees(Math.atan2(num(a), num(b)));
			s.push(d < 0 ? d + 360 : d);
			return;
		}
		case "bitshift": {
			long v = (long) num(a);
			int n = (int) num(b);
			// A negative count shifts right: "8 -2 bitshift" gives 2.
			s.push((double) (n >= 0 ? v << n : v >> -n));
			return;
		}
		// Uses equals, so a number never equals a boolean, and Double.equals treats 0.0 and -0.0
		// as different.
		case "eq": s.push(Boolean.valueOf(a.equals(b))); return;
		case "ne": s.push(Boolean.valueOf(!a.equals(b))); return;
		case "ge": s.push(Boolean.valueOf(num(a) >= num(b))); return;
		case "gt": s.push(Boolean.valueOf(num(a) > num(b))); return;
		case "le": s.push(Boolean.valueOf(num(a) <= num(b))); return;
		case "lt": s.push(Boolean.valueOf(num(a) < num(b))); return;
		case "and": case "or": case "xor":
			// The type of a chooses the mode: booleans combine logically, and numbers bitwise
			// after truncation ("12 10 and" gives 8).
			if (a instanceof Boolean) {
				boolean x = bool(a), y = bool(b);
				s.push(Boolean.valueOf(op.equals("and") ? x & y : op.equals("or") ? x | y : x ^ y));
			} else {
				long x = (long) num(a), y = (long) num(b);
				s.push((double) (op.equals("and") ? x & y : op.equals("or") ? x | y : x ^ y));
			}
			return;
		default:
			throw new IllegalArgumentException("Unknown PostScript operator: " + op);
		}
	}
}
