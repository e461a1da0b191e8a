/*
 * Constant integer token kinds numbered 0 to 14, where ENDINPUT is 0 and error is the last code.
 */
package com.jalririx.playback;

interface ScriptXTokens {
	int ENDINPUT = 0;
	int AND = 1;
	int ARY_OP = 2;
	int DEC_OP = 3;
	int EQ = 4;
	int GE = 5;
	int IDENTIFIER = 6;
	int INC_OP = 7;
	int LE = 8;
	int LIKE = 9;
	int NE = 10;
	int NUMBER = 11;
	int OR = 12;
	int STRING = 13;
	int error = 14;
}
