/*
 * Parses and evaluates a small expression language. ScriptXLexer turns script text into integer
 * token codes plus Expr values for operands, the table-driven shift/reduce loop in parse() builds
 * an Expr tree bottom-up from them, and eval() walks that tree. Variable reads, writes and
 * function calls go through the IScriptXRuntime that the lexer hands to identifier and increment
 * nodes. The lexer must already hold a current token when parse() starts, and each shifting state
 * takes getSemantic() before nextToken() replaces it. After a successful parse getExpr() gives the
 * tree and getResult() evaluates it afresh on each call.
 */
package com.jalririx.playback;

import android.util.Log;

import com.jalririx.playback.pattern.PatternUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One instance drives one parse over the lexer it is given: parse() resets its own stacks but
 * continues from wherever the lexer stands, and the tree it records stays in expr for later
 * evaluation.
 */
class ScriptXParser implements ScriptXTokens {

	/**
	 * Set by yyerror on any syntax error; parse() never clears it, so it still reads true after a
	 * later successful parse on the same instance.
	 */
	private boolean errorOccurred;

	private ScriptXLexer lexer;
	/**
	 * Root of the parsed tree. Only rule 1 assigns it, right before acceptance; a failed parse
	 * leaves whatever value it held, which is null for a new instance.
	 */
	private Expr expr;
	
	public ScriptXParser(ScriptXLexer lexer) {
		this.lexer = lexer;
		expr = null;
	}

	/**
	 * Runs the automaton and returns true on acceptance, false after logging an error. yyn holds
	 * either a state to push (0 to 70) or an action to run for the current lookahead (71 to 143);
	 * shift decisions return the next state number, and reductions pop the stacks and return the
	 * goto state for the rule's left side. There is no error recovery: the first token that no
	 * action accepts ends the parse.
	 */
	public boolean parse() {
		int yyn = 0;
		yysp = 0;
		// Both stacks start with yyss slots and are rebuilt on each call; yysp counts used slots,
		// and a state and its value always sit at the same index of yyst and yysv.
		yyst = new int[yyss];
		yysv = new Expr[yyss];
		// getToken returns the lexer's current token without advancing, so the caller must have
		// called nextToken once; a fresh lexer reports 0, the end-of-input code, which state 0
		// rejects.
		yytok = lexer.getToken();

		// states 0..70 push themselves (shifting states also consume a token)
		// and then fall through to their action at state + 70
		createState: while (true) {
			// Trace for 1+2: state 0 shifts the number into 17, rules 37, 31, 26, 22 and 19 climb
			// it to state 11, '+' shifts 34, the 2 climbs through 17, 10 and 9 to 47 and 58, end
			// of input reduces rule 20 into an AdditiveExpr, and the chain through 11, 12, 4, 6,
			// 7, 3, 2 and 5 ends with rule 1 and acceptance in state 1.
			switch (yyn) {
			case 0:
				// State 0 is the stack bottom that the goto functions test for the outermost
				// expression; its break skips the action cases and reaches the yys0 call after the
				// switch.
				yyst[yysp] = 0;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
				break;

			case 1:
				yyst[yysp] = 1;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 71:
				// State 1 follows rule 1; end of input (token 0) accepts and anything else is a
				// syntax error.
				if (yytok == 0) {
					yyn = 140;
					continue createState;
				}
				yyn = 143;
				continue createState;

			case 2:
				yyst[yysp] = 2;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 72:
				// Tokens 0, 41, 44 and 93 are end of input, ')', ',' and ']' as the lexer produces
				// them; they are the only tokens that may follow a complete expression, so they
				// trigger the reduction and anything else is an error. States 3 and 64 use the
				// same set.
				switch (yytok) {
				case 0:
				case 41:
				case 44:
				case 93:
					yyn = yyr2();
					continue createState;

				default:
					yyn = 143;
					continue createState;
				}

			case 3:
				yyst[yysp] = 3;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 73:
				switch (yytok) {
				case 0:
				case 41:
				case 44:
				case 93:
					yyn = yyr3();
					continue createState;

				default:
					yyn = 143;
					continue createState;
				}

			case 4:
				yyst[yysp] = 4;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 74:
				yyn = yys4();
				continue createState;

			case 5:
				yyst[yysp] = 5;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 75:
				// A full top-level expression has been built; only end of input may follow, so
				// trailing text such as a stray ')' fails here.
				if (yytok != 0) {
					yyn = 143;
					continue createState;
				}
				yyn = yyr1();
				continue createState;

			case 6:
				yyst[yysp] = 6;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 76:
				yyn = yys6();
				continue createState;

			case 7:
				yyst[yysp] = 7;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 77:
				// Token 12 is "or"; it shifts to state 26 to read the right side, so "or" binds
				// loosest of the binary operators other than '=' and chains left to right through
				// rule 7.
				switch (yytok) {
				case 0:
				case 41:
				case 44:
				case 93:
					yyn = yyr5();
					continue createState;

				case 12:
					yyn = 26;
					continue createState;

				default:
					yyn = 143;
					continue createState;
				}

			case 8:
				yyst[yysp] = 8;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 78:
				yyn = yys8();
				continue createState;

			case 9:
				yyst[yysp] = 9;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 79:
				yyn = yys9();
				continue createState;

			case 10:
				yyst[yysp] = 10;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 80:
				// After a primary operand, tokens 2, 6, 11, 13 and 14 are rejected, so two
				// operands cannot stand side by side (6, 11 and 13 are the identifier, number and
				// string codes); every other token reduces rule 31 and is judged again in a lower
				// state. States 15, 17, 18, 30, 31, 65, 66 and 68 apply the same test.
				switch (yytok) {
				case 2:
				case 6:
				case 11:
				case 13:
				case 14:
					yyn = 143;
					continue createState;

				default:
					yyn = yyr31();
					continue createState;
				}

			case 11:
				yyst[yysp] = 11;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 81:
				yyn = yys11();
				continue createState;

			case 12:
				yyst[yysp] = 12;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 82:
				yyn = yys12();
				continue createState;

			case 13:
				yyst[yysp] = 13;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 83:
				yyn = yys13();
				continue createState;

			case 14:
				yyst[yysp] = 14;
				// The value must be read before nextToken, which resets the lexer's semantic value
				// for the following token; operator tokens carry null here, and reductions never
				// read those slots.
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 84:
				yyn = yys14();
				continue createState;

			case 15:
				yyst[yysp] = 15;
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 85:
				switch (yytok) {
				case 2:
				case 6:
				case 11:
				case 13:
				case 14:
					yyn = 143;
					continue createState;

				default:
					yyn = yyr36();
					continue createState;
				}

			case 16:
				yyst[yysp] = 16;
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 86:
				yyn = yys16();
				continue createState;

			case 17:
				yyst[yysp] = 17;
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 87:
				switch (yytok) {
				case 2:
				case 6:
				case 11:
				case 13:
				case 14:
					yyn = 143;
					continue createState;

				default:
					yyn = yyr37();
					continue createState;
				}

			case 18:
				yyst[yysp] = 18;
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 88:
				switch (yytok) {
				case 2:
				case 6:
				case 11:
				case 13:
				case 14:
					yyn = 143;
					continue createState;

				default:
					yyn = yyr38();
					continue createState;
				}

			case 19:
				yyst[yysp] = 19;
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 89:
				yyn = yys19();
				continue createState;

			case 20:
				yyst[yysp] = 20;
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 90:
				yyn = yys20();
				continue createState;

			case 21:
				yyst[yysp] = 21;
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 91:
				yyn = yys21();
				continue createState;

			case 22:
				yyst[yysp] = 22;
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 92:
				yyn = yys22();
				continue createState;

			case 23:
				yyst[yysp] = 23;
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 93:
				yyn = yys23();
				continue createState;

			case 24:
				yyst[yysp] = 24;
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 94:
				yyn = yys24();
				continue createState;

			case 25:
				yyst[yysp] = 25;
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 95:
				yyn = yys25();
				continue createState;

			case 26:
				yyst[yysp] = 26;
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 96:
				yyn = yys26();
				continue createState;

			case 27:
				yyst[yysp] = 27;
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 97:
				yyn = yys27();
				continue createState;

			case 28:
				yyst[yysp] = 28;
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 98:
				yyn = yys28();
				continue createState;

			case 29:
				yyst[yysp] = 29;
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 99:
				yyn = yys29();
				continue createState;

			case 30:
				yyst[yysp] = 30;
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 100:
				switch (yytok) {
				case 2:
				case 6:
				case 11:
				case 13:
				case 14:
					yyn = 143;
					continue createState;

				default:
					yyn = yyr35();
					continue createState;
				}

			case 31:
				yyst[yysp] = 31;
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 101:
				switch (yytok) {
				case 2:
				case 6:
				case 11:
				case 13:
				case 14:
					yyn = 143;
					continue createState;

				default:
					yyn = yyr34();
					continue createState;
				}

			case 32:
				yyst[yysp] = 32;
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 102:
				yyn = yys32();
				continue createState;

			case 33:
				yyst[yysp] = 33;
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 103:
				yyn = yys33();
				continue createState;

			case 34:
				yyst[yysp] = 34;
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 104:
				yyn = yys34();
				continue createState;

			case 35:
				yyst[yysp] = 35;
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 105:
				yyn = yys35();
				continue createState;

			case 36:
				yyst[yysp] = 36;
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 106:
				yyn = yys36();
				continue createState;

			case 37:
				yyst[yysp] = 37;
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 107:
				yyn = yys37();
				continue createState;

			case 38:
				yyst[yysp] = 38;
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 108:
				yyn = yys38();
				continue createState;

			case 39:
				yyst[yysp] = 39;
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 109:
				yyn = yys39();
				continue createState;

			case 40:
				yyst[yysp] = 40;
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 110:
				yyn = yys40();
				continue createState;

			case 41:
				yyst[yysp] = 41;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 111:
				yyn = yys41();
				continue createState;

			case 42:
				yyst[yysp] = 42;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 112:
				yyn = yys42();
				continue createState;

			case 43:
				yyst[yysp] = 43;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 113:
				// State 43 holds a parenthesised expression; the closing ')' must come next and
				// shifts to state 65.
				if (yytok != 41) {
					yyn = 143;
					continue createState;
				}
				yyn = 65;
				continue createState;

			case 44:
				yyst[yysp] = 44;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 114:
				yyn = yys44();
				continue createState;

			case 45:
				yyst[yysp] = 45;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 115:
				yyn = yys45();
				continue createState;

			case 46:
				yyst[yysp] = 46;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 116:
				yyn = yys46();
				continue createState;

			case 47:
				yyst[yysp] = 47;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 117:
				yyn = yys47();
				continue createState;

			case 48:
				yyst[yysp] = 48;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 118:
				yyn = yys48();
				continue createState;

			case 49:
				yyst[yysp] = 49;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 119:
				yyn = yys49();
				continue createState;

			case 50:
				yyst[yysp] = 50;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 120:
				yyn = yys50();
				continue createState;

			case 51:
				yyst[yysp] = 51;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 121:
				yyn = yys51();
				continue createState;

			case 52:
				yyst[yysp] = 52;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 122:
				yyn = yys52();
				continue createState;

			case 53:
				yyst[yysp] = 53;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 123:
				yyn = yys53();
				continue createState;

			case 54:
				yyst[yysp] = 54;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 124:
				yyn = yys54();
				continue createState;

			case 55:
				yyst[yysp] = 55;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 125:
				// After an argument list, ')' shifts to 66 to finish the call through rule 33 and
				// ',' shifts to 67 to read one more argument.
				switch (yytok) {
				case 41:
					yyn = 66;
					continue createState;

				case 44:
					yyn = 67;
					continue createState;

				default:
					yyn = 143;
					continue createState;
				}

			case 56:
				yyst[yysp] = 56;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 126:
				// The first argument has been parsed; rule 40 wraps it in a new ArgumentList only
				// when ')' or ',' follows.
				switch (yytok) {
				case 41:
				case 44:
					yyn = yyr40();
					continue createState;

				default:
					yyn = 143;
					continue createState;
				}

			case 57:
				yyst[yysp] = 57;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 127:
				// An index expression is open after '['; only ']' may follow, shifting to 68 for
				// rule 32.
				if (yytok != 93) {
					yyn = 143;
					continue createState;
				}
				yyn = 68;
				continue createState;

			case 58:
				yyst[yysp] = 58;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 128:
				yyn = yys58();
				continue createState;

			case 59:
				yyst[yysp] = 59;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 129:
				yyn = yys59();
				continue createState;

			case 60:
				yyst[yysp] = 60;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 130:
				yyn = yys60();
				continue createState;

			case 61:
				yyst[yysp] = 61;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 131:
				yyn = yys61();
				continue createState;

			case 62:
				yyst[yysp] = 62;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 132:
				yyn = yys62();
				continue createState;

			case 63:
				yyst[yysp] = 63;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 133:
				yyn = yys63();
				continue createState;

			case 64:
				yyst[yysp] = 64;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 134:
				// The right side of '=' is complete and rule 4 builds the AssignmentExpr. Because
				// state 40 reaches state 13 again, '$a = $b = 1' nests to the right and assigns 1
				// to both.
				switch (yytok) {
				case 0:
				case 41:
				case 44:
				case 93:
					yyn = yyr4();
					continue createState;

				default:
					yyn = 143;
					continue createState;
				}

			case 65:
				yyst[yysp] = 65;
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 135:
				switch (yytok) {
				case 2:
				case 6:
				case 11:
				case 13:
				case 14:
					yyn = 143;
					continue createState;

				default:
					yyn = yyr39();
					continue createState;
				}

			case 66:
				yyst[yysp] = 66;
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 136:
				switch (yytok) {
				case 2:
				case 6:
				case 11:
				case 13:
				case 14:
					yyn = 143;
					continue createState;

				default:
					yyn = yyr33();
					continue createState;
				}

			case 67:
				yyst[yysp] = 67;
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 137:
				yyn = yys67();
				continue createState;

			case 68:
				yyst[yysp] = 68;
				yysv[yysp] = lexer.getSemantic();
				yytok = lexer.nextToken();
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 138:
				switch (yytok) {
				case 2:
				case 6:
				case 11:
				case 13:
				case 14:
					yyn = 143;
					continue createState;

				default:
					yyn = yyr32();
					continue createState;
				}

			case 69:
				yyst[yysp] = 69;
				if (++yysp >= yyst.length) {
					yyexpand();
				}
			case 139:
				// A later argument is done; rule 41 appends it to the existing list, which stays
				// at the same stack slot.
				switch (yytok) {
				case 41:
				case 44:
					yyn = yyr41();
					continue createState;

				default:
					yyn = 143;
					continue createState;
				}

			case 70:
				break;

			case 140:
				// Accept: expr already holds the tree set by rule 1.
				return true;

			case 141:
				// Falls into case 142 so the failure return is shared after logging.
				yyerror("stack overflow");
			case 142:
				return false;

			case 143:
				// The stacks are left as they are; the next parse() call rebuilds them.
				yyerror("syntax error");
				return false;

			default:
				continue createState;
			}
			// States 0 and 70 break out of the switch to here; yys0 picks the shift for the first
			// token.
			yyn = yys0();
		}
	}

	/**
	 * Doubles the capacity of both stacks together, sized from yyst so the two arrays stay the
	 * same length. parse() calls it right after a push fills the last slot, so every later write
	 * at yysp has room. Example: at 100 slots, the push that makes yysp 100 grows both arrays to
	 * 200 with entries 0 to 99 copied.
	 */
	protected void yyexpand() {
		int[] new_yyst = new int[2 * yyst.length];
		Expr[] new_yysv = new Expr[2 * yyst.length];
		for (int i = 0; i < yyst.length; i++) {
			new_yyst[i] = yyst[i];
			new_yysv[i] = yysv[i];
		}
		yyst = new_yyst;
		yysv = new_yysv;
	}

	protected int yyerrno = -1;
	protected String[] yyerrmsgs = new String[0];
	/**
	 * Current lookahead token code, refreshed only by shifting states.
	 */
	private int yytok;
	/**
	 * Initial capacity of both stacks.
	 */
	private int yyss = 100;
	/**
	 * Number of occupied stack slots; yyst[yysp - 1] is the state on top, which the goto functions
	 * inspect.
	 */
	private int yysp = 0;
	private int[] yyst; // current parse state stack;
	/**
	 * Value produced by the most recent reduction, written into the slot where its goto state is
	 * pushed next.
	 */
	private Expr yyrv; // current parse ret value;
	private Expr[] yysv; // current parse value stack;

	/**
	 * Start state: only tokens that can begin an expression shift, namely "--" (3), identifier
	 * (6), "++" (7), number (11), string (13), '(' (40), '+' (43) and '-' (45). Anything else,
	 * including end of input for an empty or all-blank script, is a syntax error.
	 */
	private int yys0() {
		switch (yytok) {
		case 6:
			return 15;
		case 7:
			return 16;
		case 3:
			return 14;
		case 13:
			return 18;
		case 11:
			return 17;
		case 43:
			return 20;
		case 45:
			return 21;
		case 40:
			return 19;
		default:
			return 143;
		}
	}

	/**
	 * An equality-level operand is on top: '==' or "eq" (4), "like" (9) and "!=" (10) shift to
	 * read the right side, while "and", "or", ')', ',', ']' or end of input reduce it upward
	 * through rule 8.
	 */
	private int yys4() {
		switch (yytok) {
		case 10:
			return 24;
		case 9:
			return 23;
		case 4:
			return 22;
		case 0:
		case 1:
		case 12:
		case 41:
		case 44:
		case 93:
			return yyr8();
		default:
			return 143;
		}
	}

	/**
	 * "and" (token 1) shifts to state 25; the tokens that may follow a logical-and level finish it
	 * through rule 6.
	 */
	private int yys6() {
		switch (yytok) {
		case 1:
			return 25;
		case 0:
		case 12:
		case 41:
		case 44:
		case 93:
			return yyr6();
		default:
			return 143;
		}
	}

	/**
	 * With a multiplicative operand on top, '/', '%' and '*' shift so they bind tighter than '+'
	 * and '-'; a fixed set of tokens that cannot follow here, such as another operand, a bracket
	 * or '=', is an error, and every other token reduces rule 19 for the additive level.
	 */
	private int yys8() {
		switch (yytok) {
		case 47:
			return 29;
		case 37:
			return 27;
		case 42:
			return 28;
		case 2:
		case 6:
		case 11:
		case 13:
		case 14:
		case 40:
		case 91:
		case 3:
		case 7:
		case 61:
			return 143;
		default:
			return yyr19();
		}
	}

	/**
	 * Postfix operators: "--" and "++" shift to 30 and 31, '(' to 32 for a call and '[' to 33 for
	 * indexing. Rules 32 to 35 go back to state 9, so $a[0][1] or f(1)(2) parse, though
	 * FunctionCall only evaluates an identifier callee.
	 */
	private int yys9() {
		switch (yytok) {
		case 3:
			return 30;
		case 7:
			return 31;
		case 40:
			return 32;
		case 91:
			return 33;
		case 2:
		case 6:
		case 11:
		case 13:
		case 14:
			return 143;
		default:
			return yyr26();
		}
	}

	/**
	 * '+' and '-' shift here; the follow tokens reduce rule 14 to the relational level, so '1 + 2
	 * < 4' compares 3 with 4.
	 */
	private int yys11() {
		switch (yytok) {
		case 43:
			return 34;
		case 45:
			return 35;
		case 8:
		case 9:
		case 10:
		case 60:
		case 62:
		case 5:
		case 1:
		case 4:
		case 0:
		case 12:
		case 41:
		case 44:
		case 93:
			return yyr14();
		default:
			return 143;
		}
	}

	/**
	 * Relational operators shift: '>' to 39, '<' to 38, "<=" (8) to 37 and ">=" (5) to 36; their
	 * right side is parsed at the additive level.
	 */
	private int yys12() {
		switch (yytok) {
		case 62:
			return 39;
		case 60:
			return 38;
		case 8:
			return 37;
		case 5:
			return 36;
		case 10:
		case 9:
		case 1:
		case 4:
		case 0:
		case 12:
		case 41:
		case 44:
		case 93:
			return yyr10();
		default:
			return 143;
		}
	}

	/**
	 * A single '=' (token 61) shifts only from this state, which the unary goto enters at the
	 * start of an expression: at top level, after '(', '[', a call's ',' or another '='. Elsewhere
	 * state 47 is used, so '1 + $a = 2' is a syntax error.
	 */
	private int yys13() {
		switch (yytok) {
		case 61:
			return 40;
		case 2:
		case 6:
		case 11:
		case 13:
		case 14:
		case 3:
		case 40:
		case 7:
		case 91:
			return 143;
		default:
			return yyr22();
		}
	}

	/**
	 * An operand must begin here, so this accepts the same eight tokens as yys0; yys16, yys19 to
	 * yys29, yys32 to yys40 and yys67 repeat the table for the other states that follow an
	 * operator or opening bracket.
	 */
	private int yys14() {
		switch (yytok) {
		case 3:
			return 14;
		case 13:
			return 18;
		case 11:
			return 17;
		case 43:
			return 20;
		case 45:
			return 21;
		case 40:
			return 19;
		case 6:
			return 15;
		case 7:
			return 16;
		default:
			return 143;
		}
	}

	private int yys16() {
		switch (yytok) {
		case 3:
			return 14;
		case 13:
			return 18;
		case 11:
			return 17;
		case 43:
			return 20;
		case 45:
			return 21;
		case 40:
			return 19;
		case 6:
			return 15;
		case 7:
			return 16;
		default:
			return 143;
		}
	}

	private int yys19() {
		switch (yytok) {
		case 3:
			return 14;
		case 13:
			return 18;
		case 11:
			return 17;
		case 43:
			return 20;
		case 45:
			return 21;
		case 40:
			return 19;
		case 6:
			return 15;
		case 7:
			return 16;
		default:
			return 143;
		}
	}

	private int yys20() {
		switch (yytok) {
		case 3:
			return 14;
		case 13:
			return 18;
		case 11:
			return 17;
		case 43:
			return 20;
		case 45:
			return 21;
		case 40:
			return 19;
		case 6:
			return 15;
		case 7:
			return 16;
		default:
			return 143;
		}
	}

	private int yys21() {
		switch (yytok) {
		case 3:
			return 14;
		case 13:
			return 18;
		case 11:
			return 17;
		case 43:
			return 20;
		case 45:
			return 21;
		case 40:
			return 19;
		case 6:
			return 15;
		case 7:
			return 16;
		default:
			return 143;
		}
	}

	private int yys22() {
		switch (yytok) {
		case 3:
			return 14;
		case 13:
			return 18;
		case 11:
			return 17;
		case 43:
			return 20;
		case 45:
			return 21;
		case 40:
			return 19;
		case 6:
			return 15;
		case 7:
			return 16;
		default:
			return 143;
		}
	}

	private int yys23() {
		switch (yytok) {
		case 3:
			return 14;
		case 13:
			return 18;
		case 11:
			return 17;
		case 43:
			return 20;
		case 45:
			return 21;
		case 40:
			return 19;
		case 6:
			return 15;
		case 7:
			return 16;
		default:
			return 143;
		}
	}

	private int yys24() {
		switch (yytok) {
		case 3:
			return 14;
		case 13:
			return 18;
		case 11:
			return 17;
		case 43:
			return 20;
		case 45:
			return 21;
		case 40:
			return 19;
		case 6:
			return 15;
		case 7:
			return 16;
		default:
			return 143;
		}
	}

	private int yys25() {
		switch (yytok) {
		case 3:
			return 14;
		case 13:
			return 18;
		case 11:
			return 17;
		case 43:
			return 20;
		case 45:
			return 21;
		case 40:
			return 19;
		case 6:
			return 15;
		case 7:
			return 16;
		default:
			return 143;
		}
	}

	private int yys26() {
		switch (yytok) {
		case 3:
			return 14;
		case 13:
			return 18;
		case 11:
			return 17;
		case 43:
			return 20;
		case 45:
			return 21;
		case 40:
			return 19;
		case 6:
			return 15;
		case 7:
			return 16;
		default:
			return 143;
		}
	}

	private int yys27() {
		switch (yytok) {
		case 3:
			return 14;
		case 13:
			return 18;
		case 11:
			return 17;
		case 43:
			return 20;
		case 45:
			return 21;
		case 40:
			return 19;
		case 6:
			return 15;
		case 7:
			return 16;
		default:
			return 143;
		}
	}

	private int yys28() {
		switch (yytok) {
		case 3:
			return 14;
		case 13:
			return 18;
		case 11:
			return 17;
		case 43:
			return 20;
		case 45:
			return 21;
		case 40:
			return 19;
		case 6:
			return 15;
		case 7:
			return 16;
		default:
			return 143;
		}
	}

	private int yys29() {
		switch (yytok) {
		case 3:
			return 14;
		case 13:
			return 18;
		case 11:
			return 17;
		case 43:
			return 20;
		case 45:
			return 21;
		case 40:
			return 19;
		case 6:
			return 15;
		case 7:
			return 16;
		default:
			return 143;
		}
	}

	private int yys32() {
		switch (yytok) {
		case 3:
			return 14;
		case 13:
			return 18;
		case 11:
			return 17;
		case 43:
			return 20;
		case 45:
			return 21;
		case 40:
			return 19;
		case 6:
			return 15;
		case 7:
			return 16;
		default:
			return 143;
		}
	}

	private int yys33() {
		switch (yytok) {
		case 3:
			return 14;
		case 13:
			return 18;
		case 11:
			return 17;
		case 43:
			return 20;
		case 45:
			return 21;
		case 40:
			return 19;
		case 6:
			return 15;
		case 7:
			return 16;
		default:
			return 143;
		}
	}

	private int yys34() {
		switch (yytok) {
		case 3:
			return 14;
		case 13:
			return 18;
		case 11:
			return 17;
		case 43:
			return 20;
		case 45:
			return 21;
		case 40:
			return 19;
		case 6:
			return 15;
		case 7:
			return 16;
		default:
			return 143;
		}
	}

	private int yys35() {
		switch (yytok) {
		case 3:
			return 14;
		case 13:
			return 18;
		case 11:
			return 17;
		case 43:
			return 20;
		case 45:
			return 21;
		case 40:
			return 19;
		case 6:
			return 15;
		case 7:
			return 16;
		default:
			return 143;
		}
	}

	private int yys36() {
		switch (yytok) {
		case 3:
			return 14;
		case 13:
			return 18;
		case 11:
			return 17;
		case 43:
			return 20;
		case 45:
			return 21;
		case 40:
			return 19;
		case 6:
			return 15;
		case 7:
			return 16;
		default:
			return 143;
		}
	}

	private int yys37() {
		switch (yytok) {
		case 3:
			return 14;
		case 13:
			return 18;
		case 11:
			return 17;
		case 43:
			return 20;
		case 45:
			return 21;
		case 40:
			return 19;
		case 6:
			return 15;
		case 7:
			return 16;
		default:
			return 143;
		}
	}

	private int yys38() {
		switch (yytok) {
		case 3:
			return 14;
		case 13:
			return 18;
		case 11:
			return 17;
		case 43:
			return 20;
		case 45:
			return 21;
		case 40:
			return 19;
		case 6:
			return 15;
		case 7:
			return 16;
		default:
			return 143;
		}
	}

	private int yys39() {
		switch (yytok) {
		case 3:
			return 14;
		case 13:
			return 18;
		case 11:
			return 17;
		case 43:
			return 20;
		case 45:
			return 21;
		case 40:
			return 19;
		case 6:
			return 15;
		case 7:
			return 16;
		default:
			return 143;
		}
	}

	private int yys40() {
		switch (yytok) {
		case 3:
			return 14;
		case 13:
			return 18;
		case 11:
			return 17;
		case 43:
			return 20;
		case 45:
			return 21;
		case 40:
			return 19;
		case 6:
			return 15;
		case 7:
			return 16;
		default:
			return 143;
		}
	}

	/**
	 * The operand of a prefix "--" is complete; it reduces through rule 28 unless the next token
	 * is one that cannot follow here. yys42, yys44 and yys45 do the same for "++", '+' and '-'.
	 */
	private int yys41() {
		switch (yytok) {
		case 2:
		case 3:
		case 6:
		case 7:
		case 11:
		case 13:
		case 14:
		case 40:
		case 91:
			return 143;
		default:
			return yyr28();
		}
	}

	private int yys42() {
		switch (yytok) {
		case 2:
		case 3:
		case 6:
		case 7:
		case 11:
		case 13:
		case 14:
		case 40:
		case 91:
			return 143;
		default:
			return yyr27();
		}
	}

	private int yys44() {
		switch (yytok) {
		case 2:
		case 3:
		case 6:
		case 7:
		case 11:
		case 13:
		case 14:
		case 40:
		case 91:
			return 143;
		default:
			return yyr30();
		}
	}

	private int yys45() {
		switch (yytok) {
		case 2:
		case 3:
		case 6:
		case 7:
		case 11:
		case 13:
		case 14:
		case 40:
		case 91:
			return 143;
		default:
			return yyr29();
		}
	}

	/**
	 * Right side of '==' at the relational level; a following relational operator shifts first, so
	 * '$a == 1 < 2' compares $a with the result of '1 < 2', while another equality operator
	 * reduces here, grouping chains from the left.
	 */
	private int yys46() {
		switch (yytok) {
		case 62:
			return 39;
		case 60:
			return 38;
		case 8:
			return 37;
		case 5:
			return 36;
		case 10:
		case 9:
		case 1:
		case 4:
		case 0:
		case 12:
		case 41:
		case 44:
		case 93:
			return yyr11();
		default:
			return 143;
		}
	}

	/**
	 * Same as yys13 except that '=' is an error, since this state is reached only after an
	 * operator.
	 */
	private int yys47() {
		switch (yytok) {
		case 2:
		case 6:
		case 11:
		case 13:
		case 14:
		case 3:
		case 40:
		case 61:
		case 7:
		case 91:
			return 143;
		default:
			return yyr22();
		}
	}

	/**
	 * Right side of "like"; as in yys46, relational operators shift first and the rest reduce
	 * through rule 13.
	 */
	private int yys48() {
		switch (yytok) {
		case 62:
			return 39;
		case 60:
			return 38;
		case 8:
			return 37;
		case 5:
			return 36;
		case 10:
		case 9:
		case 1:
		case 4:
		case 0:
		case 12:
		case 41:
		case 44:
		case 93:
			return yyr13();
		default:
			return 143;
		}
	}

	/**
	 * Right side of "!=", reduced through rule 12 on the same terms.
	 */
	private int yys49() {
		switch (yytok) {
		case 62:
			return 39;
		case 60:
			return 38;
		case 8:
			return 37;
		case 5:
			return 36;
		case 10:
		case 9:
		case 1:
		case 4:
		case 0:
		case 12:
		case 41:
		case 44:
		case 93:
			return yyr12();
		default:
			return 143;
		}
	}

	/**
	 * Right side of "and": equality operators shift first so they bind tighter, and "and" itself
	 * reduces rule 9, grouping 'a and b and c' from the left.
	 */
	private int yys50() {
		switch (yytok) {
		case 10:
			return 24;
		case 9:
			return 23;
		case 4:
			return 22;
		case 0:
		case 1:
		case 12:
		case 41:
		case 44:
		case 93:
			return yyr9();
		default:
			return 143;
		}
	}

	/**
	 * Right side of "or": "and" shifts first, so 'a or b and c' groups as 'a or (b and c)'.
	 */
	private int yys51() {
		switch (yytok) {
		case 1:
			return 25;
		case 0:
		case 12:
		case 41:
		case 44:
		case 93:
			return yyr7();
		default:
			return 143;
		}
	}

	/**
	 * Right side of '%' is complete; rule 25 reduces unless a token that cannot follow appears.
	 * yys53 and yys54 do the same for '*' and '/'.
	 */
	private int yys52() {
		switch (yytok) {
		case 2:
		case 6:
		case 11:
		case 13:
		case 14:
		case 40:
		case 91:
		case 3:
		case 61:
		case 7:
			return 143;
		default:
			return yyr25();
		}
	}

	private int yys53() {
		switch (yytok) {
		case 2:
		case 6:
		case 11:
		case 13:
		case 14:
		case 40:
		case 91:
		case 3:
		case 61:
		case 7:
			return 143;
		default:
			return yyr23();
		}
	}

	private int yys54() {
		switch (yytok) {
		case 2:
		case 6:
		case 11:
		case 13:
		case 14:
		case 40:
		case 91:
		case 3:
		case 61:
		case 7:
			return 143;
		default:
			return yyr24();
		}
	}

	/**
	 * Right side of '+'; '*', '/' and '%' still shift here so '1 + 2 * 3' multiplies first, while
	 * a following '+' or '-' reduces rule 20 and groups left. yys59 handles '-'.
	 */
	private int yys58() {
		switch (yytok) {
		case 47:
			return 29;
		case 37:
			return 27;
		case 42:
			return 28;
		case 2:
		case 6:
		case 11:
		case 13:
		case 14:
		case 3:
		case 40:
		case 61:
		case 7:
		case 91:
			return 143;
		default:
			return yyr20();
		}
	}

	private int yys59() {
		switch (yytok) {
		case 47:
			return 29;
		case 37:
			return 27;
		case 42:
			return 28;
		case 2:
		case 6:
		case 11:
		case 13:
		case 14:
		case 3:
		case 40:
		case 61:
		case 7:
		case 91:
			return 143;
		default:
			return yyr21();
		}
	}

	/**
	 * Right side of ">="; '+' and '-' shift first so '1 >= 2 - 1' subtracts before comparing.
	 * yys61 to yys63 serve "<=", '<' and '>'.
	 */
	private int yys60() {
		switch (yytok) {
		case 43:
			return 34;
		case 45:
			return 35;
		case 8:
		case 9:
		case 10:
		case 60:
		case 62:
		case 5:
		case 1:
		case 4:
		case 0:
		case 12:
		case 41:
		case 44:
		case 93:
			return yyr18();
		default:
			return 143;
		}
	}

	private int yys61() {
		switch (yytok) {
		case 43:
			return 34;
		case 45:
			return 35;
		case 8:
		case 9:
		case 10:
		case 60:
		case 62:
		case 5:
		case 1:
		case 4:
		case 0:
		case 12:
		case 41:
		case 44:
		case 93:
			return yyr17();
		default:
			return 143;
		}
	}

	private int yys62() {
		switch (yytok) {
		case 43:
			return 34;
		case 45:
			return 35;
		case 8:
		case 9:
		case 10:
		case 60:
		case 62:
		case 5:
		case 1:
		case 4:
		case 0:
		case 12:
		case 41:
		case 44:
		case 93:
			return yyr15();
		default:
			return 143;
		}
	}

	private int yys63() {
		switch (yytok) {
		case 43:
			return 34;
		case 45:
			return 35;
		case 8:
		case 9:
		case 10:
		case 60:
		case 62:
		case 5:
		case 1:
		case 4:
		case 0:
		case 12:
		case 41:
		case 44:
		case 93:
			return yyr16();
		default:
			return 143;
		}
	}

	private int yys67() {
		switch (yytok) {
		case 3:
			return 14;
		case 13:
			return 18;
		case 11:
			return 17;
		case 43:
			return 20;
		case 45:
			return 21;
		case 40:
			return 19;
		case 6:
			return 15;
		case 7:
			return 16;
		default:
			return 143;
		}
	}

	/**
	 * Records the finished tree as the parse result and pops one slot; the goto to state 1 leads
	 * to acceptance.
	 */
	private int yyr1() {
		if (true) {
			// user seant action for rule: 1;
			expr = yysv[yysp - 1];
			// end of action for rule: 1 ;
		}
		yysv[yysp -= 1] = yyrv;
		return 1;
	}

	/**
	 * Rules of this shape pass the single child value upward unchanged and pop one slot; only the
	 * returned goto state differs.
	 */
	private int yyr3() {
		if (true) {
			// user seant action for rule: 3;
			yyrv = yysv[yysp - 1];
			// end of action for rule: 3 ;
		}
		yysv[yysp -= 1] = yyrv;
		return yypassignment_expression();
	}

	/**
	 * Rule 4: target at yysp-3, '=' at yysp-2, value at yysp-1. The target may be any unary
	 * expression, but AssignmentExpr only stores when it is an IdentExpr.
	 */
	private int yyr4() {
		if (true) {
			// user seant action for rule: 4;
			yyrv = new AssignmentExpr(yysv[yysp - 3], yysv[yysp - 1]);
			// end of action for rule: 4 ;
		}
		// Popping three slots and writing the new value at the lowest one keeps it aligned with
		// the goto state that parse() pushes at that same index next.
		yysv[yysp -= 3] = yyrv;
		return yypassignment_expression();
	}

	/**
	 * Goto for an assignment expression: state 64 when it is the right side of '=' in state 40,
	 * otherwise state 2 to become a full expression.
	 */
	private int yypassignment_expression() {
		// putting goto code here
		switch (yyst[yysp - 1]) {
		case 40:
			return 64;
		default:
			return 2;
		}
	}

	private int yyr5() {
		if (true) {
			// user seant action for rule: 5;
			yyrv = yysv[yysp - 1];
			// end of action for rule: 5 ;
		}
		yysv[yysp -= 1] = yyrv;
		return 3;
	}

	/**
	 * Rule 40 starts a list with the first argument; the list node replaces the argument in its
	 * stack slot.
	 */
	private int yyr40() {
		if (true) {
			// user seant action for rule: 40;

			yyrv = new ArgumentList(yysv[yysp - 1]);

			// end of action for rule: 40 ;
		}
		yysv[yysp -= 1] = yyrv;
		return 55;
	}

	/**
	 * Rule 41 appends to the list already at yysp-3 in place and pushes that same object back, so
	 * one ArgumentList collects every argument of a call; yysp-2 holds the comma.
	 */
	private int yyr41() {
		if (true) {
			// user seant action for rule: 41;

			((ArgumentList) yysv[yysp - 3]).add(yysv[yysp - 1]);
			yyrv = yysv[yysp - 3];

			// end of action for rule: 41 ;
		}
		yysv[yysp -= 3] = yyrv;
		return 55;
	}

	private int yyr10() {
		if (true) {
			// user seant action for rule: 10;
			yyrv = yysv[yysp - 1];
			// end of action for rule: 10 ;
		}
		yysv[yysp -= 1] = yyrv;
		return yypequality_expression();
	}

	/**
	 * Equality rules keep the operator token code as op (4 for '==' or "eq", 10 for "!=", 9 for
	 * "like"), which BinaryExpr.eval switches on.
	 */
	private int yyr11() {
		if (true) {
			// user seant action for rule: 11;
			yyrv = new EqualityExpr(yysv[yysp - 3], yysv[yysp - 1], 4);
			// end of action for rule: 11 ;
		}
		yysv[yysp -= 3] = yyrv;
		return yypequality_expression();
	}

	private int yyr12() {
		if (true) {
			// user seant action for rule: 12;
			yyrv = new EqualityExpr(yysv[yysp - 3], yysv[yysp - 1],
					10);
			// end of action for rule: 12 ;
		}
		yysv[yysp -= 3] = yyrv;
		return yypequality_expression();
	}

	private int yyr13() {
		if (true) {
			// user seant action for rule: 13;
			yyrv = new EqualityExpr(yysv[yysp - 3], yysv[yysp - 1],
					9);
			// end of action for rule: 13 ;
		}
		yysv[yysp -= 3] = yyrv;
		return yypequality_expression();
	}

	/**
	 * Goto for the equality level: the right side of "and" (state 25) goes to 50, any other
	 * position to state 4.
	 */
	private int yypequality_expression() {
		// putting goto code here
		switch (yyst[yysp - 1]) {
		case 25:
			return 50;
		default:
			return 4;
		}
	}

	/**
	 * Goto for a full expression by the state beneath it: 5 at top level, 56 for a first call
	 * argument, 57 inside '[ ]', 43 inside '( )', and 69 otherwise, the remaining case being a
	 * later call argument after ','.
	 */
	private int yyr2() {
		if (true) {
			// user seant action for rule: 2;
			yyrv = yysv[yysp - 1];
			// end of action for rule: 2 ;
		}
		yysv[yysp -= 1] = yyrv;
		// putting goto code here
		switch (yyst[yysp - 1]) {
		case 0:
			return 5;
		case 32:
			return 56;
		case 33:
			return 57;
		case 19:
			return 43;
		default:
			return 69;
		}
	}

	private int yyr8() {
		if (true) {
			// user seant action for rule: 8;

			yyrv = yysv[yysp - 1];

			// end of action for rule: 8 ;
		}
		yysv[yysp -= 1] = yyrv;
		return yyplogical_and_expression();
	}

	/**
	 * Rule 9 builds an "and" node, passing token code 1 as op.
	 */
	private int yyr9() {
		if (true) {
			// user seant action for rule: 9;

			yyrv = new LogicalExpr(yysv[yysp - 3], yysv[yysp - 1],
					1);

			// end of action for rule: 9 ;
		}
		yysv[yysp -= 3] = yyrv;
		return yyplogical_and_expression();
	}

	/**
	 * Goto: after "or" (state 26) the and-level goes to 51, elsewhere to 6.
	 */
	private int yyplogical_and_expression() {
		// putting goto code here
		switch (yyst[yysp - 1]) {
		case 26:
			return 51;
		default:
			return 6;
		}
	}

	private int yyr6() {
		if (true) {
			// user seant action for rule: 6;
			yyrv = yysv[yysp - 1];
			// end of action for rule: 6 ;
		}
		yysv[yysp -= 1] = yyrv;
		return 7;
	}

	/**
	 * Rule 7 builds an "or" node; op 12 is the "or" token code.
	 */
	private int yyr7() {
		if (true) {
			// user seant action for rule: 7;

			yyrv = new LogicalExpr(yysv[yysp - 3], yysv[yysp - 1],
					12);

			// end of action for rule: 7 ;
		}
		yysv[yysp -= 3] = yyrv;
		return 7;
	}

	private int yyr22() {
		if (true) {
			// user seant action for rule: 22;
			yyrv = yysv[yysp - 1];
			// end of action for rule: 22 ;
		}
		yysv[yysp -= 1] = yyrv;
		return yypmultiplicative_expression();
	}

	/**
	 * The multiplicative rules pass the operator's character code as op (42 '*', 47 '/', 37 '%'),
	 * which MultiplicativeExpr both switches on and prints back as a char.
	 */
	private int yyr23() {
		if (true) {
			// user seant action for rule: 23;

			yyrv = new MultiplicativeExpr(yysv[yysp - 3], yysv[yysp - 1],
					42);

			// end of action for rule: 23 ;
		}
		yysv[yysp -= 3] = yyrv;
		return yypmultiplicative_expression();
	}

	private int yyr24() {
		if (true) {
			// user seant action for rule: 24;
			yyrv = new MultiplicativeExpr(yysv[yysp - 3], yysv[yysp - 1],
					47);
			// end of action for rule: 24 ;
		}
		yysv[yysp -= 3] = yyrv;
		return yypmultiplicative_expression();
	}

	private int yyr25() {
		if (true) {
			// user seant action for rule: 25;

			yyrv = new MultiplicativeExpr(yysv[yysp - 3], yysv[yysp - 1],
					37);

			// end of action for rule: 25 ;
		}
		yysv[yysp -= 3] = yyrv;
		return yypmultiplicative_expression();
	}

	/**
	 * Goto: after '+' (34) or '-' (35) go to 58 or 59 to finish an additive right side, else to 8.
	 */
	private int yypmultiplicative_expression() {
		// putting goto code here
		switch (yyst[yysp - 1]) {
		case 34:
			return 58;
		case 35:
			return 59;
		default:
			return 8;
		}
	}

	private int yyr31() {
		if (true) {
			// user seant action for rule: 31;

			yyrv = yysv[yysp - 1];

			// end of action for rule: 31 ;
		}
		yysv[yysp -= 1] = yyrv;
		return 9;
	}

	/**
	 * Rule 32, index: operand at yysp-4, '[' at yysp-3, index at yysp-2, ']' at yysp-1; all four
	 * slots collapse into one PostfixExpr.
	 */
	private int yyr32() {
		if (true) {
			// user seant action for rule: 32;

			yyrv = new PostfixExpr(yysv[yysp - 4], yysv[yysp - 2], 2);

			// end of action for rule: 32 ;
		}
		yysv[yysp -= 4] = yyrv;
		return 9;
	}

	/**
	 * Rule 33, call: callee at yysp-4, argument list at yysp-2, with the parentheses in the other
	 * slots. A call always has at least one argument, because after '(' state 32 requires an
	 * operand, so 'f()' is a syntax error.
	 */
	private int yyr33() {
		if (true) {
			// user seant action for rule: 33;

			yyrv = new FunctionCall(yysv[yysp - 4], yysv[yysp - 2]);

			// end of action for rule: 33 ;
		}
		yysv[yysp -= 4] = yyrv;
		return 9;
	}

	/**
	 * Rule 34: operand at yysp-2 with the "++" token on top; the runtime comes from the lexer so
	 * eval can write the new value back.
	 */
	private int yyr34() {
		if (true) {
			// user seant action for rule: 34;

			yyrv = new PostfixExpr(yysv[yysp - 2],
					7, lexer.getRuntime());

			// end of action for rule: 34 ;
		}
		yysv[yysp -= 2] = yyrv;
		return 9;
	}

	/**
	 * Rule 35, postfix "--", built the same way with op 3.
	 */
	private int yyr35() {
		if (true) {
			// user seant action for rule: 35;

			yyrv = new PostfixExpr(yysv[yysp - 2],
					3, lexer.getRuntime());

			// end of action for rule: 35 ;
		}
		yysv[yysp -= 2] = yyrv;
		return 9;
	}

	/**
	 * Rules 36 to 38 pass up the IdentExpr, NumberExpr or StrExpr the lexer made for an
	 * identifier, number or string token.
	 */
	private int yyr36() {
		if (true) {
			// user seant action for rule: 36;

			yyrv = yysv[yysp - 1];

			// end of action for rule: 36 ;
		}
		yysv[yysp -= 1] = yyrv;
		return 10;
	}

	private int yyr37() {
		if (true) {
			// user seant action for rule: 37;

			yyrv = yysv[yysp - 1];

			// end of action for rule: 37 ;
		}
		yysv[yysp -= 1] = yyrv;
		return 10;
	}

	private int yyr38() {
		if (true) {
			// user seant action for rule: 38;

			yyrv = yysv[yysp - 1];

			// end of action for rule: 38 ;
		}
		yysv[yysp -= 1] = yyrv;
		return 10;
	}

	/**
	 * Rule 39 returns the inner expression from between '(' and ')' and pops all three slots, so
	 * parentheses leave no node in the tree.
	 */
	private int yyr39() {
		if (true) {
			// user seant action for rule: 39;

			yyrv = yysv[yysp - 2];

			// end of action for rule: 39 ;
		}
		yysv[yysp -= 3] = yyrv;
		return 10;
	}

	private int yyr19() {
		if (true) {
			// user seant action for rule: 19;
			yyrv = yysv[yysp - 1];
			// end of action for rule: 19 ;
		}
		yysv[yysp -= 1] = yyrv;
		return yypadditive_expression();
	}

	/**
	 * Rule 20 passes '+' as 43, which AdditiveExpr.eval uses to choose between addition and string
	 * concatenation.
	 */
	private int yyr20() {
		if (true) {
			// user seant action for rule: 20;

			yyrv = new AdditiveExpr(yysv[yysp - 3], yysv[yysp - 1],
					43);

			// end of action for rule: 20 ;
		}
		yysv[yysp -= 3] = yyrv;
		return yypadditive_expression();
	}

	private int yyr21() {
		if (true) {
			// user seant action for rule: 21;
			yyrv = new AdditiveExpr(yysv[yysp - 3], yysv[yysp - 1],
					45);
			// end of action for rule: 21 ;
		}
		yysv[yysp -= 3] = yyrv;
		return yypadditive_expression();
	}

	/**
	 * Goto: the additive level after ">=", "<=", '<' or '>' (states 36 to 39) goes to 60 to 63,
	 * elsewhere to 11.
	 */
	private int yypadditive_expression() {
		// putting goto code here
		switch (yyst[yysp - 1]) {
		case 36:
			return 60;
		case 37:
			return 61;
		case 38:
			return 62;
		case 39:
			return 63;
		default:
			return 11;
		}
	}

	private int yyr14() {
		if (true) {
			// user seant action for rule: 14;
			yyrv = yysv[yysp - 1];
			// end of action for rule: 14 ;
		}
		yysv[yysp -= 1] = yyrv;
		return yyprelational_expression();
	}

	/**
	 * Relational rules pass the operator code: 60 '<', 62 '>', 8 "<=" and 5 ">=".
	 */
	private int yyr15() {
		if (true) {
			// user seant action for rule: 15;

			yyrv = new RelationalExpr(yysv[yysp - 3], yysv[yysp - 1],
					60);

			// end of action for rule: 15 ;
		}
		yysv[yysp -= 3] = yyrv;
		return yyprelational_expression();
	}

	private int yyr16() {
		if (true) {
			// user seant action for rule: 16;
			yyrv = new RelationalExpr(yysv[yysp - 3], yysv[yysp - 1],
					62);
			// end of action for rule: 16 ;
		}
		yysv[yysp -= 3] = yyrv;
		return yyprelational_expression();
	}

	private int yyr17() {
		if (true) {
			// user seant action for rule: 17;

			yyrv = new RelationalExpr(yysv[yysp - 3], yysv[yysp - 1],
					8);

			// end of action for rule: 17 ;
		}
		yysv[yysp -= 3] = yyrv;
		return yyprelational_expression();
	}

	private int yyr18() {
		if (true) {
			// user seant action for rule: 18;

			yyrv = new RelationalExpr(yysv[yysp - 3], yysv[yysp - 1],
					5);

			// end of action for rule: 18 ;
		}
		yysv[yysp -= 3] = yyrv;
		return yyprelational_expression();
	}

	/**
	 * Goto: the relational level after '==', "like" or "!=" (states 22 to 24) goes to 46, 48 or
	 * 49, elsewhere to 12.
	 */
	private int yyprelational_expression() {
		// putting goto code here
		switch (yyst[yysp - 1]) {
		case 22:
			return 46;
		case 23:
			return 48;
		case 24:
			return 49;
		default:
			return 12;
		}
	}

	private int yyr26() {
		if (true) {
			// user seant action for rule: 26;

			yyrv = yysv[yysp - 1];

			// end of action for rule: 26 ;
		}
		yysv[yysp -= 1] = yyrv;
		return yypunary_expression();
	}

	/**
	 * Prefix rules: the operator sits at yysp-2 and the operand at yysp-1. Rules 27 and 28 pass
	 * the runtime so "++" and "--" can store the result.
	 */
	private int yyr27() {
		if (true) {
			// user seant action for rule: 27;
			yyrv = new UnaryExpr(yysv[yysp - 1],
					7, lexer.getRuntime());
			// end of action for rule: 27 ;
		}
		yysv[yysp -= 2] = yyrv;
		return yypunary_expression();
	}

	private int yyr28() {
		if (true) {
			// user seant action for rule: 28;

			yyrv = new UnaryExpr(yysv[yysp - 1],
					3, lexer.getRuntime());

			// end of action for rule: 28 ;
		}
		yysv[yysp -= 2] = yyrv;
		return yypunary_expression();
	}

	/**
	 * Unary minus and plus carry no runtime, which UnaryExpr only needs for "++" and "--".
	 */
	private int yyr29() {
		if (true) {
			// user sreant action for rule: 29;
			yyrv = new UnaryExpr(yysv[yysp - 1], 45);
			// end of action for rule: 29 ;
		}
		yysv[yysp -= 2] = yyrv;
		return yypunary_expression();
	}

	private int yyr30() {
		if (true) {
			// user seant action for rule: 30;

			yyrv = new UnaryExpr(yysv[yysp - 1], 43);

			// end of action for rule: 30 ;
		}
		yysv[yysp -= 2] = yyrv;
		return yypunary_expression();
	}

	/**
	 * Goto for the unary level: positions where an expression may start (0, 19, 32, 33, 40, 67) go
	 * to 13, which allows '='; after a prefix operator it goes to 41, 42, 44 or 45; after '%', '*'
	 * or '/' to 52 to 54; any other position to 47.
	 */
	private int yypunary_expression() {
		// putting goto code here
		switch (yyst[yysp - 1]) {
		case 0:
			return 13;
		case 14:
			return 41;
		case 16:
			return 42;
		case 19:
			return 13;
		case 20:
			return 44;
		case 21:
			return 45;
		case 27:
			return 52;
		case 28:
			return 53;
		case 29:
			return 54;
		case 32:
			return 13;
		case 33:
			return 13;
		case 40:
			return 13;
		case 67:
			return 13;
		default:
			return 47;
		}
	}

	/**
	 * Evaluates the tree again on every call, so assignments, "++", "--" and function calls run
	 * each time; null when no tree is held. Exceptions from eval outside a function call, such as
	 * integer division by zero, pass through to the caller.
	 */
	public Object getResult() {
		return expr == null ? null : expr.eval();
	}

	public Expr getExpr() {
		return expr;
	}

	public boolean isErrorOccurred() {
		return errorOccurred;
	}

	/**
	 * Logs under the "ScriptX" tag and marks the failure; parse() returns false right after.
	 */
	private void yyerror(String msg) {
		errorOccurred = true;
		Log.e("ScriptX", msg);
	}

	/**
	 * Callback surface for scripts: IdentExpr reads through resolveVariableValue, AssignmentExpr
	 * and the "++"/"--" nodes write through setVariable, and FunctionCall passes the callee name
	 * with already evaluated argument values. Names keep their '$' or '#' prefix, and bare words
	 * arrive with '$' added.
	 */
	public interface IScriptXRuntime {
		void setVariable(String name, Object value);

		Object resolveVariableValue(String name);

		Object resolveFunctionCall(String name, ArrayList<Object> arguments);
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// expression evaluator
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static abstract class Expr {
		/**
		 * Side data attached to a node through setTag; eval never reads it.
		 */
		private HashMap<String, Object> tags = new HashMap<String, Object>();

		public abstract Object eval();

		public void setTag(String key, Object value) {
			// A null value removes the key instead of storing null, so getTag returns null in both
			// cases.
			if (null == value) {
				tags.remove(key);
			} else {
				tags.put(key, value);
			}
		}

		public Object getTag(String key) {
			return tags.get(key);
		}
	}

	public static abstract class ConvertibleExpr extends Expr {
		/**
		 * When set, toString returns this text verbatim instead of rebuilding it with expr2Str.
		 */
		private String strValue;

		public void setStrValue(String str) {
			strValue = str;
		}

		protected abstract String expr2Str();

		@Override
		public String toString() {
			if (strValue != null) {
				return strValue;
			} else {
				return expr2Str();
			}
		}
	}

	public static class StrExpr extends ConvertibleExpr {
		/**
		 * Source text between the quotes with escapes left as written.
		 */
		private String value;
		/**
		 * Text after escape processing; this is what eval returns.
		 */
		private String normalized;

		public StrExpr(String str, String normalized) {
			this.value = str;
			this.normalized = normalized;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public Object eval() {
			return normalized;
		}

		/**
		 * Rebuilds the literal from the raw text, so a source string a\"b keeps its backslash here
		 * while eval gives a"b.
		 */
		protected String expr2Str() {
			return "\"" + value + "\"";
		}
	}

	public static class IdentExpr extends ConvertibleExpr {
		private IScriptXRuntime runtime;
		private String name;

		public IdentExpr(IScriptXRuntime runtime, String name) {
			this.runtime = runtime;
			this.name = name;
		}

		public void setName(String name) {
			this.name = name;
		}

		/**
		 * Each evaluation asks the runtime again, so the value reflects assignments made earlier
		 * in the same expression.
		 */
		public Object eval() {
			return runtime.resolveVariableValue(name);
		}

		public IScriptXRuntime getRuntime() {
			return runtime;
		}

		public String getName() {
			return name;
		}

		protected String expr2Str() {
			return name;
		}
	}

	public static class NumberExpr extends ConvertibleExpr {
		/**
		 * Integer for digit-only literals and Float for literals with a '.', which decides whether
		 * arithmetic later stays integral.
		 */
		private java.lang.Number value;

		public NumberExpr(int val) {
			value = new Integer(val);
		}

		public NumberExpr(float val) {
			value = new Float(val);
		}

		public void setNumber(int val) {
			value = new Integer(val);
		}

		public void setNumber(float val) {
			value = new Float(val);
		}

		public java.lang.Object eval() {
			return value;
		}

		protected String expr2Str() {
			return value.toString();
		}
	}

	public static class FunctionCall extends ConvertibleExpr {
		private Expr functionExpr;
		private Expr arguments;

		public FunctionCall(Expr functionExpr, Expr arguments) {
			this.functionExpr = functionExpr;
			this.arguments = arguments;
		}

		public Object eval() {
			// Only a call whose callee is a plain identifier and whose argument node is an
			// ArgumentList reaches the runtime; any other shape, such as calling the result of
			// another call, yields null. Arguments are evaluated left to right before the runtime
			// sees them.
			if (functionExpr instanceof IdentExpr
					&& arguments instanceof ArgumentList) {
				IdentExpr identExpr = (IdentExpr) functionExpr;
				ArgumentList argList = (ArgumentList) arguments;
				try {
					return identExpr.getRuntime().resolveFunctionCall(
							identExpr.getName(), argList.getArguments());
				} catch (Throwable ignore) {
					Log.e("ScriptX", Log.getStackTraceString(ignore));
				}
			}
			return null;
		}

		protected String expr2Str() {
			return functionExpr.toString() + "(" + arguments.toString() + ")";
		}
	}

	public static class ArgumentList extends Expr {
		ArrayList<Object> arguments;

		public ArgumentList(Expr arg) {
			arguments = new ArrayList<Object>();
			// Arguments are kept as expressions and evaluated in order each time the values are
			// requested, so variable reads and side effects run when the call is evaluated.
			arguments.add(arg);
		}

		public void add(Expr arg) {
			arguments.add(arg);
		}

		/**
		 * Builds a fresh list of values on each call, so the caller may keep or modify it.
		 */
		public ArrayList<Object> getArguments() {
			ArrayList<Object> values = new ArrayList<Object>();
			for (Object arg : arguments) {
				values.add(((Expr) arg).eval());
			}
			return values;
		}

		public java.lang.Object eval() {
			return getArguments();
		}

		/**
		 * Joins argument texts with ',' and no spaces; the constructor always adds one entry, so
		 * the null start value is replaced.
		 */
		public String toString() {
			String ret = null;
			for (Object obj : arguments) {
				if (null == ret) {
					ret = obj.toString();
				} else {
					ret += "," + obj.toString();
				}
			}
			return ret;
		}
	}

	public static class UnaryExpr extends ConvertibleExpr implements
			ScriptXTokens {
		/**
		 * Set for "++" and "--", the only ops that use it.
		 */
		private IScriptXRuntime runtime;
		private Expr expr;
		private int op;

		public UnaryExpr(Expr expr, int op) {
			this(expr, op, null);
		}

		public UnaryExpr(Expr expr, int op, IScriptXRuntime runtime) {
			this.expr = expr;
			this.op = op;
			this.runtime = runtime;
		}

		/**
		 * Integer operands keep integer arithmetic; "++" and "--" return the changed value and
		 * store it when the operand is an identifier. Example: with $i = 5, "++$i" yields 6 and
		 * sets $i to 6.
		 */
		public java.lang.Object eval() {
			Object ret = expr.eval();
			if (ret instanceof Integer) {
				int intRet = ((Integer) ret).intValue();
				if (op == 45) {
					intRet = 0 - intRet;
				} else if (op == 43) {
					// unary plus keeps the value
				} else if (op == 7) {
					++intRet;
					// Only an identifier can be written back; '++(1)' still yields 2 but stores
					// nothing.
					if (expr instanceof IdentExpr) {
						runtime.setVariable(((IdentExpr) expr).getName(),
								new Integer(intRet));
					}
				} else if (op == 3) {
					--intRet;
					if (expr instanceof IdentExpr) {
						runtime.setVariable(((IdentExpr) expr).getName(),
								new Integer(intRet));
					}
				}
				ret = new Integer(intRet);
			} else {
				// Any non-Integer value becomes a Float, with non-numbers read as 0; only '-'
				// changes it here, so "++" on a Float returns the same number and stores nothing.
				// Example: -"abc" gives 0.0.
				float floatRet = 0;
				if (ret instanceof Number) {
					floatRet = ((Number) ret).floatValue();
				}
				if (op == 45) {
					floatRet = 0 - floatRet;
				}
				ret = new Float(floatRet);
			}
			return ret;
		}

		protected String expr2Str() {
			String opStr = "";
			switch (op) {
			case 7:
				opStr = "++";
				break;
			case 3:
				opStr = "--";
				break;
			case 45:
				opStr = "-";
				break;
			case 43:
				opStr = "";
				break;
			default:
			}
			// Unary plus prints no sign, so '+$a' renders as '$a'.
			return opStr + this.expr.toString();
		}
	}

	public static class PostfixExpr extends ConvertibleExpr implements
			ScriptXTokens {
		private IScriptXRuntime runtime;
		private Expr expr;
		private Expr exprIdx;
		private int op;

		public PostfixExpr(Expr expr, int op, IScriptXRuntime runtime) {
			this.expr = expr;
			this.op = op;
			this.runtime = runtime;
		}

		public PostfixExpr(Expr expr, Expr idx, int op) {
			this.expr = expr;
			this.exprIdx = idx;
			this.op = op;
		}

		/**
		 * For "++" and "--" it returns the value before the change and stores the new one: with $i
		 * = 5, "$i++" yields 5 and leaves $i at 6. A non-Integer value or a non-identifier operand
		 * yields null and stores nothing. For op 2 the operand must evaluate to an Object[] and
		 * the index to an Integer, otherwise the result is null.
		 */
		public java.lang.Object eval() {
			Object ret = null;
			Object exprV = expr.eval();
			if (op == 7 || op == 3) {
				if (exprV instanceof Integer && expr instanceof IdentExpr) {
					int intRet = ((Integer) exprV).intValue();
					if (op == 7) {
						++intRet;
					} else if (op == 3) {
						--intRet;
					}
					runtime.setVariable(((IdentExpr) expr).getName(), new Integer(intRet));
					ret = exprV;
				} else {
					ret = null;
				}
			} else if (op == 2) {
				Object idxV = exprIdx.eval();
				if (exprV instanceof Object[] && idxV instanceof Integer) {
					Object[] array = (Object[]) exprV;
					int idx = ((Integer) idxV).intValue();
					// Negative indexes count from the end: for a 3-element array, -1 reads element
					// 2, while -4 becomes -1 and yields null.
					if (idx < 0) {
						idx += array.length;
					}
					if (idx >= 0 && idx < array.length) {
						ret = array[idx];
					}
				}
			}
			return ret;
		}

		protected String expr2Str() {
			if (op == 7) {
				return expr.toString() + "++";
			} else if (op == 3) {
				return expr.toString() + "--";
			} else if (op == 2) {
				return expr.toString() + "[" + exprIdx.toString() + "]";
			}
			return null;
		}
	}

	/**
	 * LogicalExpr, EqualityExpr and RelationalExpr differ only in type; BinaryExpr.eval selects
	 * the behaviour from op.
	 */
	public static class LogicalExpr extends BinaryExpr implements ScriptXTokens {
		public LogicalExpr(Expr left, Expr right, int op) {
			super(left, right, op);
		}
	}

	public static class EqualityExpr extends BinaryExpr implements
			ScriptXTokens {
		public EqualityExpr(Expr left, Expr right, int op) {
			super(left, right, op);
		}
	}

	public static class RelationalExpr extends BinaryExpr implements
			ScriptXTokens {
		public RelationalExpr(Expr left, Expr right, int op) {
			super(left, right, op);
		}
	}

	public static class AdditiveExpr extends ConvertibleExpr implements
			ScriptXTokens {
		private Expr left;
		private Expr right;
		private int op;

		public AdditiveExpr(Expr left, Expr right, int op) {
			this.left = left;
			this.right = right;
			this.op = op;
		}

		/**
		 * Two Integers give an Integer, with Java int overflow wrapping; a String on the left with
		 * '+' concatenates; every other case computes in float with non-numbers as 0. Examples:
		 * "a" + 1 gives "a1", 1 + "a" gives 1.0, and "2" - 1 gives -1.0 because the string is not
		 * a Number.
		 */
		public Object eval() {
			Object leftRet = left.eval();
			Object rightRet = right.eval();
			if (leftRet instanceof Integer && rightRet instanceof Integer) {
				int val = 0;
				int l = ((Integer) leftRet).intValue();
				int r = ((Integer) rightRet).intValue();
				switch (op) {
				case 43:
					val = l + r;
					break;
				case 45:
					val = l - r;
					break;
				default:
					break;
				}
				return new Integer(val);
			} else if (leftRet instanceof String && op == 43) {
				// A null right side appends nothing rather than the text null.
				return ((String) leftRet) + ((rightRet == null) ? "" : rightRet.toString());
			} else {
				float val = 0;
				float l = (leftRet instanceof Number) ? ((Number) leftRet).floatValue() : 0;
				float r = (rightRet instanceof Number) ? ((Number) rightRet).floatValue() : 0;
				switch (op) {
				case 43:
					val = l + r;
					break;
				case 45:
					val = l - r;
					break;
				default:
					break;
				}
				return new Float(val);
			}
		}

		protected String expr2Str() {
			// Casts op back to its character, so op 43 prints '+'; the result is always
			// parenthesised.
			return "(" + left.toString() + (char) op + right.toString() + ")";
		}
	}

	public static class MultiplicativeExpr extends ConvertibleExpr implements
			ScriptXTokens {
		private Expr left;
		private Expr right;
		private int op;

		public MultiplicativeExpr(Expr left, Expr right, int op) {
			this.left = left;
			this.right = right;
			this.op = op;
		}

		/**
		 * Integer pairs use int arithmetic truncating toward zero: 7 / 2 gives 3 and -7 % 2 gives
		 * -1, and an Integer zero divisor makes Java throw ArithmeticException. Other pairs
		 * compute in float, where 1.0 / 0 gives Infinity, and non-numbers count as 0.
		 */
		public Object eval() {
			Object leftRet = left.eval();
			Object rightRet = right.eval();
			if (leftRet instanceof Integer && rightRet instanceof Integer) {
				int val = 0;
				int l = ((Integer) leftRet).intValue();
				int r = ((Integer) rightRet).intValue();
				switch (op) {
				case 42:
					val = l * r;
					break;
				case 47:
					val = l / r;
					break;
				case 37:
					val = l % r;
					break;
				default:
					break;
				}
				return new Integer(val);
			} else {
				float val = 0;
				float l = (leftRet instanceof Number) ? ((Number) leftRet).floatValue() : 0;
				float r = (rightRet instanceof Number) ? ((Number) rightRet).floatValue() : 0;
				switch (op) {
				case 42:
					val = l * r;
					break;
				case 47:
					val = l / r;
					break;
				case 37:
					val = l % r;
					break;
				default:
					break;
				}
				return new Float(val);
			}
		}

		protected String expr2Str() {
			return "(" + left.toString() + (char) op + right.toString() + ")";
		}
	}

	/**
	 * Shared base for and/or, equality, "like" and relational nodes; op holds the token code, and
	 * both sides are evaluated before op is examined, so no operator short-circuits.
	 */
	public static abstract class BinaryExpr extends Expr {
		protected int op;
		protected Expr left;
		protected Expr right;

		public BinaryExpr(Expr left, Expr right, int op) {
			this.left = left;
			this.right = right;
			this.op = op;
		}

		public void setLeft(Expr expr) {
			left = expr;
		}

		public Expr getLeft() {
			return left;
		}

		public void setRight(Expr expr) {
			right = expr;
		}

		public Expr getRight() {
			return right;
		}

		public void setOp(int op) {
			this.op = op;
		}

		public int getOp() {
			return op;
		}

		/**
		 * Returns a Boolean. "like" (9) matches the left text against the right with
		 * PatternUtils.wildcardMatch, null as empty text. "and" (1) and "or" (12) treat any
		 * non-Boolean as false. Other ops compare as floats when at least one side is a Number and
		 * both are numbers or parse as one; otherwise they compare texts ignoring case. Examples:
		 * 5 == "5.0" is true, "10" < "9" is true as text, and null < 3 compares "" with "3".
		 */
		public Object eval() {
			Object leftRet = left.eval();
			Object rightRet = right.eval();
			boolean val = false;
			if (op == 9) {
				String leftStr = (null == leftRet ? "" : leftRet.toString());
				String rightStr = (null == rightRet ? "" : rightRet.toString());
				try {
					val = PatternUtils.wildcardMatch(leftStr, rightStr);
				} catch (Throwable ignore) {
					Log.e("ScriptX", Log.getStackTraceString(ignore));
				}
			} else if (op == 1 || op == 12) {
				boolean leftBool = (leftRet instanceof Boolean) ? ((Boolean) leftRet).booleanValue()
						: false;
				boolean rightBool = (rightRet instanceof Boolean) ? ((Boolean) rightRet)
						.booleanValue() : false;
				switch (op) {
				case 1:
					val = leftBool && rightBool;
					break;
				case 12:
					val = leftBool || rightBool;
					break;
				default:
					break;
				}
			} else {
				// number compare
				if ((leftRet instanceof Number || rightRet instanceof Number)
						&& isNumberCompatible(leftRet)
						&& isNumberCompatible(rightRet)) {
					float l = getNumberValue(leftRet);
					float r = getNumberValue(rightRet);
					switch (op) {
					case 60:
						val = l < r;
						break;
					case 62:
						val = l > r;
						break;
					case 8:
						val = l <= r;
						break;
					case 5:
						val = l >= r;
						break;
					case 4:
						val = l == r;
						break;
					case 10:
						val = l != r;
						break;
					default:
						break;
					}
				}
				// string compare
				else {
					// Case-insensitive, so "ABC" == "abc" is true; null sides become empty text.
					int result = (leftRet == null ? "" : leftRet.toString())
							.compareToIgnoreCase(rightRet == null ? ""
									: rightRet.toString());
					switch (op) {
					case 60:
						val = result < 0;
						break;
					case 62:
						val = result > 0;
						break;
					case 8:
						val = result <= 0;
						break;
					case 5:
						val = result >= 0;
						break;
					case 4:
						val = result == 0;
						break;
					case 10:
						val = result != 0;
						break;
					default:
						break;
					}
				}
			}
			return new Boolean(val);
		}

		/**
		 * Prints the operator from op between the two sides inside parentheses, with spaces around
		 * word operators, for example (($a==1) and ($b==2)).
		 */
		public String toString() {
			String expr = left.toString();
			switch (op) {
			case 12:
				expr += " or ";
				break;
			case 1:
				expr += " and ";
				break;
			case 60:
				expr += "<";
				break;
			case 62:
				expr += ">";
				break;
			case 8:
				expr += "<=";
				break;
			case 5:
				expr += ">=";
				break;
			case 4:
				expr += "==";
				break;
			case 10:
				expr += "!=";
				break;
			case 9:
				expr += " like ";
				break;
			default:
				break;
			}
			expr += right.toString();
			return "(" + expr + ")";
		}

		/**
		 * True for any Number or for text Float.parseFloat accepts, such as " 2.5 " or "1e3"; null
		 * is never compatible.
		 */
		private boolean isNumberCompatible(Object ret) {
			boolean val = false;
			if (null != ret) {
				if (ret instanceof Number) {
					val = true;
				} else {
					String numberStr = ret.toString();
					try {
						Float.parseFloat(numberStr);
						val = true;
					} catch (Throwable ignore) {
					}
				}
			}
			return val;
		}

		/**
		 * Mirrors isNumberCompatible, falling back to 0 when parsing fails.
		 */
		private float getNumberValue(Object ret) {
			float val = 0;
			if (null != ret) {
				if (ret instanceof Number) {
					val = ((Number) ret).floatValue();
				} else {
					String numberStr = ret.toString();
					try {
						val = Float.parseFloat(numberStr);
					} catch (Throwable ignore) {
					}
				}
			}
			return val;
		}
	}

	public static class AssignmentExpr extends Expr implements ScriptXTokens {
		private Expr exprLeft;
		private Expr exprRight;

		public AssignmentExpr(Expr l, Expr r) {
			exprLeft = l;
			exprRight = r;
		}

		/**
		 * Evaluates the right side first and returns it as the expression's value, so assignments
		 * can nest; the store happens only when the target is an IdentExpr, otherwise the value is
		 * still returned.
		 */
		public java.lang.Object eval() {
			Object ret = exprRight.eval();
			if (exprLeft instanceof IdentExpr) {
				IdentExpr identExpr = (IdentExpr) exprLeft;
				identExpr.getRuntime().setVariable(identExpr.getName(), ret);
			}
			return ret;
		}
	}

	/**
	 * Hand-written scanner over one script string. Each nextToken call skips blanks, reads one
	 * lexeme from pos and leaves pos at the first character it did not consume, then sets token
	 * and, for identifiers, numbers and strings, a semantic Expr.
	 */
	public static class ScriptXLexer implements ScriptXTokens {
		private final char SIGN_INTERNAL_VAR = '$';
		private final char SIGN_EXTERNAL_VAR = '#';
		/**
		 * The state values only need to be distinct; after scanning, the state where the lexeme
		 * stopped selects the token code.
		 */
		private final int STATE_INITIALIZED = 0;
		private final int STATE_VAR = 1;
		private final int STATE_INTEGER = 2;
		private final int STATE_FLOAT = 3;
		private final int STATE_EQUAL_1 = 5;
		private final int STATE_EQUAL_2 = 6;
		private final int STATE_LT_GT_1 = 7;
		private final int STATE_LT_GT_2 = 8;
		private final int STATE_NOT_EQUAL_1 = 9;
		private final int STATE_NOT_EQUAL_2 = 10;
		private final int STATE_STRING_OPEN = 11;
		private final int STATE_STRING_CLOSE = 12;
		private final int STATE_KEYWORD = 13;
		private final int STATE_L_BRACKET = 14;
		private final int STATE_R_BRACKET = 15;
		private final int STATE_COMMA = 16;
		private final int STATE_ARITHMETIC_SIGN = 17;
		private final int STATE_INC = 18;
		private final int STATE_DEC = 19;
		private final int STATE_INC_OP = 20;
		private final int STATE_DEC_OP = 21;
		private final int STATE_L_S_BRACKET = 22;
		private final int STATE_R_S_BRACKET = 23;
		private final int STATE_STRING_ESC = 24;
		private final int STATE_END_OF_STMT = 100;
		private final int STATE_WRONG = 101;
		private final int STATE_IGNORE = 102;
		/**
		 * Handed to every IdentExpr the lexer creates; the parser also fetches it for "++" and
		 * "--" nodes.
		 */
		private IScriptXRuntime runtime;
		private String buffer;
		/**
		 * Index of the next unread character; only nextToken moves it forward and nothing rewinds
		 * it.
		 */
		private int pos;
		/**
		 * Last token code set by nextToken; an int field, so it reads 0 (end of input) before the
		 * first call.
		 */
		private int token;
		/**
		 * Operand node for the last token, or null for operators and keywords.
		 */
		private Expr yylval;

		/**
		 * Starts at the beginning of the script with no current token; nextToken must run once
		 * before parse().
		 */
		public ScriptXLexer(IScriptXRuntime runtime, String script) {
			this.runtime = runtime;
			this.buffer = script;
			this.pos = 0;
		}

		public IScriptXRuntime getRuntime() {
			return runtime;
		}

		/**
		 * Scans one lexeme and returns its code: 0 end of input, 6 identifier, 11 number, 13
		 * string, single-character operators and brackets as their char code, and 1, 12, 9, 4, 10,
		 * 8, 5, 7, 3 for and, or, like, ==/eq, !=, <=, >=, ++, --; anything unrecognised gives 14.
		 * Example: "$a<=10" yields 6, then 8, then 11 with value 10, then 0.
		 */
		public int nextToken() {
			String strBuf = null;
			boolean isStop = false;
			int startPt = 0;
			int state = STATE_INITIALIZED;
			// The loop stops either on isStop, with pos still on the character that ended the
			// lexeme so the next call reads it again, or at the end of the buffer with the lexeme
			// running to the last character.
			while (pos < buffer.length() && !isStop) {
				char ch = buffer.charAt(pos);
				int tempState;
				switch (state) {
				case STATE_INITIALIZED:
					// Only the space character is skipped; a tab or newline falls into
					// STATE_IGNORE below.
					if (' ' == ch) {
						// skip leading blanks
					} else {
						// startPt marks the first character of the lexeme for the substring taken
						// after the loop.
						startPt = pos;
						if (ch == SIGN_INTERNAL_VAR || ch == SIGN_EXTERNAL_VAR) {
							state = STATE_VAR;
						} else if (ch >= '0' && ch <= '9') {
							state = STATE_INTEGER;
						} else if (ch == '.') {
							state = STATE_FLOAT;
						} else if (ch == '=') {
							state = STATE_EQUAL_1;
						} else if (ch == '<' || ch == '>') {
							state = STATE_LT_GT_1;
						} else if (ch == '+') {
							state = STATE_INC;
						} else if (ch == '-') {
							state = STATE_DEC;
						} else if (ch == '*' || ch == '/' || ch == '%') {
							tempState = STATE_ARITHMETIC_SIGN;
							state = tempState;
						} else if (ch == '!') {
							state = STATE_NOT_EQUAL_1;
						} else if (ch == '\"') {
							// strBuf collects the decoded string text while rawString keeps the
							// source form.
							strBuf = "";
							state = STATE_STRING_OPEN;
						} else if ((ch >= 'a' && ch <= 'z')
								|| (ch >= 'A' && ch <= 'Z')) {
							state = STATE_KEYWORD;
						} else if (ch == '(') {
							state = STATE_L_BRACKET;
						} else if (ch == ')') {
							state = STATE_R_BRACKET;
						} else if (ch == '[') {
							state = STATE_L_S_BRACKET;
						} else if (ch == ']') {
							state = STATE_R_S_BRACKET;
						} else if (ch == ',') {
							state = STATE_COMMA;
						} else {
							state = STATE_IGNORE;
						}
					}
					break;
				// /////////////////////////////////////////////////////////////////////////////////////
				// state machine
				// /////////////////////////////////////////////////////////////////////////////////////
				case STATE_VAR:
					// a-z|A-Z|0-9|_
					if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
							|| (ch >= '0' && ch <= '9') || (ch == '_')) {

					} else {
						// Identifier characters after '$' or '#' are letters, digits and '_'; the
						// first other character ends the name.
						isStop = true;
					}
					break;
				case STATE_INTEGER:
					if (ch >= '0' && ch <= '9') {
					} else if (ch == '.') {
						state = STATE_FLOAT;
					} else {
						isStop = true;
					}
					break;
				case STATE_FLOAT:
					if (ch >= '0' && ch <= '9') {
					} else {
						isStop = true;
					}
					break;
				case STATE_EQUAL_1:
					if (ch == '=') {
						state = STATE_EQUAL_2;
					} else {
						isStop = true;
					}
					break;
				case STATE_LT_GT_1:
					if (ch == '=') {
						state = STATE_LT_GT_2;
					} else {
						isStop = true;
					}
					break;
				case STATE_NOT_EQUAL_1:
					if (ch == '=') {
						state = STATE_NOT_EQUAL_2;
					} else {
						// '!' must be followed by '='; otherwise STATE_WRONG gives token 14 and
						// pos stays on that character.
						state = STATE_WRONG;
						isStop = true;
					}
					break;
				case STATE_INC:
					if (ch == '+') {
						state = STATE_INC_OP;
					} else {
						// A lone '+' or '-' becomes an arithmetic sign; only a second identical
						// character makes "++" or "--".
						isStop = true;
						tempState = STATE_ARITHMETIC_SIGN;
						state = tempState;
					}
					break;
				case STATE_DEC:
					if (ch == '-') {
						state = STATE_DEC_OP;
					} else {
						isStop = true;
						tempState = STATE_ARITHMETIC_SIGN;
						state = tempState;
					}
					break;
				case STATE_EQUAL_2:
				case STATE_LT_GT_2:
				case STATE_NOT_EQUAL_2:
				case STATE_INC_OP:
				case STATE_DEC_OP:
				case STATE_ARITHMETIC_SIGN:
				case STATE_L_BRACKET:
				case STATE_R_BRACKET:
				case STATE_COMMA:
				case STATE_L_S_BRACKET:
				case STATE_R_S_BRACKET:
					// These lexemes are complete once their characters are consumed, so the next
					// character only ends them.
					isStop = true;
					break;
				case STATE_KEYWORD:
					// Keywords and bare names are letters only; a digit or '_' ends them, so
					// 'abc1' scans as a name and then a number.
					if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
					} else {
						isStop = true;
					}
					break;
				case STATE_STRING_OPEN:
					// A backslash escapes the next character; the closing quote is consumed before
					// the state becomes STATE_STRING_CLOSE.
					if (ch == '\\') {
						state = STATE_STRING_ESC;
					} else if (ch == '\"') {
						state = STATE_STRING_CLOSE;
					} else {
						strBuf += ch;
					}
					break;
				case STATE_STRING_ESC:
					// Backslash with n, r or t decodes to the control character; any other escaped
					// character, including a quote or backslash, is kept as itself, so source text
					// a\"b decodes to a"b.
					if (ch == 'n') {
						strBuf += "\n";
					} else if (ch == 'r') {
						strBuf += "\r";
					} else if (ch == 't') {
						strBuf += "\t";
					} else {
						strBuf += ch;
					}
					state = STATE_STRING_OPEN;
					break;
				case STATE_STRING_CLOSE:
					isStop = true;
					break;
				case STATE_END_OF_STMT:
					isStop = true;
					break;
				case STATE_IGNORE:
					// unknown input is skipped up to the next ';'
					if (ch == ';') {
						isStop = true;
					}
					break;
				default:
					break;
				}
				// pos only advances past characters that belong to the lexeme.
				if (!isStop) {
					++pos;
				}
			}
			// Token 14 and a null value are the defaults for any state not listed below, such as
			// an unclosed string, a lone '$' or '#', or STATE_WRONG.
			token = 14;
			yylval = null;
			String rawString = buffer.substring(startPt, pos);
			switch (state) {
			// Only blanks or nothing remained before the end of the buffer.
			case STATE_INITIALIZED:
				token = 0;
				break;
			case STATE_INTEGER:
				token = 11;
				// The digits must fit in an int; Integer.parseInt throws NumberFormatException
				// otherwise.
				yylval = new NumberExpr(Integer.parseInt(rawString));
				break;
			case STATE_FLOAT:
				token = 11;
				yylval = new NumberExpr(Float.parseFloat(rawString));
				break;
			case STATE_VAR:
				// A prefix with no name after it keeps token 14; the '$' or '#' stays part of the
				// identifier name given to the runtime.
				if (rawString.length() > 1) {
					if (rawString.startsWith("$")) {
						yylval = new IdentExpr(runtime, rawString);
						token = 6;
					} else if (rawString.startsWith("#")) {
						yylval = new IdentExpr(runtime, rawString);
						token = 6;
					}
				}
				break;
			case STATE_EQUAL_1:
				token = 61;
				break;
			case STATE_EQUAL_2:
				token = 4;
				break;
			case STATE_LT_GT_1:
				// A lone '<' or '>' uses its character code (60 or 62), matching the op values of
				// rules 15 and 16.
				token = rawString.charAt(0);
				break;
			case STATE_LT_GT_2:
				if ("<=".equals(rawString)) {
					token = 8;
				} else if (">=".equals(rawString)) {
					token = 5;
				}
				break;
			case STATE_NOT_EQUAL_2:
				token = 10;
				break;
			case STATE_STRING_CLOSE:
				token = 13;
				// Strips the surrounding quotes from the raw text; strBuf already holds the
				// decoded content.
				String txt = rawString.substring(1, rawString.length() - 1);
				yylval = new StrExpr(txt, strBuf);
				break;
			case STATE_KEYWORD:
				// Word operators match in any case, so AND and Like work; "eq" is a synonym for
				// "==" with the same token 4.
				if (rawString.equalsIgnoreCase("and")) {
					token = 1;
				} else if (rawString.equalsIgnoreCase("or")) {
					token = 12;
				} else if (rawString.equalsIgnoreCase("like")) {
					token = 9;
				} else if (rawString.equalsIgnoreCase("eq")) {
					token = 4;
				} else {
					// Any other word becomes a variable or function name with '$' added, so
					// 'volume' and '$volume' read the same variable.
					yylval = new IdentExpr(runtime, "$" + rawString);
					token = 6;
				}
				break;
			case STATE_L_BRACKET:
				token = 40;
				break;
			case STATE_R_BRACKET:
				token = 41;
				break;
			case STATE_L_S_BRACKET:
				token = 91;
				break;
			case STATE_R_S_BRACKET:
				token = 93;
				break;
			case STATE_INC_OP:
				token = 7;
				break;
			case STATE_DEC_OP:
				token = 3;
				break;
			case STATE_COMMA:
				token = 44;
				break;
			case STATE_ARITHMETIC_SIGN:
				// The token is the character code of '+', '-', '*', '/' or '%', which the rules
				// pass on as op.
				token = rawString.charAt(0);
				break;
			default:
				break;
			}
			return token;
		}

		/**
		 * Current token without scanning; parse() reads it once at the start.
		 */
		int getToken() {
			return token;
		}

		/**
		 * Operand node for the current token; shifting states must read it before nextToken
		 * replaces it.
		 */
		Expr getSemantic() {
			return yylval;
		}
	}
}
