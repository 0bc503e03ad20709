/*
 * Turns MLS source into tokens one call at a time: mTokens looks at the next character, consumes
 * one token's text and sets its type, using a table of literal texts built once from the parser's
 * token names. Whitespace is skipped, keywords are told apart from identifiers through that table,
 * and the inComment flag carries comment mode from one call to the next.
 */
package com.quanetor.mllib.mls;

import java.util.HashMap;
import java.util.Map;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;

/**
 * The lexer for the MLS language. Its token types are the indexes of MLSParser.tokenNames.
 * After '#' the rest of the line is one STR token, so that a comment reaches the parser as
 * '#' STR NEWLINE.
 */
public class MLSLexer extends Lexer {
	/** literal text to token type */
	private static final Map<String, Integer> types = new HashMap<String, Integer>();
	static {
		// Each name from index 11 on loses its first and last characters, so a name quoted as
		// 'end' maps the bare text end to its index.
		for (int t = 11; t < MLSParser.tokenNames.length; t++) {
			String name = MLSParser.tokenNames[t];
			types.put(name.substring(1, name.length() - 1), t);
		}
	}

	/** set after '#': the rest of the line is the comment's text */
	private boolean inComment = false;

	public MLSLexer(CharStream input) {
		super(input);
	}

	public void mTokens() throws RecognitionException {
		int c = input.LA(1);
		// A '#' followed directly by a line break gives no STR, because the break falls through to
		// the NEWLINE branch.
		if (inComment) {
			inComment = false;
			if (c != '\n' && c != '\r') {
				while (input.LA(1) != '\n' && input.LA(1) != '\r' && input.LA(1) != CharStream.EOF)
					input.consume();
				type = MLSParser.STR;
				return;
			}
		}
		if (c == ' ' || c == '\t' || c == '\f') {
			while (input.LA(1) == ' ' || input.LA(1) == '\t' || input.LA(1) == '\f')
				input.consume();
			type = MLSParser.WS;
			skip();
		} else if (c == '\n' || c == '\r') {
			input.consume();
			if (c == '\r' && input.LA(1) == '\n')
				input.consume();
			type = MLSParser.NEWLINE;
		} else if (Character.isLetter(c) || c == '_') {
			StringBuilder sb = new StringBuilder();
			while (Character.isLetterOrDigit(input.LA(1)) || input.LA(1) == '_') {
				sb.append((char) input.LA(1));
				input.consume();
			}
			Integer t = types.get(sb.toString());
			type = t != null ? t : MLSParser.ID;
		} else if (Character.isDigit(c) || (c == '.' && Character.isDigit(input.LA(2)))) {
			// A leading '.' is accepted when a digit follows, so .5 reads as NUM: digits()
			// consumes nothing, then the '.5' step does; 1:10 stays INT because ':' is not '.'.
			type = MLSParser.INT;
			digits();
			if (input.LA(1) == '.' && Character.isDigit(input.LA(2))) {
				input.consume();
				digits();
				type = MLSParser.NUM;
			}
		} else if (c == '"') {
			input.consume();
			while (input.LA(1) != '"') {
				if (input.LA(1) == CharStream.EOF || input.LA(1) == '\n')
					throw new NoViableAltException("unterminated string", 0, 0, input);
				if (input.LA(1) == '\\')
					input.consume();
				input.consume();
			}
			input.consume();
			type = MLSParser.STR;
		} else {
			// The two-character text is tried first, so a two-character operator wins over its
			// first character alone.
			String two = "" + (char) c + (char) input.LA(2);
			Integer t = types.get(two);
			if (t == null)
				t = types.get("" + (char) c);
			if (t == null)
				throw new NoViableAltException("", 0, 0, input);
			// The token name still holds its two enclosing characters, so length minus 2 consumes
			// exactly the literal: one character for =, two for ==.
			for (int i = MLSParser.tokenNames[t].length() - 2; i > 0; i--)
				input.consume();
			type = t;
			inComment = t == 24;
		}
	}

	private void digits() {
		while (Character.isDigit(input.LA(1)))
			input.consume();
	}
}
