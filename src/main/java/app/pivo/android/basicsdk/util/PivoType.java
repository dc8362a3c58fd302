/*
 * The three rotator types named in the version reply.
 */
package app.pivo.android.basicsdk.util;

public enum PivoType {
    RED,
    SILVER,
    BLACK
}
