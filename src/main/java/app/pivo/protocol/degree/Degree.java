/*
 * Angle units for turn packets; DEGREE_4 sends degrees divided by four.
 */
package app.pivo.protocol.degree;

public enum Degree {
    DEGREE_1,
    DEGREE_4
}
