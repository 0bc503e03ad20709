/*
 * Parses MLS input from the file named by the first argument, or from standard input when there is
 * none, by running a lexer through a token stream into the parser's prog rule.
 */
package com.quanetor.mllib.mls;

import java.io.FileInputStream;

import org.antlr.runtime.ANTLRInputStream;
import org.antlr.runtime.CommonTokenStream;

public class TestDriver {

	public static void main(String[] args) throws Exception {

		ANTLRInputStream input = null;
		FileInputStream fin = null;
		if (args.length > 0) {
			fin = new FileInputStream(args[0]);
			input = new ANTLRInputStream(fin);
		} else {
			input = new ANTLRInputStream(System.in);
		}
		
		MLSLexer lexer = new MLSLexer(input);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        MLSParser parser = new MLSParser(tokens);
        parser.prog();
        // Only the opened file is closed; standard input stays open.
        if(fin!=null){
        	fin.close();
        }
	}

}
