/*
 * Declares an empty class with no fields or methods.
 */
package com.belrinex.kantech2in1.operations;

public class OperationsActivity {

}
