/*
 * The two turning directions, left and right.
 */
package app.pivo.android.basicsdk.util;

public enum Direction {
    LEFT,
    RIGHT
}
