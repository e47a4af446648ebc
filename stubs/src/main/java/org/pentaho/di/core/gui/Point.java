// Stand-in for the Kettle engine class Point (a location on the canvas).
package org.pentaho.di.core.gui;

public class Point {
    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
