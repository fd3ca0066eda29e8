/*
 * Holds two constant tables of five rows with four double values each.
 */
package app.camera.util;

public class LayoutRatios {
    public static final double [][] layoutTableA={{14.527,21.739,0.611,67.391},{2.861,0,0,56.159},{1.198,0,0,100},{100,0,0,100}, {100,0,0,100}};
    public static final double [][] layoutTableB={{9.932,17.329,0.763,15.360},{5.525,0,0,1.813},{1.962,0,0,20.849},{15,0,0,80}, {15,0,0,80}};
}
