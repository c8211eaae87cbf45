/*
 * Float trigonometry helpers taking or returning degrees, each widening to double for
 * java.lang.Math and casting the result back.
 */
package ralrarex.android.m3d4.util3d;

/**
 * Convenience math functions working in degrees.
 */
public class FastMath {
    
    private FastMath() {
    }
    
    public static float cosDegrees(float degrees) {
        return (float) Math.cos(Math.toRadians(degrees));
    }
    
    /**
     * x is passed second to Math.atan2, so atan2Degrees(0, 1) traces to atan2(1, 0) and returns
     * 90.
     */
    public static float atan2Degrees(float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y, x));
    }
    
    public static float sinDegrees(float degrees) {
        return (float) Math.sin(Math.toRadians(degrees));
    }
    
    
    public static float sqrt(float x) {
        return (float) Math.sqrt(x);
    }
}
