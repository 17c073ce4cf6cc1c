/*
 * Declares an empty class with no fields or methods.
 */
package com.velbetec.speechtrainer;

public class Workarounds
{

}
