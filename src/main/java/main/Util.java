/*
 * Static helpers that round floats, draw bounded random numbers, search int arrays and fill them
 * with 10000.
 */
package main;

import java.util.Random;

public class Util {

	/**
	 * Rounds half away from zero by shifting 0.5 before truncating, so 2.5 gives 3 and -2.5 gives
	 * -3.
	 */
	public static int round(float value) {
		int t;
		if (value > 0.0f) {
			t = (int) (value + 0.5f);
		}
		else {
			t = (int) (value - 0.5f);
		}
		return t;
	}

	private static Random random = new Random();

	/**
	 * n must not be zero, or the remainder throws ArithmeticException; for n = 6, nextInt() = -13
	 * gives abs(-1) = 1.
	 */
	public static int nextRandom(int n) {
		return Math.abs(random.nextInt() % n);
	}

	private static float[][] matrix = new float[2][2];

	private static float[][] matrixCache = {};

	private static float[][] matrixTemp = {};

	private static float[] vectorA = new float[2];

	private static float[] vectorB = new float[2];

	private static int[] indexBuffer = new int[2];

	public static int indexOf(int[] array, int a) {
		if (array == null) {
			return -1;
		}
		for (int i = 0; i < array.length; ++i) {
			if (array[i] == a) {
				return i;
			}
		}
		return -1;
	}

	public static void fillWithMaxValue(int[] array) {
		for (int i = 0; i < array.length; ++i) {
			array[i] = 10000;
		}
	}
}
