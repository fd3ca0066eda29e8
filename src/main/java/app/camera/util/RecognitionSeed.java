/*
 * Declares an empty class with no fields or methods.
 */
package app.camera.util;

public class RecognitionSeed {
}
