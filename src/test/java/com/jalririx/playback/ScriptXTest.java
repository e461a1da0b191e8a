/*
 * Drives one ScriptXRuntime, built on the Robolectric application, with expression strings and
 * checks the values it returns, the text resolveVariables produces and the error count. Each test
 * shares its runtime across all its steps, so variables set early ($a, $b, $self, $i) feed later
 * assertions and errors add up, which makes the order of the assertions matter.
 */
package com.jalririx.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ScriptX, the language of decision points, waits and !let lines, through ScriptXRuntime. */
@RunWith(RobolectricTestRunner.class)
public class ScriptXTest {
    /**
     * JUnit creates a fresh test instance for each test method, so each test starts with a new
     * runtime that has no variables and no errors.
     */
    private final ScriptXRuntime x = new ScriptXRuntime(RuntimeEnvironment.getApplication());

    private Object ev(String expression) {
        return x.parseEvaluate(expression);
    }

    @Test
    public void expressionsVariablesAndFunctions() {
        assertEquals(7, ev("1 + 2 * 3"));
        assertEquals(9, ev("(1 + 2) * 3"));
        assertEquals(5, ev("10 - 3 - 2"));
        // Two integers divide as integers (7 / 2 gives 3), while a decimal operand gives a float
        // (7.5 / 2 gives 3.75).
        assertEquals(3, ev("7 / 2"));
        assertEquals(3.75f, ev("7.5 / 2"));
        assertEquals("a1", ev("\"a\" + 1"));
        assertEquals(true, ev("5 == \"5.0\""));
        assertEquals(true, ev("\"abc\" eq \"ABC\""));
        assertEquals(true, ev("\"hello\" like \"h*o\""));
        assertEquals(false, ev("1 < 2 and 3 > 4"));
        assertEquals(true, ev("1 < 2 or 3 > 4"));

        // The chained assignment sets $b and then $a to 2. A++ returns the old value 2 and leaves
        // 3, and ++$a then gives 4, so bare A and $a name the same variable. The product $a * $B
        // is 4 * 2 = 8, so case does not matter in names.
        assertEquals(2, ev("$a = $b = 2"));
        assertEquals(2, ev("A++"));
        assertEquals(4, ev("++$a"));
        assertEquals(8, ev("$a * $B"));
        // $a becomes its value 4, the escaped \$a stays as the literal $a, and #devicemodel gives
        // the model Robolectric reports.
        assertEquals("a=4 $a robolectric", x.resolveVariables("a=$a \\$a #devicemodel"));
        x.setVariable("self", 3);
        assertTrue(x.parseEvaluateBoolean("$self >= 3"));
        assertFalse(x.parseEvaluateBoolean("3"));

        // Indexes count from zero, and -1 picks the last piece. Without a separator argument, the
        // text splits on spaces.
        assertEquals("c", ev("#split(\"a,b,c\", \",\", -1)"));
        assertEquals("y", ev("#split(\"x y z\", 1)"));
        assertEquals("b", ev("#split(\"a.b.c\", \".\", 1)"));
        x.setVariable("i", 0);
        // The assignment inside the parentheses runs before #split reads $i, giving "n" + 1 + "y".
        assertEquals("n1y", ev("\"n\" + ($i = 1) + #split(\"x y z\", $i)"));
        // A $ followed by a space is not a variable reference, so "5$" passes through unchanged.
        assertEquals("cost 5$ 4", x.resolveVariables("cost 5$ $a"));
        // "01:30" read as minutes and seconds gives 1 * 60 + 30 = 90. On the next line, "02:05"
        // gives 2 * 60 + 5 = 125.
        assertEquals(90, ev("#num(\"01:30\", 1)"));
        assertEquals(125, x.parseEvaluateInt("\"02:05\"", ScriptXRuntime.NF_TIME_S));
        x.setVariable("self", 2);
        // With $self set to 2, #choose returns true and stores the second argument, "y", in
        // $result.
        assertEquals(true, ev("#choose(\"x\", \"y\")"));
        assertEquals("y", ev("$result"));
        assertEquals(0, x.getErrors());
    }

    @Test
    public void errorsAreCountedAndGiveNull() {
        // Each of the five expressions fails to parse or resolve. Each one yields null and adds
        // one to the error count, so the total equals the array length.
        String[] bad = {"1 +", "abc1", "$undefined", "#nosuch", "#foo(1)"};
        for (String e : bad)
            assertNull(e, ev(e));
        assertEquals(bad.length, x.getErrors());
    }
}
