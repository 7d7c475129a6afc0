/*
 * Mutable bean that holds one analysis card's place in a grid layout, read and written through
 * plain getters and setters.
 */
package kd.scm.pbd.business.analyserpt;

import java.io.Serializable;

/**
 * 分析卡片在栅格布局中的位置：i 为卡片标识，x/y 为左上角坐标，w/h 为宽高（栅格单位）。
 */
public class AnalyseCard implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The int fields default to 0 and i to null until set, so an unset card sits at 0,0 with no
     * size.
     */
    private int h;

    private String i;

    private int w;

    private int x;

    private int y;

    public int getH() {
        return h;
    }

    public void setH(int h) {
        this.h = h;
    }

    public String getI() {
        return i;
    }

    public void setI(String i) {
        this.i = i;
    }

    public int getW() {
        return w;
    }

    public void setW(int w) {
        this.w = w;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }
}
