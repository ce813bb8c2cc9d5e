/*
 * Splits Lisp-style source text into string tokens and, on construction, passes a fixed set of
 * Lisp definition strings (list helpers such as len, append, reverse and mapcar, built from car,
 * cdr, cons, cond and eq) to jslInterp. jslTokenize relies on the four character-class helpers to
 * choose between signed numbers, unsigned numbers, identifiers, skipped whitespace and
 * single-character tokens. testRun builds an instance, tokenizes one sample expression and writes
 * each token to the Android log.
 */
package com.selmetec.mookieapp.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A very mini lisp interpreter library
 */

public class MiniLisp {

private class LispToken {

}

private class LispList {

}

private class LispSExpression {

}


/**
 * Each new instance runs jslComposites, so the definition set is handed to jslInterp before any
 * caller can use the instance.
 */
private MiniLisp() {
    jslComposites();
}

private boolean isDigit(char ch) {
    final String digits = "0123456789";

    int pos = digits.indexOf(ch);
    if (pos >= 0)
        return true;

    return false;
}

/**
 * Uppercases first so one table covers both cases; only ASCII letters match, so a letter such as
 * 'é' becomes its own single-character token.
 */
private boolean isAlpha(char ch) {
    final String alpha = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    ch = Character.toUpperCase(ch);
    int pos = alpha.indexOf(ch);
    if (pos >= 0)
        return true;

    return false;
}

private boolean isAlphaDigit(char ch) {
    if (isDigit(ch)) return true;
    if (isAlpha(ch)) return true;

    return false;
}

/**
 * Only space, tab, newline and carriage return count; a form feed, for example, becomes a
 * single-character token.
 */
private boolean isWhite(char ch) {
    final String white = " \t\n\r";
    ch = Character.toUpperCase(ch);
    int pos = white.indexOf(ch);
    if (pos >= 0)
        return true;

    return false;
}

/**
 * Scans left to right with one index, picking a branch by the current character; every branch
 * advances the index by at least one, so the loop always ends and an empty string yields an empty
 * list. For "(set 'country 'SI)" the result is (, set, ', country, ', SI, ).
 */
private List<String> jslTokenize(final String expr) {
    List<String> ret = new ArrayList<>();

    int i = 0;

    while (i < expr.length()) {
        // Examples: "-12a" gives -12 and a; "(- 3 1)" keeps - alone because a space follows; "x-1"
        // gives x and -1, not a subtraction.
        if ((expr.charAt(i) == '+') || (expr.charAt(i) == '-')) {
            // A sign directly followed by a digit starts a signed number
            if (i + 1 < expr.length() && isDigit(expr.charAt(i+1))) {
                String currentToken = expr.charAt(i) + "";
                i++;

                while (i < expr.length() && isDigit(expr.charAt(i))) {
                    currentToken += expr.charAt(i);
                    i++;
                }
                ret.add(currentToken);
            } else {
                ret.add(expr.charAt(i) + "");
                i++;
            }
        } else if (isDigit(expr.charAt(i))) {
            int j = i;
            String currentToken = "";
            while ((j < expr.length()) && isDigit(expr.charAt(j))) {
                currentToken += expr.charAt(j);
                j++;
            }
            ret.add(currentToken);
            i = j;
        } else if (isAlpha(expr.charAt(i))) {
            // Identifiers must start with a letter but may continue with digits, so "a1b" is one
            // token, "1a" splits into 1 and a, and "a-b" gives a, - and b.
            int j = i;
            String currentToken = "";
            while ((j < expr.length()) && isAlphaDigit(expr.charAt(j))) {
                currentToken += expr.charAt(j);
                j++;
            }
            ret.add(currentToken);
            i = j;
        } else if (isWhite(expr.charAt(i))) {
            i++;
        } else {
            String currentToken = expr.charAt(i) + "";
            ret.add(currentToken);
            i++;
        }
    }

    return ret;
}

private void jslComposites() {
    jslInterp( "(define len (s) (cond ((null s) 0) (t (+ 1 (len (cdr s))))))" );

    jslInterp( "(define flatten (s) (cond ((null s) nil) ((atom (car s)) (cons (car s) (flatten (cdr s)))) (t (append (flatten (car s)) (flatten (cdr s))))))" );

    jslInterp( "(define cadr (e) (car (cdr e)))" );
    jslInterp( "(define cddr (e) (cdr (cdr e)))" );
    jslInterp( "(define caar (e) (car (car e)))" );
    jslInterp( "(define cdar (e) (cdr (car e)))" );
    jslInterp( "(define cadar (e) (car (cdr (car e))))" );
    jslInterp( "(define caddr (e) (car (cdr (cdr e))))" );
    jslInterp( "(define cddar (e) (cdr (cdr (car e))))" );
    jslInterp( "(define cdadr (e) (cdr (car (cdr e))))" );
    jslInterp( "(define null (e) (eq e nil))" );
    jslInterp( "(define not (e) (eq e nil))" );

    jslInterp( "(define equal (x y) (or (and (atom x) (atom y) (eq x y)) (and (not (atom x)) (not (atom y)) (equal (car x) (car y)) (equal (cdr x) (cdr y)))))" );
    jslInterp( "(define append (x y) (cond ((null x) y) (t (cons (car x) (append (cdr x) y)))))" );

    jslInterp( "(define member (x y) (and (not (null y)) (or (equal x (car y)) (member x (cdr y)))))" );
    jslInterp( "(define last (e) (cond ((atom e) nil) ((null (cdr e)) (car e)) (t (last (cdr e)))))" );
    jslInterp( "(define reverse (x) (qreverse x nil))" );
    jslInterp( "(define qreverse (x y) (cond ((null x) y) (t (qreverse (cdr x) (cons (car x) y)))))" );
    jslInterp( "(define remove (e l) (cond ((null l) nil) ((equal e (car l)) (remove e (cdr l))) (t (cons (car l) (remove e (cdr l))))))" );
    jslInterp( "(define mapcar (f l) (cond ((null l) nil) (t (cons (eval (list f (list 'quote (car l)))) (mapcar f (cdr l))))))" );
    jslInterp( "(define apply (f args) (cond ((null args) nil) (t (eval (cons f args)))))" );
}

public String jslInterp(String expr)
{
    return "";
}

/**
 * Logs each token under the tag LISP; the sample yields seven tokens and the method returns an
 * empty string.
 */
public static String testRun() {
    String test = "(set 'country 'SI)";
    MiniLisp lisp = new MiniLisp();
    List<String> testTok = lisp.jslTokenize(test);

    for (String token : testTok) {
        Log.d("LISP", token);
    }

    return "";
}

}
