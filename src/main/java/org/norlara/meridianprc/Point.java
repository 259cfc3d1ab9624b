/*
 * Holds a mutable pair of float coordinates and prints it as "x, y".
 */
package org.norlara.meridianprc;

class Point {
    float x, y;
    @Override
    public String toString() {
        return x + ", " + y;
    }
}
