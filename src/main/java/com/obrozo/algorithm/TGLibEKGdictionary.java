/*
 * Declares an empty public class with no fields or methods.
 */
package com.obrozo.algorithm;

public class TGLibEKGdictionary
{
}
